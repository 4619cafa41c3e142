/**
 * Public-field record for an application build: identity, platform, title, download link, version
 * strings and client preferences.
 */
public class ViewerApplication {
	public int ApplicationID;
	public String Platform;
	public String Title;
	public String DownloadUrl;
	public String RequiredVersion;
	public String LatestVersion;
	public boolean IsGeneric;
	public ClientPreferences ClientPreferences;
}
