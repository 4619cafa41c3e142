/*
 * Client for the server's public API, with every endpoint under serverUrl plus "public/api/". Read
 * calls go through download, which parses the XML answer of a URL connection and stores any
 * exception in downloadError. Write calls go through upload, which sends a request object as XML
 * and parses the reply only when a response class is given. Public methods return null or false on
 * failure instead of throwing. getManifest reads downloadError right after its own download, so
 * nothing may run between the two.
 */
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class ServerProxy
{
	String serverUrl = "";
	// Why the last download failed: null when the server answered
	private Exception downloadError;

	public ServerProxy(String serverUrl)
	{
		this.serverUrl = serverUrl + "public/api/";
	}

	public Manifest getManifest(String contentID)
	{
		String url = serverUrl + "content/" + contentID;
		Manifest manifest = download(url, Manifest.class);
		
		// Only the server's own answer (no such content) means it was deleted; a network or
		// server error returns null for the caller to report
		if(manifest == null && (downloadError == null || downloadError instanceof FileNotFoundException))
		{
			ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "You cannot view this content because it has been deleted.", true);
			return null;
		}
		else
		{
			return manifest;
		}
	}

	public Publish getPublishInfo(String contentID)
	{
		String url = serverUrl + "publishinfo/" + contentID;
		return download(url, Publish.class);
	}
	
	public ViewerApplication getAppInfo(String clientID)
	{
		String url = serverUrl + "appinfo?platform=";
		if (OsUtil.isMac())
			url += "mac";
		else
			url += "pc";
		// The clientid parameter is added only when an ID is present; otherwise just the platform
		// is sent.
		if(!ViewerUtilities.isNullOrEmpty(clientID))
			url = url + "&clientid=" + clientID;
		return download(url, ViewerApplication.class);
	}
	
	public DownloadTicketResponse getDownloadTicket(String clientID)
	{
		Random rand = new Random();
		// The random "a" value makes each ticket request URL different, e.g. "...&a=48213".
		String url = serverUrl + "getcontentdownloadticket?clientid=" + clientID + "&a=" + String.valueOf(rand.nextInt(Integer.MAX_VALUE));
		
		return download(url, DownloadTicketResponse.class);
	}

	public ActivationResponse activate(ActivationRequest request)
	{
		String url = serverUrl + "activate";

		try
		{
			return (ActivationResponse) upload(url, request, ActivationResponse.class);
		}
		catch (Exception e)
		{
			String stackTrace = ViewerUtilities.getStackTraceAsString(e);
			return null;
		}
	}

	public boolean startView(View view)
	{
		String url = serverUrl + "view";

		try
		{
			// No response class means the reply is read and closed without parsing, so success
			// here just means no exception.
			upload(url, view, null);
		}
		catch (Exception e)
		{
			ViewerUtilities.getStackTraceAsString(e);
			return false;
		}

		return true;
	}

	public boolean endView(View view)
	{
		String url = serverUrl + "endview";

		try
		{
			upload(url, view, null);
		}
		catch (Exception e)
		{
			ViewerUtilities.getStackTraceAsString(e);
			return false;
		}

		return true;
	}

	public SyncResponse sync(SyncRequest request)
	{
		String url = serverUrl + "sync";
		
		try
		{
			return (SyncResponse) upload(url, request, SyncResponse.class);
		}
		catch (Exception e)
		{
			String stackTrace = ViewerUtilities.getStackTraceAsString(e);
			return null;
		}
	}

	public ForgotPasswordResponse forgotPassword(ForgotPasswordRequest request)
	{
		String url = serverUrl + "forgotpassword";

		try
		{
			return upload(url, request, ForgotPasswordResponse.class);
		}
		catch (Exception e)
		{
			ViewerUtilities.getStackTraceAsString(e);
			return null;
		}
	}

	private <T> T download(String url, Class<T> c)
	{
		// Cleared first, so the field describes only the latest download.
		downloadError = null;
		try
		{
			URL u = new URL(url);
			URLConnection conn = u.openConnection();

			// For HTTP, an error status such as 404 makes getInputStream throw; a 404 surfaces as
			// FileNotFoundException.
			return XmlSerializer.deserialize(conn.getInputStream(), c);
		}
		catch (Exception e)
		{
			downloadError = e;
			ViewerUtilities.getStackTraceAsString(e);
			return null;
		}
	}

	private <T> T upload(String url, Object requestObject, Class<T> responseClass) throws Exception
	{
		URL u = new URL(url);
		URLConnection conn = u.openConnection();
		// Must come before getOutputStream; for HTTP this turns the request into a POST.
		conn.setDoOutput(true);
		XmlSerializer.serialize(conn.getOutputStream(), requestObject);

		if (responseClass != null)
			return XmlSerializer.deserialize(conn.getInputStream(), responseClass);
		else
		{
			// Opening the input stream completes the exchange and turns an HTTP error status into
			// an exception.
			conn.getInputStream().close();
			return null;
		}
	}
}
