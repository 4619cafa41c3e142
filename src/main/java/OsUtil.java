import com.ziesemer.utils.pacProxySelector.PacProxySelector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import javax.jnlp.ServiceManager;

/**
 * This class is designed to provide a facility for abstracting common
 * OS-related operations.
 */
public class OsUtil
{
	/**
	 * Enumeration used to abstract platform-specific constants
	 */
	public enum OperatingSystem
	{
		Windows, MacOSX, Unknown;
	}
	
	/**
	 * Get the current OS on which the application is running
	 * @return The OS represented as part of the OperatingSystem enum
	 */
	public static OperatingSystem getCurrentOS()
	{
		// Matches by prefix on the lowercased os.name. Any Windows version maps to Windows, and
		// every other OS, Linux included, maps to Unknown.
		String os = System.getProperty("os.name").toLowerCase();
		
		if (os.startsWith("mac os x"))
			return OperatingSystem.MacOSX;
		else if (os.startsWith("windows"))
			return OperatingSystem.Windows;
		else
			return OperatingSystem.Unknown;
	}

	/**
	 * Returns whether the current OS is Mac OS X
	 * @return true is the current OS is Mac OS X; otherwise, false
	 */
	public static boolean isMac()
	{
		if (OsUtil.getCurrentOS().equals(OperatingSystem.MacOSX))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns whether the current OS is 32-bit Windows
	 * @return true is the current OS is 32-bit Windows; otherwise, false
	 */
	public static boolean is32BitWindows()
	{
		boolean is32BitWindows=false;
		if (OsUtil.getCurrentOS().equals(OperatingSystem.Windows))
			is32BitWindows = System.getenv("ProgramFiles(x86)")==null;
		
		return is32BitWindows;
	}
	
	/**
	 * Returns whether the current JRE is 64-bit
	 * @return true is the current JRE is 64-bit; otherwise, false
	 */
	public static boolean is64BitJRE()
	{
		return System.getProperty("sun.arch.data.model").equals("64");
	}
	
	/**
	 * Returns whether the current OS is Windows 7
	 * @return true is the current OS is Windows 7; otherwise, false
	 */
	public static boolean isWindows7() {
	    if (System.getProperty("os.name").toLowerCase().indexOf("windows 7") > -1) {
	        return true;
	    } 
	    else {
	        return false;
	    }
	}
	
	/**
	 * 
	 * @return true if java version is 1.6.0_26
	 */
	public static boolean isJava6Update26() {
	    if (System.getProperty("java.version").toLowerCase().equals("1.6.0_26")) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns whether the JVM version is later than Java 7 update 5
	 * @return true if the version is later than 1.7.0_05; otherwise, false
	 */
	public static boolean isPostJava7Update5() {
	    // Example: "1.7.0_05" becomes "7.0_05", giving mainVersion 7 and subVersion 5, so the
	    // result is false. "1.7.0_06" and "1.8.0_20" both give true.
	    String version = System.getProperty("java.version").toLowerCase().substring(2);
	    int mainVersion = Integer.parseInt(version.substring(0, 1));
	    int subVersion = Integer.parseInt(version.substring(version.lastIndexOf('_') + 1));
	    if ((mainVersion > 7) || (mainVersion == 7 && subVersion > 5)) 
	        return true;
	    return false;
	}
	
	/**
	 * Returns whether the application runs under Java Web Start
	 * @return true if the JNLP BasicService is available; otherwise, false
	 */
	public static boolean isJavaWebStart()
	{
		try
		{
			// Any exception from this lookup is read as not running under Web Start.
			ServiceManager.lookup("javax.jnlp.BasicService");
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Returns the path separator for the current OS, i.e. Windows = "\\" / Mac OS X = "/"
	 * @return a string containing the appropriate path separator
	 */
	public static String getPathSeparator()
	{
		return System.getProperty("file.separator");
	}
	
	/**
	 * Determines whether the current OS is supported by the application
	 * @return true if the OS is supported; otherwise, false
	 */
	public static boolean isOperatingSystemSupported()
	{
		if (getCurrentOS() != OperatingSystem.Unknown)
			return true;
		
		return false;
	}
	
	/**
	 * Determines whether the server is available. If not, we may be in offline mode
	 * @param httpPath
	 * @return true is the server is available; otherwise, false
	 */
	public static boolean isInternetConnected(String httpPath)
	{
        // Returns true only if fetching the path yields non-null content. An unknown host or any
        // other IO error gives false.
        try
        {
            URL url = new URL(httpPath);
            HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
            Object objData = urlConnect.getContent();
            urlConnect.disconnect();
            
            if (objData != null)
            	return true;
            else
            	return false;
        }
        catch (UnknownHostException ex)
        {
            return false;
        }
        catch (IOException ex)
        {
            ViewerUtilities.getStackTraceAsString(ex);
            return false;
        }
	}
	
    /**
     * Turns on system proxies. On non-Mac systems it then reads the current user's PAC setting
     * from the registry and copies the first proxy chosen for theUrl into the http and https
     * properties. Any failure leaves those properties as they were. The return value is the
     * connectivity check for theUrl.
     */
    public static boolean setProxyForUrl(String theUrl) {
        System.setProperty("java.net.useSystemProxies", "true");
        //Sets proxy information (Only works on Windows right now, not on Mac)
        if (!OsUtil.getCurrentOS().equals(OperatingSystem.MacOSX)) {
            try {
                String pacFilePath = ViewerUtilities.readRegistry("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "AutoConfigURL");
                if (pacFilePath != null) {
                    pacFilePath = pacFilePath.replace("file://", "");
                    Reader reader = null;
                    if (FileSystem.exists(pacFilePath)) {
                        reader = new BufferedReader(new FileReader(pacFilePath));
                    }
                    else {
                        reader = new InputStreamReader((InputStream) new URL(pacFilePath).getContent());
                    }
                    PacProxySelector selector = new PacProxySelector(reader);
                    Proxy proxy = selector.select(new URI(theUrl)).get(0);
                    reader.close();
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    System.setProperty("http.proxyHost", address.getHostName());
                    System.setProperty("https.proxyHost", address.getHostName());
                    System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
                    System.setProperty("https.proxyPort", String.valueOf(address.getPort()));
                }
            } catch (Exception ex) {
                //no proxy info available
            }
        }
        return OsUtil.isInternetConnected(theUrl);
    }
    
    public static boolean isLocalProxyRunning() {
        if (OsUtil.getCurrentOS().equals(OperatingSystem.MacOSX))
            return false;
        try {
            String serverUrl = "https://admin.server.example";
            if (Session.manifest != null)
                serverUrl = Session.manifest.ServerUrl;
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(serverUrl));
            Iterator<Proxy> iter = proxies.iterator();
     
           while (iter.hasNext()) {
     
               Proxy proxy = iter.next();
     
               InetSocketAddress addr = (InetSocketAddress) proxy.address();
     
               // Direct connections have no address and are skipped.
               if (addr == null) continue;           
     
               String proxyHostName = addr.getHostName();
               if (proxyHostName.toLowerCase().contains("localhost") || proxyHostName.contains("127.0.0.1"))
                   return true;
           }
        } catch (Exception ex) {
            //proxy isnt set
        }
        return false;
    }
}
