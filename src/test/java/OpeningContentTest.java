/*
 * Covers how the viewer opens content before viewing it: packages, argument files and unpacked
 * folders, the terms of use, the offline sync limit, the offline view log, and the remembered
 * credentials of the activation dialog. Each test resets the data folder, builds content under a
 * temp folder, schedules dialog actions with Viewer.when and runs the viewer. It then checks
 * Session state, files in the data folder or the recorded messages. Content names OFFLINE_SERVER
 * in every test except the server error test, which is answered by its own local HTTP server.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class OpeningContentTest {
	File dir;
	File meta;

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
		dir = Viewer.tempDir();
		meta = Fixtures.metaData(Viewer.APPDATA);
	}

	/**
	 * The tree holds index.html at the root and a docs folder with a.html and a node shown as doc
	 * but stored as guide.pdf; only index.html has a body in the zip.
	 */
	File samplePackage(Manifest m) throws Exception {
		Publish p = Fixtures.publish("index.html");
		PublishedNode folder = Fixtures.node("docs");
		folder.IsDirectory = true;
		folder.PublishedNodes.add(Fixtures.node("a.html"));
		PublishedNode renamed = Fixtures.node("doc");
		renamed.UnderlyingName = "guide.pdf";
		folder.PublishedNodes.add(renamed);
		p.PublishedNodes.add(folder);
		return Fixtures.writePackage(new File(dir, "sample.impx"), m, p, Map.of("index.html", Fixtures.encryptCbc("<p>hi</p>".getBytes())));
	}

	@Test
	void opensPackageAgreesToTermsAndCachesItsFiles() throws Exception {
		File pkg = samplePackage(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER));
		Viewer.when("Terms of Use", s -> Viewer.press(s, "Agree"));

		assertEquals(0, Viewer.run(pkg.getPath()));

		assertEquals("Sample Content", Session.manifest.ContentTitle);
		PublishedNode child = Session.publish.PublishedNodes.get(1).PublishedNodes.get(0);
		// getFullPath joins with a backslash, while getRelativeUrl joins with a slash and uses the
		// underlying name.
		assertEquals("docs\\a.html", child.getFullPath());
		assertEquals("docs/guide.pdf", Session.publish.PublishedNodes.get(1).PublishedNodes.get(1).getRelativeUrl());
		// Opening a package caches its manifest and publish info under the content ID in the data
		// folder.
		assertTrue(new File(meta, "c1/manifest.xml").exists());
		assertTrue(new File(meta, "c1/publishinfo.xml").exists());
		// Without a licence and offline, activation can't start.
		assertEquals("Internet connection required to activate this content.\n", Viewer.messages.get(0));

		// The agreement is remembered: the terms don't come again.
		Viewer.resetState();
		// asked stays false unless a Terms of Use shell appears, and this second run is expected
		// to record only one message.
		boolean[] asked = new boolean[1];
		Viewer.when("Terms of Use", s -> asked[0] = true);
		assertEquals(0, Viewer.run(pkg.getPath()));
		assertFalse(asked[0]);
		assertEquals(1, Viewer.messages.size());
	}

	@Test
	void anIndentedArgumentsFileOpensThePackageItNames() throws Exception {
		Fixtures.agreeTerms(Viewer.APPDATA);
		File pkg = samplePackage(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER));
		File args = new File(dir, "open.aralocinfo");
		// The Path element is indented with a space and a tab, and the viewer is expected to read
		// it anyway.
		Files.writeString(args.toPath(), "<Arguments>\n \t<Path>" + pkg.getPath() + "</Path>\n</Arguments>\n");

		assertEquals(0, Viewer.run(args.getPath()));

		assertEquals("Sample Content", Session.manifest.ContentTitle);
	}

	@Test
	void aServerErrorKeepsThePackagesOwnManifest() throws Exception {
		// The handler answers 500 for paths under /public/api/content/ and answers 200 with the
		// two bytes ok for everything else.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", e -> {
			boolean content = e.getRequestURI().getPath().startsWith("/public/api/content/");
			e.getResponseHeaders().set("Content-Type", "text/html");
			e.sendResponseHeaders(content ? 500 : 200, 2);
			e.getResponseBody().write("ok".getBytes());
			e.close();
		});
		failing.start();
		try {
			Fixtures.agreeTerms(Viewer.APPDATA);
			File pkg = samplePackage(Fixtures.manifest("c1", "Package", "http://127.0.0.1:" + failing.getAddress().getPort() + "/"));
			Session.appInfo = Fixtures.appInfo("1.0");
			Viewer.when("Private Activation", s -> s.close());

			assertEquals(0, Viewer.run(pkg.getPath()));

			// Not taken for deleted content: the package's manifest stays and activation is asked.
			assertEquals(java.util.List.of(), Viewer.messages);
			assertEquals("Sample Content", Session.manifest.ContentTitle);
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			failing.stop(0);
		}
	}

	@Test
	void cancellingThePackageChoiceEndsTheViewer() throws Exception {
		// Escape is posted after two seconds to cancel the package chooser shown when there is no
		// argument; main then returns, so run gives null.
		Viewer.pressEscape(2000);

		assertNull(Viewer.run());

		assertEquals(java.util.List.of(), Viewer.messages);
	}

	@Test
	void opensAnUnpackedPackageFolder() throws Exception {
		Fixtures.agreeTerms(Viewer.APPDATA);
		// The unpacked folder holds manifest.xml, publish.xml and resources/, and uses content ID
		// c2 with Disk distribution, unlike the packages.
		File folder = Fixtures.writeFolder(new File(dir, "unpacked"), Fixtures.manifest("c2", "Disk", Fixtures.OFFLINE_SERVER),
				Fixtures.publish("start.html"), Map.of("start.html", Fixtures.encryptCbc("x".getBytes())));

		assertEquals(0, Viewer.run(folder.getPath()));

		assertEquals("c2", Session.manifest.ContentID);
		assertEquals("start.html", Session.publish.getStartupNode().getFullPath());
		assertTrue(new File(meta, "c2/manifest.xml").exists());
	}

	@Test
	void disagreeingToTheTermsEndsTheProgram() throws Exception {
		File pkg = samplePackage(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER));
		// The handler presses Disagree and also disposes the shell.
		Viewer.when("Terms of Use", s -> {
			Viewer.press(s, "Disagree");
			s.dispose();
		});

		assertEquals(0, Viewer.run(pkg.getPath()));

		assertFalse(Session.hasAgreedTermsOfUse());
		assertTrue(Viewer.messages.isEmpty());
	}

	@Test
	void offlineRunStopsWhenTheLastSyncIsTooOld() throws Exception {
		Fixtures.agreeTerms(Viewer.APPDATA);
		Manifest m = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
		// Three days are allowed offline: a last sync five days back exceeds the limit, and one
		// day back does not.
		m.ClientDaysAllowedOffline = 3;
		File pkg = samplePackage(m);
		String offline = "The number of days allowed to view offline has been exceeded.  Please try again online.\n";

		ClientInfoCollection info = new ClientInfoCollection();
		// The sync date is keyed by client1, the client ID that every fixture manifest carries.
		info.setLastSyncDate("client1", new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000));
		XmlSerializer.serialize(new File(meta, "clientinfo.xml").getPath(), info);
		Viewer.run(pkg.getPath());
		assertEquals(offline, Viewer.messages.get(0));

		Viewer.resetState();
		info.setLastSyncDate("client1", new Date(System.currentTimeMillis() - 1L * 24 * 3600 * 1000));
		XmlSerializer.serialize(new File(meta, "clientinfo.xml").getPath(), info);
		Viewer.run(pkg.getPath());
		// Asserts only that the first message differs, since the run still records at least one
		// message.
		assertNotEquals(offline, Viewer.messages.get(0));
	}

	@Test
	void offlineViewsAreReadBackAndTheListClearedAfterASyncReadsBackEmpty() throws Exception {
		Fixtures.agreeTerms(Viewer.APPDATA);
		Fixtures.cacheLicense(Viewer.APPDATA, "c1");
		File pkg = samplePackage(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER));
		// The main shell is closed as soon as it shows, so the run logs a single view with its end
		// date.
		Viewer.when(s -> s == JavaViewerMain.shell, s -> s.close());

		assertEquals(0, Viewer.run(pkg.getPath()));

		// A fresh wrapper makes sure Load's result comes only from the file.
		ViewTracker.offlineViews = new OfflineViewsWrapper();
		ViewTracker.Load();
		assertEquals(1, ViewTracker.offlineViews.OfflineViewList.size());
		View view = ViewTracker.offlineViews.OfflineViewList.get(0);
		assertEquals("c1", view.ContentID);
		assertEquals("user1", view.UserID);
		assertNotNull(view.EndDate);

		// What JavaViewerMain writes after a successful sync.
		XmlSerializer.serialize(ViewTracker.viewsFilePath, new java.util.ArrayList<View>());
		ViewTracker.Load();
		assertTrue(ViewTracker.offlineViews.OfflineViewList.isEmpty());
	}

	@Test
	void rememberedCredentialsAreFilledInUntilTheyExpire() throws Exception {
		Manifest m = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
		// Credentials are kept for ten minutes: the first copy is five minutes old and is filled
		// in, and the second is eleven minutes old and is deleted.
		m.ClientMinutesCredentialsCached = 10;
		Session.manifest = m;
		Session.metaDataPath = meta.getPath() + File.separator;
		meta.mkdirs();
		Credentials c = new Credentials();
		c.Username = "ann@example.com";
		c.Password = "secret";
		c.FilePath = Session.metaDataPath + "credentials.xml";
		c.DateCreated = new Date(System.currentTimeMillis() - 5 * 60000);
		XmlSerializer.serialize(c.FilePath, c);

		String[] filled = new String[1];
		Viewer.when("Private Activation", s -> {
			filled[0] = Viewer.find(s, Text.class).get(0).getText();
			// The Remember Me checkbox is found by its text among all the buttons.
			Button remember = Viewer.find(s, Button.class).stream().filter(b -> b.getText().equals("Remember Me")).findFirst().get();
			filled[0] += " " + remember.getSelection();
			s.dispose();
		});
		// The constructor runs the dialog until the handler disposes it, so filled is set by the
		// time the assertion runs.
		new ActivationDialogShell("Private", "c1", Viewer.display(), m.ServerUrl);
		assertEquals("ann@example.com true", filled[0]);

		c.DateCreated = new Date(System.currentTimeMillis() - 11 * 60000);
		XmlSerializer.serialize(c.FilePath, c);
		Viewer.when("Private Activation", s -> {
			filled[0] = Viewer.find(s, Text.class).get(0).getText();
			s.dispose();
		});
		new ActivationDialogShell("Private", "c1", Viewer.display(), m.ServerUrl);
		assertEquals("", filled[0]);
		assertFalse(new File(c.FilePath).exists());

		// Auto activation that can't reach the server leaves the dialog open for another try.
		c.DateCreated = new Date();
		XmlSerializer.serialize(c.FilePath, c);
		// With auto activation on, the fresh credentials are tried against the offline server, and
		// the failure shows a Message shell that the handler reads.
		m.ClientEnableAutoActivation = true;
		boolean[] opened = new boolean[1];
		Viewer.when("Message", s -> {
			filled[0] = Viewer.labelText(s);
			s.dispose();
		});
		Viewer.when("Private Activation", s -> {
			opened[0] = true;
			s.dispose();
		});
		Runnable giveUp = () -> {
			for (Shell s : Viewer.display().getShells())
				if ("Private Activation".equals(s.getText()))
					s.dispose();
		};
		// giveUp disposes the dialog after fifteen seconds if it is still open; timerExec with -1
		// cancels that timer once the constructor returns.
		Viewer.display().timerExec(15000, giveUp);
		new ActivationDialogShell("Private", "c1", Viewer.display(), m.ServerUrl);
		Viewer.display().timerExec(-1, giveUp);
		assertEquals("Internet connection was lost. Content is not activated.\n", filled[0]);
		assertTrue(opened[0]);
	}
}
