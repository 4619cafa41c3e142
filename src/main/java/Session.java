import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;

public class Session
{
	public static Manifest manifest;
	public static Publish publish;
	public static License license;
	public static ServerProxy proxy;
	public static PackageReader packageReader;
	public static JavaViewerMain parentApp;
	public static ViewerApplication appInfo;
	public static ClientInfoCollection clientInfo;

	public static String metaDataPath;
	public static String contentPath;
	public static String manifestFilePath;
	public static String publishFilePath;
	public static String licenseFilePath;
	public static String userAgreementFilePath;
	public static String appInfoFilePath;
	public static String clientInfoFilePath;
	public static String logFilePath;
	public static boolean internetConnected;

	public static void load(String path, String contentID) throws Exception
	{
		boolean updated = false;

		// A server URL keeps its case; the path is compared in lower case
		String serverUrl = path;
		path = path.toLowerCase();

		// If path is a URL and contentID is blank throw an Exception
		if (path.startsWith("http"))
		{
			if (contentID == null || contentID.equals(""))
			{
				throw new Exception("A contentID must be specified for streaming content.");
			}
			else
			{
				// Check if there is internet connection
				internetConnected = OsUtil.isInternetConnected(serverUrl);

				if(!internetConnected)
					ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "No internet connection detected.\nInternet is required for streaming content.", true);

				proxy = new ServerProxy(serverUrl);

				// Get the manifest file
				manifest = proxy.getManifest(contentID);

				if(manifest == null)
					ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Unable to get retrieve content manifest.  Please try again later.", true);
				
				// Get the publish file
				if (!manifest.DistributionType_2.equals("Url"))
				{
					publish = proxy.getPublishInfo(contentID);
					
					if(publish == null)
						ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Unable to get retrieve publish information.  Please try again later.", true);
					
				}

				// The manifest was just fetched from the server, so don't fetch it again below
				updated = true;
			}
		}
		else
		{
			// If the path is a directory read the manifest and publish files from it
			if (FileSystem.isDirectory(path))
			{
				manifest = XmlSerializer.deserialize(new FileInputStream(path + OsUtil.getPathSeparator() + "manifest.xml"), Manifest.class);
				publish = XmlSerializer.deserialize(new FileInputStream(path + OsUtil.getPathSeparator() + "publish.xml"), Publish.class);

				if (manifest == null || publish == null)
					ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "The content you are opening is invalid or corrupt.", true);
			}
			else if (FileSystem.getExtension(path).equals(".impx") || FileSystem.getExtension(path).equals(".araloc"))
			{
				packageReader = new PackageReader(path);
				manifest = packageReader.getManifest();
				publish = packageReader.getPublish();

				if (manifest == null || publish == null)
					ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "The package file you are opening is invalid or corrupt.  Please download it again.", true);
			}
		}

		if (!updated)
			internetConnected = OsUtil.setProxyForUrl(manifest.ServerUrl);

		// Take the contentID from the manifest if it's not already set
		if (contentID == null || contentID.equals(""))
		{
			contentID = manifest.ContentID;
		}

		// Set up all the paths that are needed
		metaDataPath = getMetaDataDirectory();
		FileSystem.createDirectory(metaDataPath);

		contentPath = (metaDataPath + contentID);
		if (!isInsideDirectory(metaDataPath, contentPath))
			throw new Exception("The content ID is not valid.");
		FileSystem.createDirectory(contentPath);

		manifestFilePath = contentPath + OsUtil.getPathSeparator() + "manifest.xml";
		publishFilePath = contentPath + OsUtil.getPathSeparator() + "publishinfo.xml";
		licenseFilePath = contentPath + OsUtil.getPathSeparator() + "license.xml";
		userAgreementFilePath = (metaDataPath + "useragreement.xml");
		appInfoFilePath = (metaDataPath + "appinfo.xml");
		clientInfoFilePath = (metaDataPath + "clientinfo.xml");
		logFilePath = (contentPath + OsUtil.getPathSeparator() + "ViewerLogFile.txt");

		// Check if we have internet connection to the server
		Date currentDate = GregorianCalendar.getInstance().getTime();
		if (internetConnected)
		{
			if (!updated)
			{
				// Update our proxy to the correct server url
				proxy = new ServerProxy(manifest.ServerUrl);
				Manifest serverManifest = proxy.getManifest(contentID);

				// Without the server's manifest the content's own one stays
				if (serverManifest != null)
					manifest = serverManifest;
			}

			if (appInfo == null)
			{
				appInfo = proxy.getAppInfo(manifest.ClientID);
				
				if (appInfo != null)
					XmlSerializer.serialize(appInfoFilePath, appInfo);
			}

			if (FileSystem.exists(clientInfoFilePath))
			{
				clientInfo = XmlSerializer.deserialize(clientInfoFilePath, ClientInfoCollection.class);
			}

			// Record the current date as the client's last sync date
			if (manifest != null)
			{
				if (clientInfo == null)
					clientInfo = new ClientInfoCollection();
				clientInfo.setLastSyncDate(manifest.ClientID, currentDate);
				XmlSerializer.serialize(clientInfoFilePath, clientInfo);
			}
		}
		else
		{
			if (FileSystem.exists(manifestFilePath))
				manifest = XmlSerializer.deserialize(manifestFilePath, Manifest.class);

			if (FileSystem.exists(appInfoFilePath))
				appInfo = XmlSerializer.deserialize(appInfoFilePath, ViewerApplication.class);

			if (FileSystem.exists(clientInfoFilePath))
				clientInfo = XmlSerializer.deserialize(clientInfoFilePath, ClientInfoCollection.class);

			String syncError = "The number of days allowed to view offline has been exceeded.  Please try again online.";

			// If the manifest was available they've had it on their system before
			if (manifest != null && manifest.ClientDaysAllowedOffline != -1)
			{
				// Checks if they've ever been synced
				if (clientInfo == null)
				{
					ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, syncError, true);
				}
				else
				{
					Date lastSyncDate = clientInfo.getLastSyncDate(manifest.ClientID);

					if (lastSyncDate != null && exceedsDaysAllowed(lastSyncDate, currentDate, manifest.ClientDaysAllowedOffline))
						ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, syncError, true);
				}
			}
		}

		saveManifest();

		if (publish != null)
		{
			savePublish();

			publish.PublishedNodes.setParentNodes();
		}

		if (FileSystem.exists(licenseFilePath))
		{
			license = XmlSerializer.deserialize(licenseFilePath, License.class);
		}
		
		if (!OsUtil.isMac())
		{
			// Extract the native dlls from the resources if they aren't there yet
		    File cleanupDll = new File(metaDataPath + "\\Cleanup.dll");
		    if (!cleanupDll.exists())
		    {
			    FileOutputStream outStream = new FileOutputStream(cleanupDll);
				InputStream inStream = parentApp.getClass().getResourceAsStream("/dll/Cleanup.dll");
				
				int bytesRead = 0;
				byte[] outBuffer = new byte[1];
				while (( bytesRead = inStream.read(outBuffer)) != -1)
					outStream.write(outBuffer);
				outStream.close();
				inStream.close();
		    }
		    
		    File jIntellitypeDll = new File(metaDataPath + "\\JIntellitype.dll");
		    if (!jIntellitypeDll.exists())
		    {
			    FileOutputStream outStream = new FileOutputStream(jIntellitypeDll);
				InputStream inStream = parentApp.getClass().getResourceAsStream("/dll/JIntellitype.dll");
				
				int bytesRead = 0;
				byte[] outBuffer = new byte[1];
				while (( bytesRead = inStream.read(outBuffer)) != -1)
					outStream.write(outBuffer);
				outStream.close();
				inStream.close();
		    }
		    
		    File jIntellitype64Dll = new File(metaDataPath + "\\JIntellitype64.dll");
		    if (!jIntellitype64Dll.exists())
		    {
			    FileOutputStream outStream = new FileOutputStream(jIntellitype64Dll);
				InputStream inStream = parentApp.getClass().getResourceAsStream("/dll/JIntellitype64.dll");
				
				int bytesRead = 0;
				byte[] outBuffer = new byte[1];
				while (( bytesRead = inStream.read(outBuffer)) != -1)
					outStream.write(outBuffer);
				outStream.close();
				inStream.close();
		    }
		}
	}

	public static String getMetaDataDirectory() throws Exception
	{
		StringBuilder sb = new StringBuilder();

		// Set platform specific data application directory
		if (OsUtil.isMac())
		{
			sb.append(System.getProperty("user.home"));
			sb.append(OsUtil.getPathSeparator());
			sb.append("Application Data");
		}
		else
		{
			sb.append(System.getenv("APPDATA"));
		}

		// Add the directory separator
		sb.append(OsUtil.getPathSeparator());

		// Add the vendor directory
		sb.append("ExampleVendor");
		
		// Add the product directory
		sb.append(OsUtil.getPathSeparator());
		sb.append("ExampleViewer");

		sb.append(OsUtil.getPathSeparator());

		// Return the full path to the Viewer folder in Application Data
		return sb.toString();
	}

	//Write manifest.xml to file system.
	public static void saveManifest()
	{
		XmlSerializer.serialize(manifestFilePath, manifest);
	}

	//Write publishinfo.xml to file system.
	public static void savePublish()
	{
		XmlSerializer.serialize(publishFilePath, publish);
	}

	//Write the license.xml file to file system.
	public static void saveLicense(License lic)
	{
		Session.license = lic;

		if (Session.license != null)
		{
			// Save the encryption key so we can set it back after saving.  Because we don't want to be caching this data in the license.xml file for offline views.
			byte[] encryptionKey = Session.license.EncryptionKey;

			// Clear encryption key if we needed a network connection from the beginning.  Do not cache the encryption key.
			if (Session.manifest != null && Session.manifest.NetworkConnectionRequired)
				Session.license.EncryptionKey = null;

			Session.license.FilePath = licenseFilePath;
			XmlSerializer.serialize(licenseFilePath, Session.license);

			// Set back the encryption key
			Session.license.EncryptionKey = encryptionKey;
		}
		else
		{
			FileSystem.delete(licenseFilePath);
		}
	}

	public static void deleteLicense()
	{
		if (license != null)
		{
			// Delete the license
			FileSystem.delete(licenseFilePath);

			// Delete the parent content license that possibly existed if the content was a package
			if (manifest.DistributionType_2.equals("Package") && license.ParentContentID != null && !license.ParentContentID.equals(""))
			{
				FileSystem.delete(licenseFilePath.replace(license.ContentID, license.ParentContentID));
			}

			// Clear the session's license
			license = null;
		}
	}

	public static boolean hasAgreedTermsOfUse()
	{
		if (FileSystem.exists(userAgreementFilePath))
		{
			UserAgreement u = XmlSerializer.deserialize(userAgreementFilePath, UserAgreement.class);
			return u.HasAgreed;
		}

		return false;
	}

	public static void saveHasAgreedTermsOfUse(boolean value)
	{
		UserAgreement u = new UserAgreement();
		u.HasAgreed = value;

		XmlSerializer.serialize(userAgreementFilePath, u);
	}

	public static boolean isActivated()
	{
		if (Session.license != null)
		{
			// If license filepath was set and it does not equal the session license filepath it is not activated for this content item
			if (!ViewerUtilities.isNullOrEmpty(Session.license.FilePath) && !Session.license.FilePath.equalsIgnoreCase(Session.licenseFilePath))
			{
				deleteLicense();
				return false;
			}

			return true;
		}
		else
			return false;
	}

	public static boolean isOrderActive()
	{
		if (manifest.ClientOrderStatus.equals("Frozen") || manifest.ClientOrderStatus.equals("Cancelled") || manifest.ClientOrderStatus.equals("NotPaid"))
			return false;
		else
			return true;
	}

	public static boolean isAvailableOnPlatform()
	{
		if (Session.manifest.Platforms != null && Session.manifest.Platforms.size() > 0)
		{
			for (Platform platform : Session.manifest.Platforms)
			{
				if ((!OsUtil.isMac() && platform.Title.toLowerCase().equals("pc")) || (OsUtil.isMac() && platform.Title.toLowerCase().equals("mac")))
					return platform.IsAvailable;
			}
		}

		return true;
	}

	public static int getTotalViews()
	{
		return Session.license.Views + ViewTracker.offlineViews.OfflineViewList.size() + 1;
	}

	public static String hasPermission()
	{
		Date currentDate = GregorianCalendar.getInstance().getTime();

		// If content requires network connection always use current date from server
		if (Session.manifest.NetworkConnectionRequired)
			currentDate = Session.manifest.ServerTime;

		// Check if it is before the start date
		if (Session.manifest.StartDate != null && currentDate.before(Session.manifest.StartDate))
		{
			return "This content has not been authorized to view, please try again later";
		}

		// Check if it is after the end date
		if (Session.manifest.EndDate != null && currentDate.after(Session.manifest.EndDate))
		{
			return "This content has expired";
		}

		// Check if after the days after first view
		if (Session.manifest.DaysAfterFirstView != -1 && Session.license.FirstViewDate != null && exceedsDaysAllowed(Session.license.FirstViewDate, currentDate, Session.manifest.DaysAfterFirstView))
			return "You have reached the viewing duration limit for this content.";

		// Check total number of views
		if (Session.manifest.ViewsPerUser != -1 && getTotalViews() > Session.manifest.ViewsPerUser)
			return "You have reached the viewing limit for this content.";

		// Check if the content has expired
		if (Session.manifest.ContentIsExpired)
			return "This content has expired";

		if (!Session.license.IsAuthorized)
			return "You are not authorized to view this content";

		if (Session.license.IsExpired)
			return "Your license to view this content has been expired.";

		// Check if we are passed the activation end date
		if (license.EndDate != null && currentDate.after(license.EndDate))
		{
			deleteLicense();
			return "This activation has expired.";
		}

		// If none have returned then they have permission
		return null;
	}

	// Checks whether the path resolves to the base directory or a location below it
	private static boolean isInsideDirectory(String baseDirectory, String path) throws IOException
	{
		String basePath = new File(baseDirectory).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	// Checks whether the whole days between the dates reach the allowed number of days
	private static boolean exceedsDaysAllowed(Date firstDate, Date secondDate, int daysAllowed)
	{
		final long ONE_HOUR = 60 * 60 * 1000L;
		long difference = ((secondDate.getTime() + 12 * ONE_HOUR) - (firstDate.getTime() + 12 * ONE_HOUR)) / (24 * ONE_HOUR);

		if (difference < daysAllowed)
			return false;

		return true;
	}
}
