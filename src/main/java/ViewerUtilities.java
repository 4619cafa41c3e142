/*
 * Static helpers the viewer's windows share: message dialogs, error logging, conversion of AWT
 * images to SWT, and checks of the host system. The dialog helpers use JavaViewerMain.display
 * while it is live and Display.getDefault() otherwise. They run the dialog on that display's UI
 * thread, so a worker thread calling them blocks until the dialog's show call returns.
 * getStackTraceAsString appends each trace to Session.logFilePath once that path is set, and the
 * helpers here send their own caught exceptions through it. Installed software is found through
 * bundle paths on macOS and through "reg query" output on Windows.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.ImageIcon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialogs, logging and system checks shared by the viewer's classes.
 */
public class ViewerUtilities {

	// The viewer's own version, compared with ViewerApplication.RequiredVersion.
	private static final String VERSION = "1.0";

	/**
	 * Passes exit as false, so the process keeps running after the message is closed.
	 */
	public static void displayErrorDialog(Shell shell, String message) {
		displayErrorDialog(shell, message, false);
	}

	/**
	 * Shows the message and, with exit set, ends the process once it is closed. Runs on the UI
	 * thread whichever thread calls it.
	 */
	public static void displayErrorDialog(Shell shell, final String message, boolean exit) {
		// The message goes through the same info dialog; with exit set, the process ends with
		// status 0 once that call has returned.
		displayInfoDialog(shell, message);
		if (exit)
			System.exit(0);
	}

	public static void displayInfoDialog(Shell shell, final String message) {
		final Display display = getDisplay();
		onUiThread(display, new Runnable() {
			public void run() {
				new InfoDialog(display, true).show(message);
			}
		});
	}

	public static void displayUpdateDialog(Shell shell, final String message) {
		final Display display = getDisplay();
		onUiThread(display, new Runnable() {
			public void run() {
				new UpdateDialog(display, true).show(message);
			}
		});
	}

	/**
	 * The fallback lets dialogs still appear before the main display is created or after it is
	 * disposed.
	 */
	private static Display getDisplay() {
		if (JavaViewerMain.display != null && !JavaViewerMain.display.isDisposed())
			return JavaViewerMain.display;
		return Display.getDefault();
	}

	private static void onUiThread(Display display, Runnable runnable) {
		// Off the UI thread, syncExec blocks the caller until the runnable has run, so callers on
		// both kinds of thread see the dialog finished when this returns.
		if (display.getThread() == Thread.currentThread())
			runnable.run();
		else
			display.syncExec(runnable);
	}

	/**
	 * Returns the trace and appends it to the content's log file once that is known.
	 */
	public static String getStackTraceAsString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		String trace = writer.toString();

