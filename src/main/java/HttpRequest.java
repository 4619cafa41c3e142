/*
 * Serves one HTTP request arriving on a local socket. run reads the request line and headers,
 * answers 401 when the Basic credentials are absent or differ from the parent WebServer's
 * generated pair, and otherwise streams the requested file, decrypted with the session license
 * key. Session.manifest.DistributionType_2 decides whether the content comes from disk, from a URL
 * under HttpContentPath, or from the session package reader. The cipher mode comes from the
 * published node for the path and defaults to CBC. A CBC response carries a length from
 * WebServer.returnContentSize, an ECB response the node's original size.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.axis.encoding.Base64;

final class HttpRequest implements Runnable {
	
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private BufferedReader br;
	
	/**
	 * Header names are stored exactly as sent, so lookups here are case-sensitive; a repeated
	 * header keeps only its last value.
	 */
	private Hashtable<String,String> headers=new Hashtable<String,String>();
	private String fileName;
	private File fileToDisplay;
	
	private WebServer serverCalledFrom;
	private String folderDelimeter;
	private boolean isMac=false;

	private CryptoManager cryptoManager;
	
	private URI fileRequestedURI;
	
	/**
	 * This switches to "private" for requests that carry x-flash-version or ask for a PDF; only
	 * then is the URL recorded with the temp files handler on non-Mac systems.
	 */
	private String cacheControl="no-cache"; //default cache
	
	private byte[] contentSize= new byte[4];	
	private String encryptionType;
	
	int maxDecryptedContentSize;
	
	public HttpRequest(Socket socket, WebServer parentServer) throws Exception {
		this.socket = socket;
		this.input = socket.getInputStream();
		this.output = socket.getOutputStream();
		br = new BufferedReader(new InputStreamReader(input));
		serverCalledFrom=parentServer;
		
		folderDelimeter=OsUtil.getPathSeparator();
		
		if(folderDelimeter.equals("/")){
			isMac=true;
		}
		
	}
	
	@Override
	public void run() {
		try {
			String line = null;
			
			try {
				// If reading fails, the method returns early, and the finally block still closes
				// the socket.
				line = br.readLine(); // Read the one line HTTP request header.
			} catch (Exception e) {
				return;
			}

			if (line != null) {
				StringTokenizer st = new StringTokenizer(line, " "); // Get the object of the request.
				st.nextToken();

				fileName = st.nextToken().substring(1).replace("//", "/");

				while (true) {
					// Read in each header
					line = br.readLine();

					// A blank line ends the headers; if the client closes first, readLine gives
					// null, this call throws, and the outer catch ends the request.
					if (line.equals("")) {
						break;
					}

					// Process header here
					int colon = line.indexOf(":"); // Parse out header name and value
					String headerName = line.substring(0, colon).trim();
					String headerValue = line.substring(colon + 1).trim();

					headers.put(headerName, headerValue); // Store header info in hash table      
				}
				//See if they are authorized to view, otherwise deny
				if(!hasAuthorizationHeader()){

					WebServer.display401Message(output);

				}else{

					if(headers.containsKey("x-flash-version")){

						cacheControl="private";
					}
                    String mimeType=WebServer.getMimeType(fileName);

                    if(mimeType.equals("application/pdf")){
                    	cacheControl="private";
                    }

					if(!OsUtil.isMac()&&!cacheControl.equals("no-cache")){
						Session.parentApp.tempFilesHandler.addUrlsVisitedEntry("http://localhost:" + WebServer.portNumber + "/"+ fileName);
					}

					if(Session.publish!=null){
                        String fileNameLocal = getLocalFilePath(fileName);

                        //remove query string
						if(fileNameLocal.indexOf("?")>0) {
							fileNameLocal = fileNameLocal.substring(0, fileNameLocal.indexOf("?"));
						}

						PublishedNode node = Session.publish.PublishedNodes.getByFullPath(fileNameLocal);

						if(node==null){
							WebServer.display404Message(output);
							return; //we're not sending this file if we have no info about it
						}
						encryptionType = node.CipherMode;  

						// For ECB, the length sent is the node's original size rather than a value
						// taken from the stream.
						if(encryptionType!=null && encryptionType.equalsIgnoreCase("ECB")) {
							maxDecryptedContentSize = (int) node.OriginalSize;
                        }
                    }

					//Default it
					if(encryptionType==null){
						encryptionType="CBC";
					}

					//Refuse mp4 when Flash is required but not installed
					if(mimeType.equals("video/mp4")&&!JavaViewerMain.isFlashInstalled&&Session.appInfo.ClientPreferences.RequireFlashOnPCMac!=null&&Session.appInfo.ClientPreferences.RequireFlashOnPCMac.equalsIgnoreCase("true")){
						WebServer.display404Message(output);
						return;
					}

					if(Session.manifest.DistributionType_2.equals("Disk")){

						try{
							fileRequestedURI = new URI(fileName);
							if(fileRequestedURI.getHost()!=null){
								if(!isMac){
									fileToDisplay = new File(fileRequestedURI.getHost()+":"+fileRequestedURI.getPath());
								}else{
									fileToDisplay = new File(folderDelimeter+fileRequestedURI.getHost()+fileRequestedURI.getPath());
								}
							}else{
								if(isMac){
									fileToDisplay = new File(System.getProperty("user.dir")+folderDelimeter+"resources"+folderDelimeter+fileRequestedURI.getPath());
								}else{
									fileToDisplay = new File(System.getProperty("user.dir")+folderDelimeter+"resources"+folderDelimeter+fileRequestedURI.getPath());
								}
							}

						}catch(URISyntaxException ex){
							// fileToDisplay then stays null, so after the dialog the request gets
							// a 404.
							ViewerUtilities.getStackTraceAsString(ex);
							ViewerUtilities.displayErrorDialog(JavaViewerMain.shell,"Error creating content display file.");
						}

						if(fileToDisplay != null && fileToDisplay.exists()){
							FileInputStream fileTo = new FileInputStream(fileToDisplay);

							cryptoManager = new CryptoManager(Session.license.EncryptionKey, encryptionType);

							if(encryptionType.equalsIgnoreCase("CBC")){
								// For CBC, WebServer.returnContentSize yields the four length
								// bytes for the header, and decrypt is then given the same stream.
								contentSize= WebServer.returnContentSize(fileTo, output);
								WebServer.sendFileHeader(
										output, 200, WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)),
										cacheControl,
										contentSize);

							}else{
								WebServer.sendFileHeader(
										output, 200, WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)),
										cacheControl,
										maxDecryptedContentSize);
							}

							cryptoManager.decrypt(fileTo, output, encryptionType);
							fileTo.close();
						}else{
							WebServer.display404Message(output);
						}
					}else if(Session.manifest.DistributionType_2.equals("Streaming")){
						HttpURLConnection urlConnect = null;
						try{
							if(fileName.startsWith("http:/") && fileName.charAt(6) !='/'){
								fileName=fileName.substring(0,6)+"/"+fileName.substring(6);
							}

							// This removes the content base so it is not doubled when prepended
							// again; replaceAll treats HttpContentPath as a regular expression, so
							// a "." in it matches any character.
							fileName=fileName.replaceAll(Session.manifest.HttpContentPath,"");

							URL contentUrl = new URL(Session.manifest.HttpContentPath+fileName);
							urlConnect = (HttpURLConnection) contentUrl.openConnection();
							urlConnect.setDoInput(true);
							InputStream inStream = urlConnect.getInputStream();

							cryptoManager = new CryptoManager(Session.license.EncryptionKey, encryptionType);

							if(encryptionType.equalsIgnoreCase("CBC")){
								contentSize= WebServer.returnContentSize(inStream, output);
								WebServer.sendFileHeader(
										output,
										200,
										WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)), cacheControl,
										contentSize);

							}else{
								WebServer.sendFileHeader(
										output,
										200,
										WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)), cacheControl,
										maxDecryptedContentSize);
							}

							cryptoManager.decrypt(inStream, output, encryptionType);
						} catch (Exception ex) {
							WebServer.display404Message(output);
						} finally {
							if (urlConnect != null)
								urlConnect.disconnect();
						}


					}else if(Session.manifest.DistributionType_2.equals("Package")){
						ZipEntryWrapper zipEntry = null;
						try {
							zipEntry = Session.packageReader.getEntry(fileName);
							if (zipEntry == null || zipEntry.inputStream == null) {
								WebServer.display404Message(output);
							}else{
								cryptoManager = new CryptoManager(Session.license.EncryptionKey, encryptionType);

								if(encryptionType.equalsIgnoreCase("CBC")){
									contentSize= WebServer.returnContentSize(zipEntry.inputStream, output);
									WebServer.sendFileHeader(
											output, 200, WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)),
											cacheControl,
											contentSize);

								}else{
									WebServer.sendFileHeader(
											output, 200, WebServer.getMimeType(fileName.substring(fileName.lastIndexOf("/")+1)),
											cacheControl,
											maxDecryptedContentSize);
								}

								cryptoManager.decrypt(zipEntry.inputStream, output, encryptionType);
							}
						} catch (Exception ex) {
							WebServer.display404Message(output);
						} finally {
							if (zipEntry != null)
								zipEntry.close();
						}
					}
				}
			}
		} catch (Exception e) {
			ViewerUtilities.getStackTraceAsString(e);
		} finally {
			try {
				input.close();
				output.close();
				br.close();
				socket.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Takes the token after the scheme word, Base64-decodes it and splits it on ":", returning
	 * true only when both parts match the server's generated username and password. A token that
	 * fails to decode leaves an empty string, and one that decodes to "name:" or has no colon
	 * makes nextToken throw NoSuchElementException; either way run's catch ends the request.
	 */
	private boolean hasAuthorizationHeader(){
		boolean authExists=false;

		String encodedCredentials="";
		String decodedCredentials="";
		String passedInUsername="";
		String passedInPassword="";
		
		if(headers.containsKey("Authorization")){
			
			StringTokenizer st2 = new StringTokenizer(headers.get("Authorization"), " ");
			st2.nextToken();
			encodedCredentials = st2.nextToken();
			

			try{
				decodedCredentials= new String(Base64.decode(encodedCredentials));
			}catch(Exception ex){
				ViewerUtilities.getStackTraceAsString(ex);
				
			}
			
			st2 = new StringTokenizer(decodedCredentials, ":");
			passedInUsername = st2.nextToken();
			passedInPassword = st2.nextToken();
			
			//Make sure user is given the correct credentials.
			if(!passedInUsername.equals(serverCalledFrom.returnGeneratedUsername())||!passedInPassword.equals(serverCalledFrom.returnGeneratedPassword())){
				return false;
			}else{
				authExists=true;
			}
		}

		return authExists;
	}
	
	/**
	 * Turns a URI-style name into a backslash path for getByFullPath, so "content/a.pdf?x=1"
	 * becomes "content\a.pdf"; names that fail to parse, such as ones with spaces, come back
	 * unchanged.
	 */
	private String getLocalFilePath(String filePath) {
		
		try{
			URI fileURI = new URI(filePath); 
			return fileURI.getPath().replace("/","\\");
			
		} catch (Exception ex){
			return filePath;
		}
		
	}
	
}
