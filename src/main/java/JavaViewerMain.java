import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.encoding.Base64;
import org.apache.axis.utils.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.AuthenticationEvent;
import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main class for the viewer application. <br>
 *         <br>
 *         This class handles setting up and configuring the viewer interface
 *         and contains the main method for the Java Viewer
 */
public class JavaViewerMain {

	// Shell and Display objects for SWT
	public static Display display;
	public static Shell shell;

	// Default file tree width
	private int fileTreeWidth = 200;

	// Default starting positions for the shells
	private int startShellX = 0;
	/**
	 * Overwritten with the centred window position; dialogs open relative to it.
	 */
	private int startShellY = 0;

	// Desktop Toolkit object for clipboard handling
	private Toolkit toolKit = Toolkit.getDefaultToolkit();

	// Current browser object
	public Browser webBrowser;

	// Current pdf controller object
	public SwingController pdfController;

	// Tab folder and objects
	private CTabFolder tabFolder;
	private CTabItem tabItem;
	private Label statusLabel;

	// Composite objects
	private Composite fileTreecomp = null;
	private Composite tabComposite = null;
	private Composite itemComposite = null;

	// File tree object
	public Tree fileTree = null;

	// Navigation objects
	private Composite navComposite = null;
	private Button back = null;
	private Button forward = null;
	private Button refresh = null;
	private Button home = null;

	// Global timers
	private Timer clipboardTimer = new Timer();
	/**
	 * All four timers are cancelled in exitListener.
	 */
	private Timer processTimer = new Timer();
	private Timer tempFilesTimer = new Timer();
	private Timer historyTimer = new Timer();

	// Global session objects
	public TempFilesHandler tempFilesHandler;

	// Web Server Instance
	private WebServer webServer;
	private Thread webServerThread;

	// Initial server objects
	private ActivationResponse activationResponse = new ActivationResponse();
	/**
	 * Starts as an empty response so the survey checks have a value when no sync ran.
	 */
	private SyncResponse syncResponse = new SyncResponse();
	private SyncRequest syncRequest = new SyncRequest();

	// Global survey answers
	private ArrayList<SurveyAnswer> SurveyAnswers = new ArrayList<SurveyAnswer>();

	// Specified parameter values
	private static String contentIDParam = "";
	/**
	 * Holds a package path, a chosen or downloaded file, or a document opened from the Finder
	 * before startup.
	 */
	private static String pathParam = "";
	private static String action = "";
	/**
	 * Set from a 36-character command-line argument or by the OAuth dialog.
	 */
	private static String token = "";

	// The home url to be displayed in the browser
	private String homeUrl = "";

	// The number used to name the next tab
	private int nextTabNumber = 1;

	// Is the shell currently focused
	public static boolean isFocused = true;

	// Is flash installed check
	public static boolean isFlashInstalled = false;

