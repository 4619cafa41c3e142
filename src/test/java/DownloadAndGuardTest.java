/*
 * Checks three viewer paths against a local content server that is started fresh for each test:
 * downloading a package named on the command line and opening it, ending the run when the server
 * lacks the package, and emptying the clipboard while the viewer has focus. setUp serves a
 * manifest and app info from a temp folder and writes sample.impx beside them, so the server's
 * root URL plus the file name reaches the package.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DownloadAndGuardTest {
	File folder;
	ContentServer server;
	String serverUrl;

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
		folder = Viewer.tempDir();
		// The port is read back from getPort, so the URL follows whichever port the server took.
		server = new ContentServer(0, folder);
		serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
		Manifest m = Fixtures.manifest("c1", "Package", serverUrl);
		Fixtures.serverData(folder, m);
		Fixtures.writePackage(new File(folder, "sample.impx"), m, Fixtures.publish("index.html"), Map.of());
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void downloadsThePackageWhereTheActionSaysAndOpensIt() throws Exception {
		String home = System.getProperty("user.home");
		File newHome = Viewer.tempDir();
		// user.home points at a temp folder so the download lands where the first assertion looks,
		// and the finally block restores the real value for later tests.
		System.setProperty("user.home", newHome.getPath());
		try {
			Viewer.when("Private Activation", s -> s.close());
			Viewer.run(serverUrl, "client1", serverUrl + "sample.impx", "download");
			assertEquals(new File(newHome, "sample.impx").getPath(), Session.packageReader.packageFilePath);
			assertEquals("c1", Session.manifest.ContentID);

			// resetState keeps the data folder, so the view run starts like a second launch and
			// places the package under java.io.tmpdir.
			Viewer.resetState();
			Viewer.when("Terms of Use", s -> Viewer.press(s, "Agree"));
			Viewer.when("Private Activation", s -> s.close());
			Viewer.run(serverUrl, "client1", serverUrl + "sample.impx", "view");
			assertEquals(new File(System.getProperty("java.io.tmpdir"), "sample.impx").getPath(), Session.packageReader.packageFilePath);
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void aPackageTheServerDoesNotHaveEndsTheRun() throws Exception {
		assertEquals(0, Viewer.run(serverUrl, "client1", serverUrl + "missing.impx", "view"));
		assertEquals("Cannot download package at: " + serverUrl + "missing.impx\n", Viewer.messages.get(0));
	}

	@Test
	void clipboardIsEmptiedWhileTheViewerHasFocusUnlessCaptureIsEnabled() throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Session.manifest = Fixtures.manifest("c1", "Package", serverUrl);
		// Screen capture is off in the fixture manifest, so the handler empties the clipboard;
		// turning capture on leaves the copied text in place.
		JavaViewerMain.isFocused = true;
		ClipboardHandler handler = new ClipboardHandler(clipboard);

		clipboard.setContents(new StringSelection("copied content"), null);
		handler.run();
		assertEquals("", clipboard.getData(DataFlavor.stringFlavor));

		Session.manifest.EnableScreenCapture = true;
		clipboard.setContents(new StringSelection("copied content"), null);
		handler.run();
		assertEquals("copied content", clipboard.getData(DataFlavor.stringFlavor));
	}
}
