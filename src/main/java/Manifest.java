/*
 * Carries one content package's settings as public fields, filled by XML deserialization of the
 * package's manifest.xml in PackageReader and read through the shared Session.manifest elsewhere.
 * Limits use -1 as a sentinel and the window getters turn that sentinel into a default size, while
 * four getters convert raw string fields into Enums constants on each call.
 */
import java.util.ArrayList;
import java.util.Date;

public class Manifest {
	//basic data
	public String SystemType_2;
	public String ActivationType_2;
	public String ContentID;
	public String ContentTitle;
	public String ContentTitleIdentifier;
	public String ClientTitle;
	public String ClientTitleIdentifier;
	
	//start/end dates and server time
	public Date StartDate;
	public Date EndDate;
	public Date ServerTime;
	
	//-1 == unlimited
	public int DaysAfterFirstView = -1;
	
	//-1 == unlimited, otherwise activations, etc...
	public int ViewsPerUser = -1;
	public int ActivationsPerUser = -1;
	public int ClientDaysAllowedOffline = -1;
	public int ClientMinutesCredentialsCached = -1;
	
	//options
	public boolean PasswordRequired = true;
	public boolean EnableFileUpdates = true;
	public boolean EnableMultiDocumentViewing = true;
	public boolean EnablePrinting = false;
	public boolean NetworkConnectionRequired = false;
	public boolean EnableScreenCapture = false;
	public boolean ContentIsExpired = false;
	public boolean HideFileExtensions = false;
    public boolean UseSafariOnPC = false;
    public boolean ClientEnableAutoActivation = false;
	
	//registration data
	public ArrayList<RegistrationField> RegistrationFields = null;
	public ArrayList<SurveyQuestion> SurveyQuestions = null;
	public String ClientID;
	
	public boolean EnableSurvey = false;
    public boolean SurveyRequired = false;
    public boolean SurveyBeforeView = false;
    public boolean SurveyOneTime = false;
    public boolean AllowWebExSharing = false;
	
	public String DistributionType_2;
	public String ClientOrderStatus;
	
	//window
	public int WindowWidth = -1;
	public int WindowHeight = -1;
	
	//binary data
	public byte[] LogoBytes;
	public byte[] IconBytes;

	//version
	public String ServerVersion;
	public String PCViewerVersion;
	
	//username
	public String ViewerName;
	
	//ftp
	public long ByteSize;
	public String FtpServerID;
	public String HttpContentPath;
	
	//server
	public String ServerUrl;
	
	//labels
	public String UsernameLabel; 
	
	//custom labels
	public ArrayList<ContentAttribute> ContentAttributes;
	public ArrayList<Platform> Platforms = null;
	
	//external url
    public String ExternalUrl;
    public String ExternalUrlUsername;
    public String ExternalUrlPassword;
	
    /**
     * Only -1 is replaced, so a manifest value of 0 or any other number, e.g. 1280, is returned
     * unchanged.
     */
    public int getWindowWidth() {
        if (WindowWidth == -1)
            return 800;
        return WindowWidth;
    }
    
    public int getWindowHeight() {
        if (WindowHeight == -1)
            return 600;
        return WindowHeight;
    }
    
	/**
	 * Enum.valueOf needs the exact, case-sensitive constant name: a null field throws
	 * NullPointerException and an unmatched name throws IllegalArgumentException, the same for the
	 * three getters below.
	 */
	public Enums.SystemType getSystemType() {
		return Enums.SystemType.valueOf(SystemType_2);
	}
	
	public Enums.ActivationType getActivationType() {
		return Enums.ActivationType.valueOf(ActivationType_2);
	}
	
	public Enums.DistributionType getDistributionType() {
		return Enums.DistributionType.valueOf(DistributionType_2);
	}
	
	public Enums.OrderStatus getClientOrderStatus() {
		return Enums.OrderStatus.valueOf(ClientOrderStatus);
	}
	
}