	/**
	 * @param args
	 *            Argument
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		try {

			// Create the shell and set some trim settings
			shell = new Shell(SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);

			// Get the display for the shell
			display = shell.getDisplay();

			// Check for MacOS file open
			if (OsUtil.isMac()) {

				// On the Mac, files opened from the Finder arrive as OpenDocument events. Before a
				// package is chosen the path is stored in pathParam. Once one is set, any
				// later document goes to openFileListener, which starts a separate viewer process.
				display.addListener(SWT.OpenDocument, new Listener() {

					public void handleEvent(Event event) {

						// Check if we loaded already
						if (pathParam != null && !pathParam.equals("")) {

							openFileListener.handleEvent(event);
						} else {

							pathParam = event.text;
						}
					}
				});

				// Create a temp shell
				final Shell tempShell = new Shell(display);

				// A hidden throwaway shell is disposed after 100 ms. Until then the loop below
				// dispatches events, so an OpenDocument queued at launch is seen before the
				// arguments are examined.
				display.timerExec(100, new Runnable() {

					public void run() {

						tempShell.setVisible(false);
						tempShell.dispose();
					}
				});

				while (!tempShell.isDisposed()) {

					if (!display.readAndDispatch()) {

						display.sleep();
					}
				}

				// A document delivered by the Finder replaces the command-line arguments.
				if (!ViewerUtilities.isNullOrEmpty(pathParam)) {

					args = new String[] { pathParam };
				}
			}

			// Check for an ordinal arguments file
			if (args.length == 1 && args[0].toLowerCase().endsWith(".aralocinfo")) {

				// A single argument ending in .aralocinfo (any case) is replaced by the child
				// values of that XML file, which then go through the argument-count branches
				// below. An unreadable file yields an empty array and falls into the no-argument
				// path.
				args = getOrdinalArguments(args[0]);
			}

			// Check for command line arguments
			if (args.length == 0) {

				// Check if we're in an extracted package directory
				File manifestFile = new File("manifest.xml");
				File publishFile = new File("publish.xml");
				File resourcesDir = new File("resources");

				// manifest.xml, publish.xml and resources must all exist in the working directory
				// for it to count as an unpacked package.
				if (manifestFile.exists() && publishFile.exists() && resourcesDir.exists()) {

					// The required package files are in the working
					// directory, so use it
					pathParam = System.getProperty("user.dir");
				} else {

					// The file dialog can't be displayed on Windows 7 with
					// Java 6 update 26 under Web Start
					if (OsUtil.isWindows7() && OsUtil.isJava6Update26() && OsUtil.isJavaWebStart()) {

						ViewerUtilities.displayErrorDialog(shell, "Unable to display file dialog.  Please upgrade your version of Java.",
								true);
						return;
					} else {

						// The dialog is parented to a short-lived shell that is disposed as soon
						// as the dialog returns.
						Shell fileShell = new Shell(display);
						FileDialog dlg = new FileDialog(fileShell);
						dlg.setText("Select package to open");
						dlg.setFilterExtensions(new String[] { "*.araloc", "*.impx" });
						pathParam = dlg.open();
						fileShell.dispose();

						// A cancelled dialog returns null, and in that case the main shell is
						// closed and the viewer ends.
						if (ViewerUtilities.isNullOrEmpty(pathParam)) {

							shell.close();
							return;
						}

						if (!FileSystem.exists(pathParam)) {

							ViewerUtilities.displayErrorDialog(shell, "File not found.", true);
							return;
						}
					}
				}
			} else if (args.length == 1) {

				// One argument is a package path.
				pathParam = args[0];
			} else if (args.length == 2) {

				// Two arguments are a package path followed by a content ID passed to
				// Session.load.
				pathParam = args[0];
				contentIDParam = args[1];
			} else if (args.length > 2) {

				// Three or more arguments are server URL, client ID and package URL, followed by
				// optional values in any order.
				String serverUrl = args[0];
				String clientID = args[1];
				String packageUrl = args[2];
				int sizeInBytes = 0;

				// Each extra argument is trimmed and then classified. "view" or "download" in any
				// case sets the action, a value of exactly 36 characters sets the token, and a
				// numeric value sets the expected size. The checks run in that order, and a later
				// argument of the same kind overwrites an earlier one.
				for (int i = 3; i < args.length; i++) {

					if (args[i].trim().equalsIgnoreCase("view") || args[i].trim().equalsIgnoreCase("download")) {

						action = args[i].trim();
					} else if (args[i].trim().length() == 36) {

						token = args[i].trim();
					} else if (ViewerUtilities.isNumeric(args[i].trim())) {

						// A numeric value outside the int range, such as "3000000000", throws
						// here. The size then keeps its previous value, which is 0 if none was
						// given.
						try {

							sizeInBytes = Integer.parseInt(args[i].trim());
						} catch (Exception ex) {

						}
					}
				}

				// Check if the web request requires internet access
				if (OsUtil.setProxyForUrl(serverUrl)) {

					// Get the authentication cookie
					ServerProxy proxy = new ServerProxy(serverUrl);
					// Stays empty when no ticket response comes back, and the download is then
					// attempted without a cookie.
					String authenticationCookie = "";

					DownloadTicketResponse response = proxy.getDownloadTicket(clientID);

					if (response != null) {

						if (!ViewerUtilities.isNullOrEmpty(response.ErrorMessage)) {

							ViewerUtilities.displayErrorDialog(shell, response.ErrorMessage, true);
							return;
						}

						authenticationCookie = response.Data;
					}

					// True is passed as the last download argument only for the "download" action,
					// compared case-insensitively.
					DownloadDialog downloadDialog = new DownloadDialog(display);
					// We will only be downloading packages when loading from
					// command line
					pathParam = downloadDialog.download(packageUrl, authenticationCookie, sizeInBytes,
							action.toLowerCase().equals("download"));

					// A failed download shows up as a returned path that does not exist on disk.
					if (!FileSystem.exists(pathParam)) {

						ViewerUtilities.displayErrorDialog(shell, "Cannot download package at: " + packageUrl, true);
						return;
					}
				} else {

					ViewerUtilities.displayErrorDialog(shell, "You must be connected to the internet to download this package.",
							true);
					return;
				}
			}

			// Start up the application
			new JavaViewerMain();

		} catch (Exception ex) {

			// Any exception escaping startup, including one thrown by the constructor, is shown
			// with its stack trace before the process exits.
			ViewerUtilities.displayErrorDialog(shell, "An error has occurred in the Viewer:\n\n" + ViewerUtilities.getStackTraceAsString(ex));
		}

		// The constructor runs the SWT event loop itself. This point is therefore reached after
		// the main shell is disposed, after an early return or after an exception, and the JVM is
		// terminated in every case.
		System.exit(0);
	}

	/**
	 * Default constructor which performs initializes our app's global objects
	 * and housekeeping functions
	 * 
	 * @throws Exception
	 */
	public JavaViewerMain() throws Exception {

		// Exit listeners
		display.addListener(SWT.Close, exitListener);
		// Close is watched on both the display and the main shell, so either route runs
		// exitListener.
		JavaViewerMain.shell.addListener(SWT.Close, exitListener);

		// Load the session
		Session.parentApp = this;
		// parentApp is set before loading. The open-window listener later stores each new browser
		// through it.
		Session.load(pathParam, contentIDParam);

		// Load our cached analytics offline values
		ViewTracker.Load();

		// Check to see that the current operating system is supported
		if (!Session.isAvailableOnPlatform()) {

			ViewerUtilities.displayErrorDialog(shell, "This content cannot be viewed on this platform.", true);
		}

		// Check to see if the account is active
		if (!Session.isOrderActive()) {

			ViewerUtilities.displayErrorDialog(shell,
					"This content cannot be viewed because the content owner's account has been frozen.", true);
		}

		// Check for version number/version update
		if (!OsUtil.isJavaWebStart() && Session.manifest.DistributionType_2.equals("Package")) {

			// The version check runs only for "Package" distributions outside Java Web Start, and
			// is skipped when appInfo is null.
			if (Session.appInfo != null) {

				// Both version strings are parsed as doubles and compared numerically. For
				// example, "2.5" against a required "2.6" gives a negative result and blocks
				// viewing. A non-numeric string throws and reaches main's error dialog.
				int result = Double.compare(Double.parseDouble(ViewerUtilities.getVersionNumber()),
						Double.parseDouble(Session.appInfo.RequiredVersion));

				if (result < 0) {

					String message = "A newer version of this program is required to view this content.";

					if (Session.internetConnected) {

						message = message + " Click \"OK\" to download the latest version.";
						ViewerUtilities.displayUpdateDialog(shell, message);
					} else {

						message = message + " Please connect to the internet.";
						ViewerUtilities.displayInfoDialog(shell, message);
					}

					// Returning ends construction without entering the event loop, and main then
					// exits.
					return;
				}
			}
		}

		// Check for terms of use
		if (!Session.hasAgreedTermsOfUse() && !action.toLowerCase().equals("download")) {

			// Download-only runs skip the terms of use dialog.
			new UserAgreementDialog(Session.manifest.SystemType_2, display);
		}

		// Check for a cached activation
		boolean isNewActivation = false;

		if (!Session.isActivated()) {

			// Recorded so that the Mac splash dialog appears later only for content activated in
			// an earlier run.
			isNewActivation = true;

			if (Session.internetConnected) {

				// Check oauth
				if (ViewerUtilities.isNullOrEmpty(token) && (Session.appInfo.ClientPreferences.OAuthIsEnabled != null)
						&& (Session.appInfo.ClientPreferences.OAuthIsEnabled.equalsIgnoreCase("true"))) {

					// The OAuth dialog runs only when no token came from the command line and the
					// client preference is "true" in any case.
					OAuthDialog oauth = new OAuthDialog(display);
					token = oauth.getToken();
				}

				boolean isActivated = false;

				if (!ViewerUtilities.isNullOrEmpty(token)) {

					// Activation is tried first with the token and no dialog. The platform is
					// "mac" on macOS and "pc" everywhere else.
					ActivationRequest actRequest = new ActivationRequest();

					actRequest.ContentID = Session.manifest.ContentID;

					if (OsUtil.isMac()) {

						actRequest.Platform = "mac";
					} else {

						actRequest.Platform = "pc";
					}

					actRequest.Token = token;
					activationResponse = Session.proxy.activate(actRequest);

					if (activationResponse == null) {

						ViewerUtilities.displayErrorDialog(shell, "Error contacting activation server.", true);
					} else if (!ViewerUtilities.isNullOrEmpty(activationResponse.ErrorMessage)) {

						ViewerUtilities.displayErrorDialog(shell, activationResponse.ErrorMessage);
					} else {

						isActivated = true;
					}
				}

				// The activation dialog is the fallback when there was no token or when token
				// activation failed.
				if (!isActivated) {

					ActivationDialogShell actShell = new ActivationDialogShell(Session.manifest.ActivationType_2, Session.manifest.ContentID,
							display, Session.manifest.ServerUrl);
					activationResponse = actShell.returnResponse();

					if (activationResponse == null) {

						ViewerUtilities.displayErrorDialog(shell, "Error contacting activation server.", true);
					} else if (!ViewerUtilities.isNullOrEmpty(activationResponse.ErrorMessage)) {

						ViewerUtilities.displayErrorDialog(shell, activationResponse.ErrorMessage, true);
					}
				}

				// Set the session license and save it
				Session.license = activationResponse.License;
				// The license from whichever response was kept becomes current and is saved for
				// the next run.
				Session.saveLicense(activationResponse.License);
			} else {

				ViewerUtilities.displayErrorDialog(shell, "Internet connection required to activate this content.", true);
			}
		}

		// Check for changed content, and reload if necessary.
		// This also checks for an activation switch to an alternate content
		// source activation.
		if (Session.license.ContentID != null && !Session.license.ContentID.equals(Session.manifest.ContentID)) {

			// The license may name a different content ID than the manifest. In that case the
			// session is reloaded for the license's ID, the license is saved again and analytics
			// are reloaded for the new content.
			Session.load(pathParam, Session.license.ContentID);
			Session.saveLicense(Session.license);

			// Reload our analytics data
			ViewTracker.Load();
		}

		// Check if we've been called to download the package, and then exit out
		if (action.toLowerCase().equals("download")) {

			// A download-only run stops here, before syncing, starting the web server or opening
			// the viewer. The install prompt appears only when the package viewer is not
			// installed.
			if (!ViewerUtilities.isPackageViewerInstalled()) {

				new UpdateDialog(display, true).show("Package downloaded successfully.  To view this package offline, please install the package viewer.");
			}

			new InfoDialog(display, true).show("Package downloaded successfully.");
			return;
		}

		// Check if our manifest requires being online to view
		if (Session.manifest.NetworkConnectionRequired && !Session.internetConnected) {

			ViewerUtilities.displayErrorDialog(shell, "No internet connection detected.\nInternet is required to view this content.", true);
		}

		// Sync data with server
		if (Session.internetConnected) {

			// Sync runs only when online, and the offline views collected by ViewTracker are sent
			// along with it.
			this.syncRequest.ContentID = Session.manifest.ContentID;
			this.syncRequest.UserID = Session.license.UserID;

			// If the user data is connected to a specific computer, send along
			// the activation id
			if (Session.license.ActivationID != null && !Session.license.ActivationID.equals("")) {

				// ActivationID is sent only when it is non-null and non-empty.
				this.syncRequest.ActivationID = Session.license.ActivationID;
			}

			// Send along an offline view tracking info
			this.syncRequest.OfflineViews = ViewTracker.offlineViews.OfflineViewList;

			// Send the request
			syncResponse = Session.proxy.sync(syncRequest);

			if (syncResponse == null) {

				ViewerUtilities.displayErrorDialog(shell, "Error synching with server.", true);
			}

			if (syncResponse.hasErrorOccured()) {

				// If the user account is deleted, then clear the cached
				// license as well
				if (syncResponse.ErrorMessage.equals("This user account no longer exists.")) {

					// The cached license is deleted only for this exact server message; other
					// errors keep it.
					Session.deleteLicense();
				}

				// Notify of the error and exit
				ViewerUtilities.displayErrorDialog(shell, syncResponse.ErrorMessage, true);
			} else {

				// Update the manifest and license from the sync request
				Session.manifest = syncResponse.Manifest;
				// On success, the server's manifest and license replace the local ones.
				Session.license = syncResponse.License;

				// Clear any offline views after a successful post
				ViewTracker.offlineViews.OfflineViewList.clear();
				// The emptied list is written back so the same offline views are not sent again on
				// the next sync.
				XmlSerializer.serialize(ViewTracker.viewsFilePath, ViewTracker.offlineViews.OfflineViewList);

				// Save the updated license file
				Session.saveLicense(syncResponse.License);
			}
		}

		// Check for any expired/invalid content before opening a shell
		String hasPermissionResult = Session.hasPermission();

		// hasPermission returns null when viewing is allowed and an error message otherwise.
		if (hasPermissionResult != null) {

			// Session has expired, so tell the user and exit the program
			ViewerUtilities.displayErrorDialog(shell, hasPermissionResult, true);
		}

		// Display a splash dialog on the Mac when screen capture is disabled
		// and the content was already activated
		if (!isNewActivation && OsUtil.isMac() && !Session.manifest.EnableScreenCapture) {

			new SplashDialogShell(display);
		}

		// Startup the web server for resource serving
		this.webServer = new WebServer();
		// The resource server runs on its own thread. The home URL below is built from
		// WebServer.portNumber.
		this.webServerThread = new Thread(webServer);
		this.webServerThread.start();

		// Record the opening of the view
		ViewTracker.insertView();

		// Show a survey before viewing if the manifest asks for it
		if (Session.manifest.EnableSurvey && Session.manifest.SurveyBeforeView) {

			// Only run if the question list isn't empty and (the server always
			// shows survey or the user never completed one while logged in)
			if (Session.manifest.SurveyQuestions != null && Session.manifest.SurveyQuestions.size() > 0) {

				// With SurveyOneTime set, the survey is skipped once the sync reports a completed
				// survey. When offline, syncResponse keeps its initial object.
				if (!Session.manifest.SurveyOneTime || !this.syncResponse.UserCompletedSurvey) {

					SurveyDialogShell surveyShell = new SurveyDialogShell(display, Session.manifest.SurveyRequired);
					this.SurveyAnswers = surveyShell.returnResponse();
				}
			}

			// SurveyAnswers starts as an empty list, so answers are recorded even when no dialog
			// was shown. A null return from the dialog skips recording.
			if (this.SurveyAnswers != null) {

				ViewTracker.addSurveyAnswers(this.SurveyAnswers);
			}
		}

		// Set up our shell layout and open
		initializeShellLayout();
		shell.open();
		// The shell is raised, activated and focused so it appears in front of any dialogs shown
		// during startup.
		shell.moveAbove(null);
		shell.forceActive();
		shell.setFocus();

		// Default display url
		String startUpPath = "";

		// If we have a publish file, locate the startup
		if (Session.publish != null) {

			// Get the startup location off of the expected published
			PublishedNode startUpFile = Session.publish.getStartupNode();
			// Without a publish file the path stays empty, and the home page is the server root
			// "/".
			startUpPath = startUpFile.getRelativeUrl();
		}

		if (Session.manifest.DistributionType_2.equals("Url")) {

			if (Session.manifest.ExternalUrl != null) {

				// For Url distributions the home is the manifest's external URL, or empty when
				// none is set.
				this.homeUrl = Session.manifest.ExternalUrl;
			}
		} else {

			// Properly encode the uri
			URI uri = null;

			try {

				// The multi-part URI constructor percent-encodes the path, and toASCIIString
				// escapes non-ASCII characters. For example, "docs/My File.html" becomes the
				// localhost path "/docs/My%20File.html".
				uri = new URI("http", null, "localhost", WebServer.portNumber, "/" + startUpPath, null, null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			if (uri != null) {

				this.homeUrl = uri.toASCIIString();
			}
		}

		// If we're looking for a PDF file, then check printing below
		if (this.homeUrl.endsWith(".pdf.html")) {

			// Converted PDF pages get a fragment carrying the printing flag, for example
			// "x.pdf.html#toolbar=0?enableprinting=false".
			this.homeUrl = this.homeUrl + "#toolbar=0?enableprinting=" + Session.manifest.EnablePrinting;
		}

		// Set the default home url
		displayContent(this.homeUrl);

		// Set up the SWT event loop
		while (!shell.isDisposed()) {

			// This loop dispatches pending events and sleeps when idle, until the shell is
			// disposed.
			if (!display.readAndDispatch()) {

				display.sleep();
			}
		}
	}

	/**
	 * Initialize the layout of this app's main shell. This function lays out
	 * all of the controls of the main form and assigns any handlers for
	 * controls that are abstracted out of the main initialize composite.
	 */
	private void initializeShellLayout() {

		// Set the title
		shell.setText(Session.manifest.ContentTitle + " - " + Session.manifest.ViewerName);

		// Set the shell icon via the utilities function
		ViewerUtilities.setShellImage(shell);

		// Setup the shells initial size from our parsed data and set the layout
		shell.setSize(Session.manifest.getWindowWidth(), Session.manifest.getWindowHeight());

		// Check our minimum size
		shell.setMinimumSize(500, 500);

		// Layout management
		GridLayout shellLayout = new GridLayout(2, false);
		// The layout has two columns: the optional file tree on the left and the tab composite on
		// the right. The nav bar and the Mac status label span both.
		shellLayout.horizontalSpacing = 4;
		shell.setLayout(shellLayout);

		// main menu
		Menu mb = new Menu(shell, SWT.BAR);

		// file menu
		final Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);

		// file - attribute
		MenuItem fileItem = new MenuItem(mb, SWT.CASCADE);
		// Items are appended in creation order. When present, Open, Print, Navigation, Document
		// and Exit appear in the File menu in that order.
		fileItem.setText("File");
		fileItem.setMenu(fileMenu);

		if (Session.manifest.DistributionType_2.equals("Package")) {

			// File Open - attribute
			MenuItem openFileItem = new MenuItem(fileMenu, SWT.PUSH);

			if (OsUtil.isMac()) {

				// Add a mac os accelerator command
				openFileItem.setText("&Open Package File");
				openFileItem.setAccelerator(SWT.COMMAND + 'O');
			} else {

				// Add a default accelerator
				openFileItem.setText("&Open Package File" + "\tCtrl+O");
				openFileItem.setAccelerator(SWT.CTRL + 'O');
			}

			openFileItem.addListener(SWT.Selection, openFileListener);
		}

		// File Print - attribute
		if (Session.manifest.EnablePrinting) {

			MenuItem printItem = new MenuItem(fileMenu, SWT.PUSH);

			if (OsUtil.isMac()) {

				// Add a mac os accelerator command
				printItem.setText("&Print");
				printItem.setAccelerator(SWT.COMMAND + 'P');
			} else {

				// Add a default accelerator
				printItem.setText("&Print" + "\tCtrl+P");
				printItem.setAccelerator(SWT.CTRL + 'P');
			}

			printItem.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event e) {

					try {

						if (JavaViewerMain.this.getCurrentUrl().contains(".pdf")) {

							ViewerUtilities.displayInfoDialog(shell, "To print this pdf, please click the printer icon in the toolbar.");
						} else {

							JavaViewerMain.this.webBrowser.execute("window.print();");
						}
					} catch (Exception ex) {

						ViewerUtilities.getStackTraceAsString(ex);
						ViewerUtilities.displayErrorDialog(shell, "Error spooling to printer");
					}
				}
			});
		}

		// help menu
		final Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);

		// help - attribute
		MenuItem helpItem = new MenuItem(mb, SWT.CASCADE);
		helpItem.setText("Help");
		helpItem.setMenu(helpMenu);

		if (!Session.manifest.EnablePrinting) {

			// When printing is disabled, Ctrl+P is bound to the Help cascade item instead of a
			// print item.
			helpItem.setAccelerator(SWT.CTRL + 'P');
		}

		// help About - attribute
		MenuItem aboutItem = new MenuItem(helpMenu, SWT.PUSH);

		if (OsUtil.isMac()) {

			// Add a mac os accelerator command
			aboutItem.setText("&About");
			aboutItem.setAccelerator(SWT.COMMAND + 'A');
		} else {

			// Add a default accelerator
			aboutItem.setText("&About" + "\tCtrl+A");
			aboutItem.setAccelerator(SWT.CTRL + 'A');
		}

		// Add a listener for the about item selection
		aboutItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {

				// startShellX and startShellY hold the centred position computed below, so the
				// dialog opens relative to where the main window started.
				new AboutViewerDialog(startShellX, startShellY, display, Session.manifest.SystemType_2);
			}
		});

		// help - get user information
		MenuItem userInfoItem = new MenuItem(helpMenu, SWT.PUSH);

		if (OsUtil.isMac()) {

			// Add a mac os accelerator command
			userInfoItem.setText("&User Information");
			userInfoItem.setAccelerator(SWT.COMMAND + 'U');
		} else {

			// Add a default accelerator
			userInfoItem.setText("&User Information" + "\tCtrl+U");
			userInfoItem.setAccelerator(SWT.CTRL + 'U');
		}

		// Add a listener for the user information item selection
		userInfoItem.addListener(SWT.Selection, new Listener() {

			// Thread.run() is called directly, so the dialog runs on the UI thread and no new
			// thread is started.
			public void handleEvent(Event e) {

				(new Thread(new UserInfoDialog(startShellX, startShellY, display))).run();
			}
		});

		// Create a browser toolbar if our shell distribution type is a url
		final Composite navComposite = new Composite(shell, SWT.NONE);
		// The nav bar spans both columns and is excluded from layout unless the distribution type
		// is "Url".
		GridData navData = new GridData(GridData.FILL_HORIZONTAL);
		navData.horizontalSpan = 2;
		navData.exclude = !Session.manifest.DistributionType_2.equals("Url");
		navComposite.setLayoutData(navData);
		GridLayout navLayout = new GridLayout(4, false);
		navLayout.marginWidth = 0;
		navLayout.marginHeight = 0;
		navComposite.setLayout(navLayout);
		this.navComposite = navComposite;

		// Back button
		this.back = new Button(this.navComposite, SWT.FLAT | SWT.NO_FOCUS);
		this.back.setSize(24, 24);
		this.back.setImage(new Image(display, getClass().getResourceAsStream("/images/back.png")));
		this.back.addListener(SWT.Selection, navListener);

		// Forward button
		this.forward = new Button(this.navComposite, SWT.FLAT | SWT.NO_FOCUS);
		this.forward.setSize(24, 24);
		this.forward.setImage(new Image(display, getClass().getResourceAsStream("/images/forward.png")));
		this.forward.addListener(SWT.Selection, navListener);

		// Refresh button
		this.refresh = new Button(this.navComposite, SWT.FLAT | SWT.NO_FOCUS);
		this.refresh.setSize(24, 24);
		this.refresh.setImage(new Image(display, getClass().getResourceAsStream("/images/refresh.png")));
		this.refresh.addListener(SWT.Selection, navListener);

		// Home button
		this.home = new Button(this.navComposite, SWT.FLAT | SWT.NO_FOCUS);
		this.home.setSize(24, 24);
		this.home.setImage(new Image(display, getClass().getResourceAsStream("/images/home.png")));
		this.home.addListener(SWT.Selection, navListener);

		// Navigation menu option
		MenuItem navbarItem = new MenuItem(fileMenu, SWT.PUSH);

		if (OsUtil.isMac()) {

			// Add a mac os accelerator command
			navbarItem.setText("Hide/Restore &Navigation Menu");
			navbarItem.setAccelerator(SWT.COMMAND + 'N');
		} else {

			// Add a default accelerator
			navbarItem.setText("Hide/Restore &Navigation Menu" + "\tCtrl+N");
			navbarItem.setAccelerator(SWT.CTRL + 'N');
		}

		navbarItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {

				GridData data = (GridData) navComposite.getLayoutData();
				// Exclude is toggled together with visibility, so the bar's row is removed
				// entirely rather than left as an empty gap.
				data.exclude = !data.exclude;
				navComposite.setVisible(!data.exclude);
				navComposite.getParent().layout();

				// Get the width of the client region for resizing the tree to
				if (fileTree != null && fileTree.isVisible()) {

					// The file tree and tab folder are sized by hand, so they must be resized
					// after every layout change.
					Rectangle fileTreeCompositeBounds = fileTreecomp.getClientArea();
					fileTree.setSize(fileTreeCompositeBounds.width, fileTreeCompositeBounds.height);
					fileTreecomp.layout();
				}

				// Resize the tab folder composite so that things fit nicely
				Rectangle webCompositeBounds = tabComposite.getClientArea();
				tabFolder.setSize(webCompositeBounds.width, webCompositeBounds.height);
				tabComposite.layout();
			}
		});

		// Set the main menu bar
		if (Session.appInfo.ClientPreferences.DisplayFileMenuInPCViewer == null
				|| Session.appInfo.ClientPreferences.DisplayFileMenuInPCViewer.equalsIgnoreCase("true")) {

			// The menu bar is attached when the preference is absent or "true" in any case.
			shell.setMenuBar(mb);
		}

		// Grow the shell by its trim size
		final int heightAdjustment = shell.getSize().y - shell.getClientArea().height;
		// Trim is measured after the first setSize and added once, so the client area grows to
		// about the manifest size. For example, 1024x768 with 16 px horizontal and 39 px vertical
		// trim becomes 1040x807 outside.
		final int widthAdjustment = shell.getSize().x - shell.getClientArea().width;
		shell.setSize(shell.getSize().x + widthAdjustment, shell.getSize().y + heightAdjustment);

		// Center the main viewer window
		Rectangle monitorRect = display.getPrimaryMonitor().getClientArea();
		// Centring uses the client area size, offset by the primary monitor's origin.
		startShellX = monitorRect.x + ((monitorRect.width - shell.getClientArea().width) / 2);
		startShellY = monitorRect.y + ((monitorRect.height - shell.getClientArea().height) / 2);
		shell.setLocation(startShellX, startShellY);

		// Set up the file tree if we have multi-document viewing enabled
		if (Session.manifest.EnableMultiDocumentViewing) {

			// Display file composite toggle option
			MenuItem fileDisplayItem = new MenuItem(fileMenu, SWT.PUSH);

			if (OsUtil.isMac()) {

				// Add a mac os accelerator command
				fileDisplayItem.setText("Hide/Restore &Document Menu");
				fileDisplayItem.setAccelerator(SWT.COMMAND + 'D');
			} else {

				// Add a default accelerator
				fileDisplayItem.setText("Hide/Restore &Document Menu" + "\tCtrl+D");
				fileDisplayItem.setAccelerator(SWT.CTRL + 'D');
			}

			fileDisplayItem.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event e) {

					// fileTree is created further down in this same block, so it is non-null
					// whenever this item exists; only its visibility varies.
					if (fileTree == null || !fileTree.isVisible()) {

						if (Session.manifest.EnableMultiDocumentViewing) {

							// Spacing is 4 with the tree shown and 0 with it hidden, so the tab
							// composite meets the left edge.
							GridLayout layout = (GridLayout) shell.getLayout();
							layout.horizontalSpacing = 4;
							shell.setLayout(layout);

							GridData data = (GridData) fileTreecomp.getLayoutData();
							data.exclude = false;
							fileTreecomp.setVisible(true);
							fileTreecomp.getParent().layout();

							// Get the width of the client region for resizing
							// the tree to
							Rectangle fileTreeCompositeBounds = fileTreecomp.getClientArea();
							fileTree.setSize(fileTreeCompositeBounds.width, fileTreeCompositeBounds.height);
							fileTreecomp.layout();
						}
					} else {

						if (Session.manifest.EnableMultiDocumentViewing) {

							GridLayout layout = (GridLayout) shell.getLayout();
							layout.horizontalSpacing = 0;
							shell.setLayout(layout);

							GridData data = (GridData) fileTreecomp.getLayoutData();
							data.exclude = true;
							fileTreecomp.setVisible(false);
							fileTreecomp.getParent().layout();
						}
					}

					// Resize the tab folder composite so that things fit nicely
					Rectangle webCompositeBounds = tabComposite.getClientArea();
					tabFolder.setSize(webCompositeBounds.width, webCompositeBounds.height);
					tabComposite.layout();
				}
			});

			// Create a new composite to work with the file tree layout in the
			// shell
			this.fileTreecomp = new Composite(shell, SWT.BORDER | SWT.FILL);
			// The tree fills its bordered composite, and the composite's width hint fixes the
			// column at fileTreeWidth pixels.
			this.fileTree = new Tree(this.fileTreecomp, SWT.H_SCROLL | SWT.V_SCROLL);
			this.fileTree.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Layout management for the file tree
			GridData fileTreeData = new GridData(GridData.FILL_VERTICAL);
			fileTreeData.verticalAlignment = SWT.FILL;
			fileTreeData.grabExcessVerticalSpace = true;
			fileTreeData.widthHint = fileTreeWidth;
			fileTreecomp.setLayoutData(fileTreeData);

			this.fileTreecomp.layout();

			// Expand/load the file tree
			this.fileTree.addListener(SWT.Expand, new Listener() {

				public void handleEvent(Event e) {

					final TreeItem item = (TreeItem) e.item;

					if (item == null) {

						return;
					}

					if (item.getItemCount() == 1) {

						TreeItem firstItem = item.getItem(0);

						if (firstItem != null) {

							return;
						}

						File root = (File) item.getData();
						File[] files = root.listFiles();

						if (files == null) {

							return;
						}

						for (int i = 0; i < files.length; i++) {

							File file = files[i];
							TreeItem treeItem = new TreeItem(item, 0);
							treeItem.setText(file.getName());
							treeItem.setData(file);
							new TreeItem(treeItem, 0);
						}
					}
				}
			});

			// Mouse file tree click
			this.fileTree.addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event e) {

					Point point = new Point(e.x, e.y);
					// getItem returns null when the click falls outside any item.
					TreeItem item = fileTree.getItem(point);

					// Only leaf items display content
					if (item != null && item.getItemCount() == 0) {

						// Items with children only expand; clicking one shows no content.
						displayContent(item);
					}
				}
			});

			// Key file tree click
			this.fileTree.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent e) {

					// Check the item we're on after moving up or down
					TreeItem item = null;

					// Check for up/down keys
					if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {

						// Only the arrow keys display content, using the first selected item after
						// the move.
						item = fileTree.getSelection()[0];
					}

					// Only leaf items display content
					if (item != null && item.getItemCount() == 0) {

						displayContent(item);
					}
				}

				public void keyPressed(KeyEvent e) {
				}
			});

			// Build our file tree
			if (Session.publish != null) {

				// The tree is built only when a publish file was loaded.
				this.buildFileTree();
			}
		}
		// End check for multi document view

		// File Exit MenuItem
		MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);

		if (OsUtil.isMac()) {

			// Add a mac os accelerator command
			exitItem.setText("E&xit");
			exitItem.setAccelerator(SWT.COMMAND + 'X');
		} else {

			// Add a default accelerator
			exitItem.setText("E&xit" + "\tCtrl+X");
			exitItem.setAccelerator(SWT.CTRL + 'X');
		}

		exitItem.addListener(SWT.Selection, exitListener);

		// Setup the tab folder
		this.tabComposite = new Composite(shell, SWT.BORDER);

		// Set the composite size using grid data
		this.tabComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Setup the tab folder composite and layout
		this.tabFolder = new CTabFolder(this.tabComposite, SWT.NONE);

		// Apply layout management
		this.tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.tabFolder.setBorderVisible(false);

		// Hide the tab bar while only one tab is open
		this.tabFolder.setTabHeight(0);

		// Check the tab folder settngs
		if (Session.manifest.EnableMultiDocumentViewing) {

			// This is the initial tab folder size before any resize event. It leaves room for the
			// file tree column when that is enabled.
			this.tabFolder.setSize(shell.getClientArea().width - this.fileTreeWidth, shell.getClientArea().height);
		} else {

			this.tabFolder.setSize(shell.getClientArea().width, shell.getClientArea().height);
		}

		// A tab height of 0 hides the tab strip while a single tab is open; opening a second tab
		// sets it to 18.
		this.tabFolder.addCTabFolder2Listener(new CTabFolder2Listener() {
			public void close(CTabFolderEvent event) {

				// Before an item is deleted, check how many there are
				// and cancel out if necessary
				if (tabFolder.getItemCount() == 1) {

					// The last remaining tab cannot be closed.
					event.doit = false;
				} else {

					// The tab's composite is disposed here. The item itself is removed by the
					// folder because doit is true.
					Control control = ((CTabItem) event.item).getControl();
					control.dispose();

					event.doit = true;

					// Hide the tab bar when only one tab will remain
					if (tabFolder.getItemCount() == 2) {

						// The count still includes the closing tab, so 2 means one tab will remain
						// and the strip is hidden again.
						tabFolder.setTabHeight(0);
						tabFolder.layout();
					}
				}
			}

			// Default function calls
			public void maximize(CTabFolderEvent event) {
			}

			public void minimize(CTabFolderEvent event) {
			}

			public void restore(CTabFolderEvent event) {
			}

			public void showList(CTabFolderEvent event) {
			}
		});

		// Create the new tab item
		tabItem = new CTabItem(tabFolder, SWT.CLOSE);

		// Assign it text
		tabItem.setText("Window " + nextTabNumber);
		// nextTabNumber numbers the next tab; see the tab limit in the open-window listener.
		nextTabNumber++;

		// Create the second level composite to hold the browser object
		this.itemComposite = new Composite(this.tabFolder, SWT.NONE);
		GridLayout itemLayout = new GridLayout(1, false);
		itemLayout.marginWidth = 0;
		itemLayout.marginHeight = 0;
		this.itemComposite.setLayout(itemLayout);
		this.itemComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Only check for windows safari if the specified variable is enabled,
		// and this isn't a mac
		if (!OsUtil.isMac() && Session.manifest.UseSafariOnPC) {

			// Validate that we have safari installed
			if (ViewerUtilities.isSafariInstalled()) {

				// Check for java 7 update 5 or later
				if (!OsUtil.isPostJava7Update5()) {

					// Build the webBrowser object using WebKit
					webBrowser = new Browser(itemComposite, SWT.WEBKIT);
				} else {

					// After Java 7 update 5 no WebKit browser is created, and an error is shown
					// instead.
					String errorMsg = "HTML5 content is not supported with your version of Java.  Please install Java 1.7 update 5 or earlier.";
					ViewerUtilities.displayErrorDialog(shell, errorMsg, true);
				}
			} else {

				ViewerUtilities.displayErrorDialog(shell, "You must have Safari installed to view this content.", true);
			}
		} else {

			// The default platform browser is used on the Mac, or when Safari on PC is off.
			webBrowser = new Browser(itemComposite, SWT.NONE);
		}

		// Set the current browser's layout data
		webBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Force the frame to focus
		webBrowser.forceFocus();

		// Open any new browser windows as tabs
		this.addOpenBrowserListener(webBrowser);

		// Add the control and browser object to our tab item
		tabItem.setControl(itemComposite);

		// Set the currently selected tab
		tabFolder.setSelection(tabItem);
		this.tabFolder.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Switching tabs repoints tabItem, itemComposite and webBrowser at the selected
				// tab. The nav, print and focus handlers act on these fields.
				tabItem = (CTabItem) e.item;
				itemComposite = (Composite) tabItem.getControl();
				// The browser is the composite's first child; an embedded PDF view, if any, is the
				// second.
				webBrowser = (Browser) itemComposite.getChildren()[0];

				// Update the pdf controller object
				if (itemComposite.getData() != null) {

					// A tab that has shown a PDF stores its controller as the composite's data.
					// Selecting a tab without one leaves pdfController unchanged.
					pdfController = (SwingController) itemComposite.getData();
				}

				updateNav();
			}
		});

		// Remove the browser opening text
		webBrowser.setText("");

		// Set the special menu for the browser composite to get rid of the
		// right-click save as, view source, etc options
		Menu wBMenu = new Menu(this.tabComposite);
		// An empty menu replaces the browser's context menu, removing entries such as save-as and
		// view-source.
		webBrowser.setMenu(wBMenu);

		// Add a listener to provide authentication to the server
		webBrowser.addAuthenticationListener(new AuthenticationListener() {

			public void authenticate(AuthenticationEvent event) {

				try {

					// Requests to localhost get the web server's generated credentials after a 100
					// ms pause. Other hosts get the manifest's external credentials, but only for
					// Url distributions where both values are non-null; any other request gets
					// none.
					// The GTK browser reports no location until its first page, the home page, has loaded.
					URL url = new URL(event.location.equals("") ? homeUrl : event.location);

					// Check if we're considering a local request to our proxy
					if (url.getHost().equals("localhost")) {

						// Wait briefly before supplying the credentials
						try {

							Thread.sleep(100);
						} catch (Exception e) {
						}

						event.user = webServer.returnGeneratedUsername();
						event.password = webServer.returnGeneratedPassword();
					} else if (Session.manifest.DistributionType_2.equals("Url") && (Session.manifest.ExternalUrlUsername != null)
							&& (Session.manifest.ExternalUrlPassword != null)) {

						// Using a web url, and we have a local auth setting
						// set, so return that
						event.user = Session.manifest.ExternalUrlUsername;
						event.password = Session.manifest.ExternalUrlPassword;
					}

				} catch (MalformedURLException e) {

					// The location didn't parse to a valid URL
					ViewerUtilities.getStackTraceAsString(e);
				}
			}

		});

		// Check for flash installation
		if (Session.appInfo.ClientPreferences.RequireFlashOnPCMac != null
				&& Session.appInfo.ClientPreferences.RequireFlashOnPCMac.equalsIgnoreCase("true")) {

			// Flash is probed only when the preference requires it; otherwise isFlashInstalled
			// stays false.
			isFlashInstalled = ViewerUtilities.isFlashInstalled();
		}

		// If we're on a mac, then create a statusLabel
		if (OsUtil.isMac()) {

			statusLabel = new Label(shell, SWT.BORDER | SWT.WRAP);
			// The status label spans both columns at the bottom. It exists only on the Mac, and
			// its uses elsewhere are guarded by isMac.
			statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 2));
			statusLabel.setText("Ready");
			ViewerUtilities.setLabelFont(statusLabel, 10, display);
		}

		// Setup a listener to do layout of the file folder list
		shell.addListener(SWT.Resize, new Listener() {

			public void handleEvent(Event e) {

				// Get the width of the client region
				if (fileTree == null || !fileTree.isVisible()) {

					// Spacing is zero when no tree is shown, so the tab composite fills the width.
					GridLayout layout = (GridLayout) shell.getLayout();
					layout.horizontalSpacing = 0;
					shell.setLayout(layout);
				}

				// Layout the shell
				shell.layout();

				// Get the width of the client region
				if (fileTree != null && fileTree.isVisible()) {

					Rectangle fileTreeCompositeBounds = fileTreecomp.getClientArea();
					fileTree.setSize(fileTreeCompositeBounds.width, fileTreeCompositeBounds.height);
					fileTreecomp.layout();
				}

				// Resize the tab folder composite so that things fit nicely
				Rectangle webCompositeBounds = tabComposite.getClientArea();
				tabFolder.setSize(webCompositeBounds.width, webCompositeBounds.height);
				tabComposite.layout();
			}
		});

		// Startup all of the global timers and handlers now

		// Run a timer to handle clipboard data
		ClipboardHandler clipboardHandler = new ClipboardHandler(this.toolKit.getSystemClipboard());
		// Timers start immediately and tick every 250 ms (clipboard), 1000 ms (processes), 1000 or
		// 2500 ms (temp files) and 2500 ms (history). Their tasks run on Timer threads, not the
		// SWT UI thread.
		this.clipboardTimer.scheduleAtFixedRate(clipboardHandler, 0, 250);

		// Run a timer to handle process data
		ProcessHandler procHandler = new ProcessHandler();
		this.processTimer.scheduleAtFixedRate(procHandler, 0, 1000);

		// Run a timer for the periodic checking and clearing of any temp files
		this.tempFilesHandler = new TempFilesHandler();

		// Based on OS/Distribution type, set the temp files interval
		if (!OsUtil.isMac() && Session.manifest.DistributionType_2.equals("Url")) {

			// Url distributions outside the Mac check temp files every 2500 ms; everything else
			// checks every 1000 ms.
			this.tempFilesTimer.scheduleAtFixedRate(this.tempFilesHandler, 0, 2500);
		} else {

			this.tempFilesTimer.scheduleAtFixedRate(this.tempFilesHandler, 0, 1000);
		}

		// If we aren't on a mac and it's a web URL, check the history for new
		// temp files
		if (!OsUtil.isMac() && Session.manifest.DistributionType_2.equals("Url")) {

			HistoryHandler historyHandler = new HistoryHandler();
			// History scanning is scheduled only for Url distributions outside the Mac; otherwise
			// historyTimer stays empty.
			this.historyTimer.scheduleAtFixedRate(historyHandler, 0, 2500);
		}

		// Display filters see key, mouse and focus events before any widget handles them, so one
		// listener covers the whole application.
		if (!Session.manifest.EnableScreenCapture && OsUtil.isMac()) {

			// Watch key, mouse and focus events to block screen capture key
			// sequences
			shell.getDisplay().addFilter(SWT.KeyDown, shellBehaviorListener);
			shell.getDisplay().addFilter(SWT.MouseDown, shellBehaviorListener);
			shell.getDisplay().addFilter(SWT.FocusIn, shellBehaviorListener);
			shell.getDisplay().addFilter(SWT.FocusOut, shellBehaviorListener);

			if (OsUtil.isJavaWebStart()) {
				
				// Under Web Start, focus is polled every 250 ms, and when no control has focus a
				// synthetic FocusOut is fed to the listener. The runnable re-schedules itself, so
				// polling continues for the life of the display.
				display.timerExec(250, new Runnable() {

					public void run() {
						
						if ((display.getFocusControl() == null)) {
							
							Event event = new Event();
							event.type = SWT.FocusOut;
							shellBehaviorListener.handleEvent(event);
						} else {
							
							isFocused = true;
						}

						display.timerExec(250, this);
					}
				});
			}

			// Check for a key press with java awt
			toolKit.addAWTEventListener(new AWTEventListener() {

				public void eventDispatched(AWTEvent e) {

					// The mask below limits this listener to key events, so the cast holds. It
					// catches keystrokes delivered to AWT components such as the embedded PDF
					// view.
					java.awt.event.KeyEvent key = (java.awt.event.KeyEvent) e;

					if (key.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {

						if ((key.isShiftDown() && key.isMetaDown())) {

							// AWT events arrive on the AWT event thread, while SWT widgets must be
							// touched on the SWT UI thread, so the work is posted with asyncExec.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {

									// Stop the current view
									disableViewer();

									ViewerUtilities
											.displayErrorDialog(shell,
													"Viewing of this content has been terminated due to illegal print screen key sequence.",
													true);
								}
							});
						} else {

							// Any other key press restores the viewer. enableViewer does nothing
							// unless the content is hidden and a viewer shell is active.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {

									enableViewer();
								}
							});
						}
					}
				}
			}, AWTEvent.KEY_EVENT_MASK);
		} else {

			// Just handle window focus
			shell.getDisplay().addFilter(SWT.FocusIn, new Listener() {

				// Without capture blocking, only the isFocused flag is maintained.
				public void handleEvent(Event e) {

					// The viewer has focus
					isFocused = true;
				}
			});

			shell.getDisplay().addFilter(SWT.FocusOut, new Listener() {

				public void handleEvent(Event e) {

					// The viewer doesn't have focus
					isFocused = false;
				}
			});
		}
	}

	/**
	 * Crawl the publish structure and build the potentially multi-attached file
	 * tree rendered in the viewer
	 */
	private void buildFileTree() {

		// Recursion starts at the publish root with no parent item, so top-level nodes become root
		// items of the tree.
		this.buildFileTree(Session.publish.PublishedNodes, null);
	}

	/**
	 * Crawl the publish structure and build the potentially multi-attached file
	 * tree rendered in the viewer
	 * 
	 * @param currentCollection
	 *            The current list of nodes to be iterated through
	 * @param parentItem
	 *            The parent item to add the parsed branch to
	 */
	private void buildFileTree(PublishedNodeCollection currentCollection, TreeItem parentItem) {

		// Default tree item object
		TreeItem currentItem = null;

		// Iterate through all of the items in the collection
		for (int x = 0; x < currentCollection.size(); x++) {

			PublishedNode currentNode = currentCollection.get(x);

			// Check for user adding and that we aren't hidden
			if (currentNode.IsUserAdded && !currentNode.Hidden) {

				// Only user-added, non-hidden nodes appear. Of those, only folders, nodes with an
				// underlying name, and names ending in .html, .htm, .pdf, .txt or .jpeg (any case)
				// are shown.
				String underlyingName = currentNode.UnderlyingName;
				String displayName = currentNode.Name;
				boolean isDir = currentNode.IsDirectory;

				// Only directories, files with an underlying name and
				// html/pdf/text/jpeg files are shown
				if (isDir || (!underlyingName.equals("")) || displayName.toLowerCase().endsWith(".html")
						|| displayName.toLowerCase().endsWith(".htm") || displayName.toLowerCase().endsWith(".pdf")
						|| displayName.toLowerCase().endsWith(".txt") || displayName.toLowerCase().endsWith(".jpeg")) {

					// If we have no parent item, just use this new item as the
					// root
					if (parentItem == null) {

						currentItem = new TreeItem(this.fileTree, SWT.NONE);
					} else {

						currentItem = new TreeItem(parentItem, SWT.NONE);
					}

					// Check for file extension hiding
					if (!isDir && Session.manifest.HideFileExtensions && displayName.indexOf(".") > -1) {

						// Folders keep their full names. For files, the text after the last dot is
						// dropped, so "report.v2.pdf" shows as "report.v2".
						currentItem.setText(displayName.substring(0, displayName.lastIndexOf(".")));
					} else {

						currentItem.setText(displayName);
					}

					// Set the data on the tree item to the published node data
					// type
					currentItem.setData(currentNode);

					// Check to see if the current node is a folder, if it is
					// then another iteration is necessary
					if (isDir) {

						if (OsUtil.isMac()) {

							currentItem.setImage(new Image(display, getClass().getResourceAsStream("/images/macFolder.PNG")));
						} else {

							currentItem.setImage(new Image(display, getClass().getResourceAsStream("/images/folder.png")));
						}

						// Do an iteration using the new item and child
						// collection
						this.buildFileTree(currentNode.PublishedNodes, currentItem);

						// A folder left with no visible children after recursion is removed, so
						// empty branches disappear.
						if (currentItem.getItemCount() == 0) {

							currentItem.dispose();
						}

					} else {

						// Check to see if the current node is our startup file,
						// if it is we need to set the selection here so the
						// file
						// shows highlighted in the viewer by default
						if (currentNode.getFullPath().equals(Session.publish.StartupFile)) {

							// The startup file is pre-selected so the tree highlights what the
							// home page shows.
							this.fileTree.setSelection(currentItem);
						}

						if (OsUtil.isMac()) {

							ViewerUtilities.appendTreeImageResource(currentItem, displayName);
						} else {

							ViewerUtilities.appendTreeItemIcon(currentItem, displayName);
						}
					}
				}
			}
		}
	}

	/**
	 * @param webBrowser - The browser object to modify
	 */
	private void addOpenBrowserListener(final Browser webBrowser) {

		// Open any new browser windows as tabs
		webBrowser.addOpenWindowListener(new OpenWindowListener() {

			public void open(WindowEvent event) {

				// Each opened window becomes a new tab with its own composite and browser, built
				// like the first tab. The local tabItem shadows the field, while itemComposite is
				// repointed to the new tab's composite.
				try {

					// Create the new tab item
					CTabItem tabItem = new CTabItem(tabFolder, SWT.CLOSE);

					// Create the second level composite to hold the browser
					// object
					itemComposite = new Composite(tabFolder, SWT.NONE);
					GridLayout itemLayout = new GridLayout(1, false);
					itemLayout.marginWidth = 0;
					itemLayout.marginHeight = 0;
					itemComposite.setLayout(itemLayout);
					itemComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

					// Create the new browser and add formatting
					Browser newBrowser = null;

					// Only check for windows safari if the specified variable
					// is enabled,
					// and this isn't a mac
					if (!OsUtil.isMac() && Session.manifest.UseSafariOnPC) {

						newBrowser = new Browser(itemComposite, SWT.WEBKIT);
					} else {

						newBrowser = new Browser(itemComposite, SWT.NONE);
					}

					newBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));

					// Add a reentrant setup step for the new browser
					addOpenBrowserListener(newBrowser);

					// Apply the event settings
					tabItem.setControl(itemComposite);
					tabFolder.forceFocus();

					// Apply a name to the tab item and force it to the new tab
					tabItem.setText("Window " + nextTabNumber);
					// A height of 18 px shows the tab strip once a second tab exists.
					tabFolder.setTabHeight(18);
					tabFolder.layout();

					// Only advance the tab number while within the tab limit
					if (tabFolder.getItemCount() <= 6) {

						// Numbering stops advancing beyond six open tabs, so a tab created past
						// the limit reuses the last number.
						nextTabNumber++;
					}

					tabFolder.setSelection(tabItem);

					// Hand the new browser to the opening request
					newBrowser.setMenu(new Menu(newBrowser.getParent()));
					// Assigning event.browser tells SWT which browser should load the requested
					// window.
					event.browser = newBrowser;

					// Set the new global browser
					Session.parentApp.webBrowser = newBrowser;

					// Display the content of the new browser
					displayContent(newBrowser.getUrl());
				} catch (Exception e) {

					ViewerUtilities.getStackTraceAsString(e);
				}
			}
		});

		// Used to close tab windows if we go over the maximum amount of tabs
		webBrowser.addVisibilityWindowListener(new VisibilityWindowListener() {
			public void hide(WindowEvent event) {

				Browser browser = (Browser) event.widget;
				CTabFolder folder = (CTabFolder) browser.getParent().getParent();
				CTabItem currentItem = folder.getSelection();
				// A window is hidden by disposing the folder's selected tab. That is the tab just
				// opened, because open() selects it.
				currentItem.dispose();
			}

			public void show(WindowEvent event) {

				// The tab limit is six. A seventh window is closed immediately and a message is
				// shown.
				if (tabFolder.getItemCount() > 6) {

					// Close the new tab when over the tab limit
					this.hide(event);
					final MessageBox limitReached = new MessageBox(shell, SWT.NONE);
					limitReached.setMessage("You have reached the maximum amount of tabs (6) that can be open.");

					// syncExec called from the UI thread runs the runnable right away.
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {

							limitReached.open();
						}
					});
				}
			}
		});

		webBrowser.addProgressListener(new ProgressListener() {

			public void changed(ProgressEvent event) {
			}

			public void completed(ProgressEvent event) {

				if (Session.appInfo.ClientPreferences.EnableBrowserDragging == null
						|| !Session.appInfo.ClientPreferences.EnableBrowserDragging.equalsIgnoreCase("true")) {

					// Dragging is blocked after each page load unless the preference is "true".
					// The handler is set on the document, so every newly loaded page needs it
					// again.
					webBrowser.execute("document.ondragstart=function(){return false;};");
				}
			}
		});

		// Check the current navigation
		webBrowser.addLocationListener(new LocationListener() {
			public void changed(LocationEvent event) {

				// Update navigation when possible
				if (event.top) {

					// Only top-level navigation updates the buttons; frame loads are ignored.
					updateNav();
				}
			}

			public void changing(LocationEvent event) {

				// about:blank is let through untouched.
				if (event.location.equalsIgnoreCase("about:blank")) {
					return;
				}

				// Open PDF files in the pdf viewer
				if (event.location.endsWith(".pdf")) {

					// URLs ending exactly in ".pdf" are cancelled in the browser and shown in the
					// embedded PDF viewer. "a.pdf?x=1" does not match and loads in the browser.
					event.doit = false;
					// Display the latest content
					displayContent(event.location);
				} else if (OsUtil.isLocalProxyRunning()) {

					// While a local proxy is detected, every other navigation is cancelled.
					event.doit = false;
					ViewerUtilities.displayErrorDialog(shell, "Cannot complete request.  A local proxy has been detected.", false);
				}
			}
		});
	}

	/**
	 * Open file dialog listener
	 */
	private static Listener openFileListener = new Listener() {

		// Opening another package launches a separate viewer process; this instance keeps running.
		// Launch failures are silent.
		public void handleEvent(Event e) {

			// Retrieve jar through protection domain information
			File jarFile = null;

			try {

				jarFile = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			} catch (Exception exc) {

			}

			// When the code source is not an existing .jar file, the viewer is relaunched from its
			// JNLP through javaws.
			if (jarFile == null || !jarFile.exists() || !jarFile.getName().endsWith(".jar")) {

				// Not running from a jar, so launch the jnlp from the web
				// start codebase
				BasicService bs = null;

				try {

					bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
				} catch (Exception exc) {

				}

				if (bs != null) {

					// Use our codebase to reconstruct the jnlp path
					String jnlpPath = bs.getCodeBase().toString().substring(0, bs.getCodeBase().toString().length() - 1)
							+ ".jnlp";
					// The JNLP path is the codebase minus its last character plus ".jnlp", so a
					// codebase ending in "/viewer/" gives ".../viewer.jnlp". Spaces are escaped
					// because exec(String) splits the Mac command on whitespace.
					jnlpPath = jnlpPath.replace(" ", "%20");

					// Check if we're using a mac
					if (OsUtil.isMac()) {

						// Send an open command for the jnlp
						String command = "javaws -Xnosplash " + jnlpPath;

						try {

							Runtime.getRuntime().exec(command);
						} catch (Exception exc) {

						}
					} else {

						// Attempt to launch pointing to the jnlp code base
						File jwsProccess = null;

						try {

							// javaws.exe is looked up under java.home's bin folder; if it is
							// absent, nothing is launched.
							jwsProccess = new File(System.getProperty("java.home") + OsUtil.getPathSeparator() + "bin"
									+ OsUtil.getPathSeparator() + "javaws.exe");
						} catch (Exception ex) {
						}

						if (jwsProccess != null && jwsProccess.exists()) {

							String command = "\"" + jwsProccess.getAbsolutePath() + "\" -Xnosplash \"" + jnlpPath + "\"";

							try {

								Runtime.getRuntime().exec(command);
							} catch (Exception exc) {

							}
						}
					}
				}

				return;
			}

			// Check if we're on a mac
			if (OsUtil.isMac()) {

				// Walk up from the jar to the application bundle
				File applicationBundle = null;

				try {

					// The jar sits four directory levels inside the application bundle, and those
					// levels are walked up to reach it.
					applicationBundle = jarFile.getParentFile().getParentFile().getParentFile().getParentFile();
				} catch (Exception ex) {

				}

				if (applicationBundle != null && applicationBundle.exists()) {

					if (e != null && e.text != null) {

						// The array form keeps paths with spaces intact. -n starts a new instance,
						// and the opened document follows --args.
						String[] command = { "open", "-n", applicationBundle.getAbsolutePath(), "--args", e.text };

						try {

							Runtime.getRuntime().exec(command);
						} catch (Exception ex) {

						}
					} else {

						// Send an open command for the jar/"application"
						String[] command = { "open", "-n", applicationBundle.getAbsolutePath() };

						try {

							Runtime.getRuntime().exec(command);
						} catch (Exception ex) {

						}
					}
				}
			} else {

				// Attempt to launch pointing to the current jar instance
				File workerProccess = null;

				try {

					// javaw.exe under java.home's bin folder starts the jar; if it is absent,
					// nothing is launched.
					workerProccess = new File(System.getProperty("java.home") + OsUtil.getPathSeparator() + "bin" + OsUtil.getPathSeparator()
							+ "javaw.exe");
				} catch (Exception ex) {
				}

				if (workerProccess != null && workerProccess.exists()) {

					String command = "\"" + workerProccess.getAbsolutePath() + "\" -jar \"" + jarFile.getAbsolutePath() + "\"";
					ProcessBuilder processBuilder = new ProcessBuilder(command);
					// The new process runs with the jar's folder as its working directory, which
					// is where the no-argument check looks for an unpacked package.
					processBuilder.directory(jarFile.getParentFile());

					try {

						processBuilder.start();
					} catch (Exception exc) {

					}
				}
			}
		}
	};

	/**
	 * Close the viewer and shut down any open instances in an orderly fashion
	 */
	private Listener exitListener = new Listener() {

		public void handleEvent(final Event e) {

			// Shutdown is best effort: any exception is swallowed and System.exit(0) runs
			// regardless.
			try {

				// Check for necessary exit surveys
				if (Session.manifest != null) {

					// An exit survey runs only when surveys are enabled, are not shown before
					// viewing, and have questions. The one-time rule matches the startup survey.
					if (Session.manifest.EnableSurvey && !Session.manifest.SurveyBeforeView) {

						if (Session.manifest.SurveyQuestions != null && Session.manifest.SurveyQuestions.size() > 0) {

							// Only show a survey if the user never completed
							// one while logged in
							if (!Session.manifest.SurveyOneTime || !syncResponse.UserCompletedSurvey) {

								SurveyDialogShell surveyShell = new SurveyDialogShell(display, Session.manifest.SurveyRequired);
								SurveyAnswers = surveyShell.returnResponse();
							}
						}

						if (SurveyAnswers != null) {

							ViewTracker.addSurveyAnswers(SurveyAnswers);
						}
					}
				}

				// The current view's record is updated before shutting down.
				if (ViewTracker.currentView != null) {

					// Update the current view
					ViewTracker.updateView();
				}

				// Destroy our timers
				clipboardTimer.cancel();
				// Timers are cancelled first so their tasks stop before the shell and display go
				// away.
				processTimer.cancel();
				tempFilesTimer.cancel();
				historyTimer.cancel();

				if (shell != null && !shell.isDisposed()) {

					// Close the main shell and exit
					shell.dispose();
				}

				if (display != null && !display.isDisposed()) {

					// Close the display and exit
					display.dispose();
				}
			} catch (Exception ex) {

				// Ignore errors while exiting
			}

			// Exit the app completely
			System.exit(0);
		}
	};

	/**
	 * Navigation button listener
	 */
	private Listener navListener = new Listener() {

		public void handleEvent(Event event) {

			if (event.widget == JavaViewerMain.this.back) {

				JavaViewerMain.this.webBrowser.back();
			}

			if (event.widget == JavaViewerMain.this.forward) {

				JavaViewerMain.this.webBrowser.forward();
			}

			if (event.widget == JavaViewerMain.this.refresh) {

				// While a PDF is shown the browser is hidden, so refresh reloads the document from
				// its URL instead.
				if (!JavaViewerMain.this.webBrowser.isVisible() && JavaViewerMain.this.pdfController != null) {

					// Reload the current pdf from its url
					JavaViewerMain.this.displayContent(JavaViewerMain.this.getCurrentUrl());
				} else {

					JavaViewerMain.this.webBrowser.refresh();
				}
			}

			if (event.widget == JavaViewerMain.this.home) {

				JavaViewerMain.this.displayContent(JavaViewerMain.this.homeUrl);
			}
		}
	};

	/**
	 * Disable the viewer on command-shift and hide the content when the
	 * viewer loses focus
	 */
	private Listener shellBehaviorListener = new Listener() {

		public void handleEvent(Event event) {

			// This listener is installed only on the Mac with screen capture disabled, for
			// KeyDown, MouseDown, FocusIn and FocusOut.
			switch (event.type) {
				case SWT.KeyDown:
				case SWT.MouseDown:
					// Command+Shift on any key or click disables the viewer and shows a
					// terminating error; any other key or click re-enables it.
					if (ViewerUtilities.isCommandShiftDown(event)) {

						disableViewer();

						ViewerUtilities.displayErrorDialog(shell, "Viewing of this content has been terminated due to illegal print screen key sequence.", true);
					} else {
						
						enableViewer();
					}

					break;
				case SWT.FocusIn:
					isFocused = true;
					break;
				case SWT.FocusOut:
					isFocused = false;

					// Hide the content when no viewer shell is active
					if (display.getActiveShell() == null) {
						
						// Content is hidden only when focus leaves every viewer shell. Focus
						// moving between viewer dialogs keeps it visible.
						if (OsUtil.isMac()) {
							
							statusLabel.setText("Select the viewer, then press any key or click to restore content visibility.");
						}
						
						if (fileTree != null) {
							
							fileTree.setVisible(false);
						}
						
						// Content stays hidden until enableViewer runs on the next key or click.
						itemComposite.setVisible(false);
					}
					
					break;
			}
		}
	};

	/**
	 * @param argumentXmlPath Path to ordinal arguments xml
	 * @return Array of string objects (arguments from the ordinal arguments
	 *         file)
	 */
	private static String[] getOrdinalArguments(String argumentXmlPath) {

		// The text of each direct child of the root element becomes one argument, in document
		// order.
		ArrayList<String> arguments = new ArrayList<String>();
		Node child = null;
		String argument = "";
		Element parent = null;

		try {

			// Read in the document using DOM
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Don't resolve external entities or DTDs
			try {

				// External entities and external DTD loading are turned off before parsing. If the
				// parser rejects a feature, it throws and the remaining features are skipped.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ex) {

			}

			DocumentBuilder db = dbf.newDocumentBuilder();

			// Any parse failure leaves parent null and produces an empty argument array.
			Document doc = db.parse(argumentXmlPath);

			parent = doc.getDocumentElement();
		} catch (Exception ex) {

		}

		if (parent != null) {

			// Get all of our typed nodes
			NodeList children = parent.getChildNodes();

			// Iterate through all of the text elements
			for (int i = 0; i < children.getLength(); i++) {

				child = children.item(i);

				if (child != null) {

					argument = child.getTextContent();

					if (argument != null) {

						// Line breaks are removed and the value trimmed before the emptiness
						// check, so the white space between elements adds no argument.
						argument = argument.replace("\r", "").replace("\n", "").trim();
					}

					if (!ViewerUtilities.isNullOrEmpty(argument)) {

						arguments.add(argument.trim());
					}
				}
			}
		}

		return arguments.toArray(new String[arguments.size()]);
	}

	/**
	 * @param item The current file tree item to display
	 */
	private void displayContent(TreeItem item) {

		try {

			// Get the underlying file and display to the browser
			PublishedNode file = (PublishedNode) item.getData();
			// The tree item's data is the PublishedNode set in buildFileTree.
			String fileUrl = file.getRelativeUrl();

			// Run it through the URI encoder to support a wealth of special
			// characters,
			// then grab the underlying ASCII string and display
			URI uri = new URI("http", null, "localhost", WebServer.portNumber, "/" + fileUrl, null, null);
			// The URL is encoded the same way as the home URL, so names with spaces or non-ASCII
			// characters load from the local server.
			String fullUrl = uri.toASCIIString();

			if (fullUrl.endsWith(".pdf.html")) {

				fullUrl = fullUrl + "#toolbar=0?enableprinting=" + Session.manifest.EnablePrinting;
			}

			this.displayContent(fullUrl);
		} catch (Exception ex1) {

			ex1.printStackTrace();
		}
	}

	/**
	 * @param fullUrl
	 *            The content url to open and display
	 */
	private void displayContent(String fullUrl) {

		// Java2D's Direct3D pipeline is turned off before any AWT frame is embedded. The property
		// is set on every call.
		System.getProperties().put("sun.java2d.d3d", "false");

		if (fullUrl.endsWith(".pdf")) {

			// check composite children
			if (itemComposite.getChildren().length == 1) {

				// Hide the current browser
				GridData webData = (GridData) webBrowser.getLayoutData();
				// The browser is excluded and hidden rather than disposed, so returning to HTML
				// reuses it along with its history.
				webData.exclude = true;
				this.webBrowser.setVisible(false);

				// The PDF view is built once per tab, when the composite holds only the browser;
				// later PDFs in that tab reuse it. The EMBEDDED composite hosts the AWT frame that
				// holds the Swing viewer.
				Composite composite = new Composite(this.itemComposite, SWT.EMBEDDED);
				composite.setLayoutData(new GridData(GridData.FILL_BOTH));

				Frame frame = SWT_AWT.new_Frame(composite);

				Panel panel = new Panel();
				panel.setLayout(new java.awt.GridLayout(1, 1));
				frame.add(panel);

				// Create a pdf controller
				this.pdfController = new SwingController();
				SwingViewBuilder factory = new SwingViewBuilder(this.pdfController);

				// Create the view panel and add it
				panel.add(factory.buildViewerPanel());

				// Set the initial viewer properties - disable saving always and
				// printing if specified
				this.pdfController.setSaveAsFileButton(new JButton());

				// A JButton that is never added to a visible container is passed for save, and
				// also for print when printing is disabled.
				if (Session.manifest.EnablePrinting == false) {

					this.pdfController.setPrintButton(new JButton());
				}

				// Set the annotation callback
				this.pdfController.getDocumentViewController()
						.setAnnotationCallback(new MyAnnotationCallback(this.pdfController.getDocumentViewController()));

				// Disable ICEPdf image/stream caching
				System.getProperties().put("org.icepdf.core.imagecache.enabled", "false");
				System.getProperties().put("org.icepdf.core.streamcache.enabled", "false");
				System.getProperties().put("org.icepdf.core.scaleImages", "false");

				// Relayout the window
				itemComposite.layout();
			}

			// Open the file and assign to the local controller object
			EventQueue.invokeLater(new Runnable() {

				// Document loading runs on the AWT event thread, which owns the Swing viewer.
				public void run() {

					try {

						URL url = new URL(fullUrl);

						// Set the document auth
						URLConnection connection = url.openConnection();
						String auth = null;

						if (Session.manifest.DistributionType_2.equals("Url")) {

							if (!StringUtils.isEmpty(Session.manifest.ExternalUrlUsername)
									&& !StringUtils.isEmpty(Session.manifest.ExternalUrlPassword)) {

								// This is a Basic auth header with "user:pass" Base64-encoded; for
								// example, "a:b" gives "Basic YTpi". Url distributions send it
								// only when both external credentials are non-empty.
								auth = "Basic "
										+ Base64.encode((Session.manifest.ExternalUrlUsername + ":" + Session.manifest.ExternalUrlPassword)
												.getBytes());
							}
						} else {

							// Package content comes from the local web server, which requires its
							// generated credentials.
							auth = "Basic "
									+ Base64.encode((webServer.returnGeneratedUsername() + ":" + webServer.returnGeneratedPassword())
											.getBytes());
						}

						// Keep the view from taking focus while the document
						// loads
						pdfController.getDocumentViewController().getViewContainer().setFocusable(false);

						// Set the remote auth settings
						if (!StringUtils.isEmpty(auth)) {

							connection.setRequestProperty("Authorization", auth);
						}

						// Open the remote stream
						pdfController.openDocument(connection.getInputStream(), null, fullUrl);

						// Let the view take focus again
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {

								// Focus is restored on the SWT thread after the document has
								// opened.
								pdfController.getDocumentViewController().getViewContainer().setFocusable(true);
							}
						});

					} catch (Exception e) {

						ViewerUtilities.displayErrorDialog(shell, "Unable to open this document.");
					}
				}
			});

			// The controller is stored on the tab's composite so that selecting the tab restores
			// pdfController.
			this.itemComposite.setData(this.pdfController);
			updateNav();
		} else {

			// Check composite children
			if (itemComposite.getChildren().length > 1) {

				// Dispose the pdf controller
				this.pdfController.dispose();

				// get out our pdf fixtures
				Control pdfBody = this.itemComposite.getChildren()[1];
				// Index 1 is the embedded PDF composite; index 0 remains the browser.
				pdfBody.dispose();

				// Include the browser in the layout again
				GridData webData = (GridData) webBrowser.getLayoutData();
				webData.exclude = false;
				itemComposite.layout();
			}

			// Direct the browser to the url
			this.webBrowser.setUrl(fullUrl);

			// Set visible by default
			this.webBrowser.setVisible(true);
		}
	}

	/**
	 * @return The current url of the active frame
	 */
	private String getCurrentUrl() {

		// A hidden browser means the tab is showing a PDF, whose location comes from the
		// controller.
		if (!this.webBrowser.isVisible()) {

			return this.pdfController.getDocument().getDocumentLocation();
		}

		return this.webBrowser.getUrl();
	}

	/**
	 * Updates the navigation controls
	 */
	private void updateNav() {

		// Back and forward are disabled while a PDF is shown; otherwise they mirror the browser's
		// history.
		if (!this.webBrowser.isVisible()) {

			// Disable the controls while a pdf is shown
			this.back.setEnabled(false);
			this.forward.setEnabled(false);
		} else {

			if (this.webBrowser.isBackEnabled()) {

				this.back.setEnabled(true);
			} else {

				this.back.setEnabled(false);
			}

			if (this.webBrowser.isForwardEnabled()) {

				this.forward.setEnabled(true);
			} else {

				this.forward.setEnabled(false);
			}
		}
	}

	/**
	 * Disable the viewer
	 */
	public void disableViewer() {

		// This acts only while the shell is enabled, so repeated triggers do nothing.
		if (shell.isEnabled()) {

			shell.setEnabled(false);
			
			if (fileTree != null) {
			
				fileTree.setEnabled(false);
				fileTree.setVisible(false);
			}
			
			itemComposite.setEnabled(false);
			itemComposite.setVisible(false);
			
			// update() paints immediately, so the hidden content disappears before the error
			// dialog opens.
			shell.update();
		}
	}

	/**
	 * Enable the viewer
	 */
	public void enableViewer() {
		
		// Content is restored only when a viewer shell is active and the content is hidden.
		if (display.getActiveShell() != null && !itemComposite.isVisible()) {
			
			shell.setEnabled(true);
			
			if (OsUtil.isMac()) {
				
				statusLabel.setText("Ready");
			}
			
			if (fileTree != null) {
			
				fileTree.setEnabled(true);
				fileTree.setVisible(true);
			}
			
			itemComposite.setEnabled(true);
			itemComposite.setVisible(true);
			
			shell.update();
		}
	}
}
