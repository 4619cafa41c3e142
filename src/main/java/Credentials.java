import java.util.Date;

/**
 * "Remember Me" credentials of the private activation dialog, stored as credentials.xml.
 */
public class Credentials {
	public String Username;
	public String Password;
	public Date DateCreated;
	public String FilePath;
}
