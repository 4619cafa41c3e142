/*
 * Runs a small HTTP server on a free local port and hands each accepted connection to an
 * HttpRequest on its own thread, passing this server along. It also offers static helpers for
 * writing response headers and for mapping file extensions to content types. The constructor
 * chooses the port. run then generates a random user name and password, binds the port and keeps
 * accepting connections. The accessors return the credentials generated in run, so they are null
 * until run has started.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

public class WebServer
  implements Runnable
{
  /**
   * Static and assigned on every construction, so the most recently constructed instance decides
   * the port that any run binds. If the search fails, the field keeps its previous value, starting
   * at 0, and binding port 0 lets the system pick any port.
   */
  public static int portNumber;

  private String userName;
  private String userPassword;

  public WebServer()
  {
    try
    {
      portNumber = findFreePort();
    } catch (IOException e) {
      ViewerUtilities.getStackTraceAsString(e);
      ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Error encountered in search for server port", true);
    }
  }

  public void run() {
    ServerSocket server = null;
    try {
      // The credentials are generated before binding, so they already exist by the time the first
      // connection is handed off.
      userName = randomString();
      userPassword = randomString();
      server = new ServerSocket(portNumber);
      boolean listen = true;

      // listen is never set to false, so the loop ends only when accept or the bind throws;
      // finally then closes the listening socket.
      while (listen) {
        Socket socket = server.accept();
        try {
          // Each connection gets its own thread, so a slow request does not hold up the next
          // accept; a failure here is reported and the loop carries on.
          new Thread(new HttpRequest(socket, this)).start();
        } catch (Exception e) {
          ViewerUtilities.getStackTraceAsString(e);
          ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Error creating new HTTP request");
        }
      }
    } catch (Exception e) {
      ViewerUtilities.getStackTraceAsString(e);
      ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Error encountered while serving content");
    } finally {
      if (server != null)
        try {
          server.close();
        } catch (IOException ignored) {
        }
    }
  }

  /**
   * Reads exactly four bytes, which byteArrayToInt treats as a little-endian length; for example
   * 0x10, 0x27, 0, 0 means 10000. On any failure it writes a 404 header to outStream and returns
   * the array, holding the bytes read so far and zeros after them.
   */
  public static byte[] returnContentSize(InputStream inStream, OutputStream outStream)
    throws Exception
  {
    byte[] contentSize = new byte[4];
    try {
      for (int y = 0; y < 4; y++) {
        // read() returns -1 at end of stream: a stream shorter than four bytes is an error.
        int nextByte = inStream.read();
        if (nextByte == -1)
          throw new EOFException();
        contentSize[y] = (byte)nextByte;
      }
      return contentSize;
    } catch (Exception e) {
      ViewerUtilities.getStackTraceAsString(e);
      display404Message(outStream);
    }return contentSize;
  }

  /**
   * Binding port 0 makes the system pick a free ephemeral port; the socket is closed right after
   * reading the number so that run can bind that port itself.
   */
  private static int findFreePort()
    throws IOException
  {
    ServerSocket server = new ServerSocket(0);
    int port = server.getLocalPort();
    server.close();
    return port;
  }

  private String randomString()
  {
    SecureRandom random = new SecureRandom();
    // 160 random bits in base 32 (digits 0-9 and a-v) give up to 32 characters, since 160 / 5 =
    // 32; there are fewer when the top bits happen to be zero.
    return new BigInteger(160, random).toString(32);
  }

  public String returnGeneratedUsername()
  {
    return userName;
  }

  public String returnGeneratedPassword()
  {
    return userPassword;
  }

  public static void display404Message(OutputStream os)
  {
    // Four zero bytes decode to 0, so the header says Content-Length: 0.
    sendFileHeader(os, 404, "text/html", null, new byte[4]);
  }

  public static void display401Message(OutputStream os)
  {
    sendFileHeader(os, 401, "text/html", null, new byte[4]);
  }

  public static void sendFileHeader(OutputStream os, int statusCode, String contentType, String cacheControl, int contentLength)
  {
    StringBuilder responseHeader = new StringBuilder();

    // Only 200, 401 and 404 get a reason phrase and the line break from the switch.
    responseHeader.append("HTTP/1.1 " + statusCode);
    switch (statusCode)
    {
    case 200:
      responseHeader.append(" OK\r\n");
      break;
    case 401:
      responseHeader.append(" Access Denied\r\n");
      break;
    case 404:
      responseHeader.append(" Object Not Found\r\n");
    }

    responseHeader.append("Content-Length: " + contentLength + "\r\n");
    responseHeader.append("Content-Type: " + contentType + "\r\n");
    // Each connection serves one request; saying so keeps browsers from reusing a closed one.
    responseHeader.append("Connection: close\r\n");
    if (statusCode == 401) {
      // The Basic challenge on a 401 is what prompts a browser to ask the user for a name and
      // password.
      responseHeader.append("WWW-Authenticate: Basic realm=\"Imperium Viewer\"\r\n");
    }
    // A null or empty cacheControl both fall back to no-cache, so every response carries a
    // Cache-Control header.
    if ((cacheControl == null) || (cacheControl.equals("")))
      responseHeader.append("Cache-Control: no-cache\r\n");
    else {
      responseHeader.append("Cache-Control: " + cacheControl + "\r\n");
    }
    // The blank line ends the header block; any body is written to the same stream by the caller
    // afterwards.
    responseHeader.append("\r\n");
    try
    {
      // Headers are encoded as ASCII bytes. Socket errors are dropped without a dialog, while any
      // other failure is reported.
      byte[] headerData = responseHeader.toString().getBytes("ASCII");
      os.write(headerData, 0, headerData.length);
    } catch (SocketException e) {
    } catch (Exception e) {
      ViewerUtilities.getStackTraceAsString(e);
      ViewerUtilities.displayErrorDialog(JavaViewerMain.shell, "Error sending response header");
    }
  }

  public static void sendFileHeader(OutputStream os, int statusCode, String contentType, String cacheControl, byte[] contentLength)
  {
    sendFileHeader(os, statusCode, contentType, cacheControl, byteArrayToInt(contentLength));
  }

  // Little-endian: b[0] is the lowest byte.
  private static int byteArrayToInt(byte[] b) {
    // pos++ * 8 shifts by pos before it is incremented, giving shifts of 0, 8, 16 and 24. For
    // example {0x10, 0x27, 0, 0} yields 16 + 39 * 256 = 10000. A last byte of 0x80 or more makes
    // the result negative.
    int i = 0;
    int pos = 0;
    i += (unsignedByteToInt(b[pos]) << pos++ * 8);
    i += (unsignedByteToInt(b[pos]) << pos++ * 8);
    i += (unsignedByteToInt(b[pos]) << pos++ * 8);
    i += (unsignedByteToInt(b[pos]) << pos++ * 8);
    return i;
  }

  private static int unsignedByteToInt(byte b)
  {
    // The mask undoes sign extension, so the byte -1 becomes 255 rather than staying -1.
    return b & 0xFF;
  }

  public static String getMimeType(String fileName)
  {
    // With no period, lastPeriod is -1 and the whole name is taken as the extension. For example
    // "photo.JPG" gives "jpg" and so image/jpeg, and "a.tar.gz" gives "gz".
    int lastPeriod = fileName.lastIndexOf(".");
    String fileExt = fileName.substring(lastPeriod + 1).toLowerCase();

    String resultType = "";
    // NOVALUE falls to default.
    switch (FileType.caseType(fileExt)) {
    case aiff:
      resultType = "audio/aiff"; break;
    case amc:
      resultType = "application/x-mpeg"; break;
    case asx:
      resultType = "application/x-mplayer2"; break;
    case avi:
      resultType = "video/avi"; break;
    case bmp:
      resultType = "image/bmp"; break;
    case css:
      resultType = "text/css"; break;
    case dir:
      resultType = "application/x-director"; break;
    case gif:
      resultType = "image/gif"; break;
    case gz:
      resultType = "application/x-gzip"; break;
    case htm:
      resultType = "text/html"; break;
    case html:
      resultType = "text/html"; break;
    case ico:
      resultType = "image/x-icon"; break;
    case ics:
      resultType = "text/calendar"; break;
    case jpg:
      resultType = "image/jpeg"; break;
    case jpeg:
      resultType = "image/jpeg"; break;
    case js:
      resultType = "application/x-javascript"; break;
    case m3u:
      resultType = "audio/mpegurl"; break;
    case m4v:
      resultType = "video/x-m4v"; break;
    case mid:
      resultType = "audio/mid"; break;
    case mov:
      resultType = "video/quicktime"; break;
    case mp3:
      resultType = "audio/mp3"; break;
    case mp4:
      resultType = "video/mp4"; break;
    case mpeg:
      resultType = "video/mpeg"; break;
    case ogg:
      resultType = "application/ogg"; break;
    case pdf:
      resultType = "application/pdf"; break;
    case pdx:
      resultType = "application/vnd.adobe.pdx"; break;
    case pict:
      resultType = "image/pict"; break;
    case pko:
      resultType = "application/vnd.ms-pki.pko"; break;
    case png:
      resultType = "image/png"; break;
    case pntg:
      resultType = "image/x-macpaint"; break;
    case ppt:
      resultType = "application/vnd.ms-powerpoint"; break;
    case ps:
      resultType = "application/postscript"; break;
    case qtif:
      resultType = "image/x-quicktime"; break;
    case qtl:
      resultType = "application/x-quicktimeplayer"; break;
    case rmf:
      resultType = "application/vnd.adobe.rmf"; break;
    case rqy:
      resultType = "text/x-ms-rqy"; break;
    case sch:
      resultType = "application/schdpl32"; break;
    case sdv:
      resultType = "video/sd-video"; break;
    case setpay:
      resultType = "application/set-payment-initiation"; break;
    case setreg:
      resultType = "application/set-registration-initiation"; break;
    case sit:
      resultType = "application/x-stuffit"; break;
    case spl:
      resultType = "application/futuresplash"; break;
    case sst:
      resultType = "application/vnd.ms-pki.certstore"; break;
    case stl:
      resultType = "application/vnd.ms-pki.stl"; break;
    case svg:
      resultType = "image/svg+xml"; break;
    case swf:
      resultType = "application/x-shockwave-flash"; break;
    case tar:
      resultType = "application/x-tar"; break;
    case tgz:
      resultType = "application/x-compressed"; break;
    case tif:
      resultType = "image/tiff"; break;
    case txt:
      resultType = "text/plain"; break;
    case uls:
      resultType = "text/iuls"; break;
    case vcf:
      resultType = "text/x-vcard"; break;
    case vsd:
      resultType = "application/vnd.visio"; break;
    case vsi:
      resultType = "application/ms-vsi"; break;
    case wav:
      resultType = "audio/wav"; break;
    case wax:
      resultType = "audio/x-ms-wax"; break;
    case wm:
      resultType = "video/x-ms-wm"; break;
    case wma:
      resultType = "audio/x-ms-wma"; break;
    case wmd:
      resultType = "application/x-ms-wmd"; break;
    case wmf:
      resultType = "application/x-msmetafile"; break;
    case wmv:
      resultType = "video/x-ms-wmv"; break;
    case wmx:
      resultType = "video/x-ms-wmx"; break;
    case woff:
      resultType = "application/x-font-woff"; break;
    case xls:
      resultType = "application/vnd.ms-excel"; break;
    case xml:
      resultType = "text/xml"; break;
    case z:
      resultType = "application/x-compress"; break;
    case zip:
      resultType = "application/x-zip-compressed"; break;
    default:
      // Unknown extensions land here, and so does a name ending in a period, whose extension is
      // empty.
      resultType = "application/octet-stream";
    }

    return resultType;
  }

  /**
   * The constants are spelled exactly like lowercase extensions so that valueOf can match an
   * extension string directly; NOVALUE marks no match.
   */
  private static enum FileType
  {
    aiff, amc, asx, avi, bmp, css, dir, gif, gz, htm, html, ico, ics, jpg, jpeg, js, m3u, m4v, mid, mov, 
    mp3, mp4, mpeg, ogg, pdf, pdx, pict, pko, png, pntg, ppt, ps, qtif, qtl, rmf, rqy, 
    sch, sdv, setpay, setreg, sit, spl, sst, stl, svg, swf, tar, tgz, tif, txt, uls, vcf, 
    vsd, vsi, wav, wax, wm, wma, wmd, wmf, wmv, wmx, woff, xls, xml, z, zip, 
    NOVALUE;

    public static FileType caseType(String extension)
    {
      try
      {
        // valueOf is case-sensitive, which is why getMimeType lowercases first. An unknown name
        // throws IllegalArgumentException, which is caught here so that NOVALUE is returned
        // instead.
        return valueOf(extension);
      }
      catch (Exception ex) {
      }
      return NOVALUE;
    }
  }
}
