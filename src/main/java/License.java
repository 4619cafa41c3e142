/*
 * Holds one license's IDs, file path, status flags, view dates, view count and the encryption key
 * HttpRequest decrypts with.
 */
import java.util.Date;

public class License{
	public String ContentID;
	public String ParentContentID;
	public String ActivationID;
	public String UserID;
	public String FilePath;
	public boolean IsAuthorized;
	public boolean IsExpired;
	public Date FirstViewDate;
	public Date EndDate;
	public byte[] EncryptionKey;
	public int Views;

	
	public License(){
		
	}
}