		// Until a log path is set, traces are only returned. After that, each trace is appended
		// after a timestamp line. A failed write to the log is swallowed, so reporting one error
		// cannot raise another.
		if (Session.logFilePath != null) {
			try (FileWriter log = new FileWriter(Session.logFilePath, true)) {
				log.write(new Date() + "\n" + trace + "\n");
			} catch (Exception ex) {
			}
		}
		return trace;
	}

	public static boolean isNullOrEmpty(String value) {
		// Only null and "" count; a string of spaces is not empty here.
		return value == null || value.equals("");
	}

	public static boolean isNumeric(String value) {
		// Accepts an optional sign, digits and an optional fraction: "-12" and "3.5" pass, while
		// "1,250", ".5", "5." and null fail.
		return value != null && value.matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static String getVersionNumber() {
		return VERSION;
	}

	public static void setShellImage(Shell shell) {
		// Without a manifest or icon bytes the shell keeps its default image; bytes that SWT
		// cannot decode are logged, not thrown.
		if (Session.manifest != null && Session.manifest.IconBytes != null) {
			try {
				shell.setImage(new Image(shell.getDisplay(), new ByteArrayInputStream(Session.manifest.IconBytes)));
			} catch (Exception ex) {
				getStackTraceAsString(ex);
			}
		}
	}

	public static void centerShell(Shell shell) {
		Rectangle monitorRect = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle shellRect = shell.getBounds();
		// Centres on the primary monitor, whichever monitor the shell is on; a 1920x1080 monitor
		// at 0,0 and a 400x200 shell give location 760,440.
		shell.setLocation(monitorRect.x + (monitorRect.width - shellRect.width) / 2, monitorRect.y + (monitorRect.height - shellRect.height) / 2);
	}

	public static void setLabelFont(Label label, int height, Display display) {
		// Every FontData entry of the current font gets the given height and bold style before a
		// new Font is built from them.
		FontData[] fontData = label.getFont().getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(height);
			fontData[i].setStyle(SWT.BOLD);
		}
		label.setFont(new Font(display, fontData));
	}

	/**
	 * Waits for a Toolkit image to load and draws it into a BufferedImage.
	 */
	public static BufferedImage toBufferedImage(java.awt.Image image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// Passing through ImageIcon waits for a Toolkit image to finish loading, so getWidth and
		// getHeight return real sizes rather than -1.
		image = new ImageIcon(image).getImage();
		BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffered.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return buffered;
	}

	public static ImageData convertToSWT(BufferedImage image) {
		// A 24-bit direct palette whose red, green and blue masks match the low 24 bits of an ARGB
		// int, so each pixel copies straight across.
		ImageData data = new ImageData(image.getWidth(), image.getHeight(), 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				data.setPixel(x, y, argb & 0xFFFFFF);
				// Alpha comes from the top byte: 0x80FF0000 gives pixel 0xFF0000 and alpha 0x80.
				data.setAlpha(x, y, (argb >>> 24) & 0xFF);
			}
		}
		return data;
	}

	public static boolean isCommandShiftDown(Event event) {
		// True only when Command and Shift are both held; other modifiers are ignored.
		return (event.stateMask & SWT.COMMAND) != 0 && (event.stateMask & SWT.SHIFT) != 0;
	}

	/**
	 * Called by the process scan: ends viewing unless the manifest enables screen capture.
	 */
	public static void softwareDetected(final String name) {
		// With screen capture enabled, a report changes nothing: the viewer stays enabled and no
		// message appears.
		if (Session.manifest.EnableScreenCapture)
			return;
		onUiThread(getDisplay(), new Runnable() {
			public void run() {
				// The viewer is disabled before the dialog, and that dialog, with exit set, ends
				// the process once it is closed.
				Session.parentApp.disableViewer();
				displayErrorDialog(JavaViewerMain.shell, "Viewing of this content has been terminated because " + name + " was detected.", true);
			}
		});
	}

	/**
	 * The data of a registry value as "reg query" prints it, or null when it can't be read.
	 */
	public static String readRegistry(String key, String valueName) {
		try {
			// An argument array keeps a key path containing spaces as a single argument.
			Process p = Runtime.getRuntime().exec(new String[] { "reg", "query", key, "/v", valueName });
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			String data = null;
			while ((line = reader.readLine()) != null) {
				// A result line holds the value name, a REG_ type token and the data. Splitting
				// once on the type token keeps spaces inside the data, so "Path REG_SZ C:\My Dir"
				// gives "Path" and "C:\My Dir".
				String[] parts = line.trim().split("\\s+REG_\\w+\\s*", 2);
				// The last matching line wins; a missing value, or a command that fails to start,
				// leaves null.
				if (parts.length == 2 && parts[0].equalsIgnoreCase(valueName))
					data = parts[1];
			}
			reader.close();
			p.waitFor();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isIEVersion9Installed() {
		if (OsUtil.getCurrentOS() != OsUtil.OperatingSystem.Windows)
			return false;
		String version = readRegistry("HKLM\\Software\\Microsoft\\Internet Explorer", "Version");
		// Only a version text beginning with "9." matches, so "10.0" returns false.
		return version != null && version.startsWith("9.");
	}

	public static boolean isSafariInstalled() {
		// On macOS an application bundle path decides, on Windows a registry value; any other
		// system reports false.
		if (OsUtil.isMac())
			return new File("/Applications/Safari.app").exists();
		if (OsUtil.getCurrentOS() == OsUtil.OperatingSystem.Windows)
			return readRegistry("HKLM\\Software\\Apple Computer, Inc.\\Safari", "Version") != null;
		return false;
	}

	public static boolean isFlashInstalled() {
		if (OsUtil.isMac())
			return new File("/Library/Internet Plug-Ins/Flash Player.plugin").exists();
		if (OsUtil.getCurrentOS() == OsUtil.OperatingSystem.Windows)
			return readRegistry("HKLM\\Software\\Macromedia\\FlashPlayer", "CurrentVersion") != null;
		return false;
	}

	public static boolean isPackageViewerInstalled() {
		// True when the system associates a program with either package extension.
		return Program.findProgram(".impx") != null || Program.findProgram(".araloc") != null;
	}

	public static void appendTreeItemIcon(TreeItem item, String name) {
		// The item gets the icon of the program associated with the file's extension; with no such
		// program or no icon data it gets no image.
		Program program = Program.findProgram(FileSystem.getExtension(name));
		ImageData data = program == null ? null : program.getImageData();
		if (data != null)
			item.setImage(new Image(item.getDisplay(), data));
	}

	public static void appendTreeImageResource(TreeItem item, String name) {
		// The resource name is the extension without its dot, so "report.pdf" looks up
		// /images/pdf.png; a missing resource leaves the item unchanged.
		InputStream in = ViewerUtilities.class.getResourceAsStream("/images/" + FileSystem.getExtension(name).replace(".", "") + ".png");
		if (in != null)
			item.setImage(new Image(item.getDisplay(), in));
	}
}
