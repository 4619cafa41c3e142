/*
 * Drives the viewer's main window with a package whose licence and terms agreement are already
 * cached, so the run reaches the window without activation. runMainWindow builds the package from
 * encrypted fixtures and a test PDF resource, registers the test's action to run once the main
 * shell is visible, and returns the exit status. Each test then inspects widgets, dialogs or the
 * saved view record, either inside that action or after it. One test calls Session.hasPermission
 * directly over hand-set manifests and licences to pin down each refusal message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Viewing behind the licence check: a test licence is cached as an earlier activation would have. */
public class MainWindowTest {
	/**
	 * One day in milliseconds, for dates moved relative to now.
	 */
	static final long DAY = 24L * 3600 * 1000;
	File dir;
	Manifest manifest;
	/**
	 * JUnit builds a new instance per test, so this tree is rebuilt each time and setUp's edits do
	 * not pile up.
	 */
	Publish publish = Fixtures.publish("index.html", "doc.pdf", "hidden.html", "script.js");

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
		dir = Viewer.tempDir();
		manifest = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
		// Index 2 is hidden.html; the tree test expects it to be absent from the tree.
		publish.PublishedNodes.get(2).Hidden = true;
		PublishedNode folder = Fixtures.node("docs");
		folder.IsDirectory = true;
		folder.PublishedNodes.add(Fixtures.node("a.html"));
		publish.PublishedNodes.add(folder);
	}

	Integer runMainWindow(Runnable action) throws Exception {
		// The PDF comes from the test classpath and is encrypted like the HTML pages.
		byte[] pdf = Files.readAllBytes(new File(getClass().getResource("/doc.pdf").toURI()).toPath());
		// The index page links to docs/a.html with target _blank, which the tree test clicks to
		// open a second window.
		File pkg = Fixtures.writePackage(new File(dir, "sample.impx"), manifest, publish,
				Map.of("index.html", Fixtures.encryptCbc("<html><body>Decrypted page <a id='w' target='_blank' href='docs/a.html'>more</a></body></html>".getBytes()),
						"docs/a.html", Fixtures.encryptCbc("<p>Second</p>".getBytes()), "doc.pdf", Fixtures.encryptCbc(pdf)));
		Fixtures.agreeTerms(Viewer.APPDATA);
		Fixtures.cacheLicense(Viewer.APPDATA, manifest.ContentID);
		// The action fires once the main shell is visible; every action here closes the shell so
		// the run ends.
		Viewer.when(s -> s == JavaViewerMain.shell, s -> action.run());
		return Viewer.run(pkg.getPath());
	}

	@Test
	void permissionsFollowTheManifestAndLicence() throws Exception {
		Session.licenseFilePath = new File(dir, "license.xml").getPath();
		// An empty file at the licence path lets rule 8 show that the expired activation deletes
		// it.
		Files.write(new File(Session.licenseFilePath).toPath(), new byte[0]);
		Date now = new Date();
		List<String> results = new ArrayList<String>();
		// Rule 0 leaves everything valid, so the first result is null; each other rule breaks one
		// condition, in the same order as the expected messages.
		for (int rule = 0; rule < 9; rule++) {
			Session.manifest = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
			Session.license = new License();
			Session.license.IsAuthorized = true;
			ViewTracker.offlineViews = new OfflineViewsWrapper();
			switch (rule) {
			case 1: Session.manifest.StartDate = new Date(now.getTime() + DAY); break;
			case 2: Session.manifest.EndDate = new Date(now.getTime() - DAY); break;
			// First view three days ago against a two-day limit is one day past the allowance.
			case 3: Session.manifest.DaysAfterFirstView = 2; Session.license.FirstViewDate = new Date(now.getTime() - 3 * DAY); break;
			// One counted view plus one offline view reaches the limit of two.
			case 4: Session.manifest.ViewsPerUser = 2; Session.license.Views = 1; ViewTracker.offlineViews.OfflineViewList.add(new View()); break;
			case 5: Session.manifest.ContentIsExpired = true; break;
			case 6: Session.license.IsAuthorized = false; break;
			case 7: Session.license.IsExpired = true; break;
			case 8: Session.license.EndDate = new Date(now.getTime() - DAY); break;
			}
			results.add(Session.hasPermission());
		}
		assertEquals(java.util.Arrays.asList(null, "This content has not been authorized to view, please try again later", "This content has expired",
				"You have reached the viewing duration limit for this content.", "You have reached the viewing limit for this content.",
				"This content has expired", "You are not authorized to view this content", "Your license to view this content has been expired.",
				"This activation has expired."), results);
		// The expired activation also deletes the cached licence.
		assertNull(Session.license);
		assertFalse(new File(Session.licenseFilePath).exists());
	}

	@Test
	void mainWindowShowsTheTreeTheHtmlThePdfAndASecondWindowAsATab() throws Exception {
		List<String> seen = new ArrayList<String>();
		assertEquals(0, runMainWindow(() -> {
			JavaViewerMain viewer = Session.parentApp;
			seen.add(JavaViewerMain.shell.getText());
			for (TreeItem item : viewer.fileTree.getItems())
				seen.add(item.getText());
			// The startup node, index.html, is selected when the window opens.
			seen.add(viewer.fileTree.getSelection()[0].getText());
			Viewer.waitFor(() -> viewer.webBrowser.getText().contains("Decrypted page"), 15000);
			// Digits are masked so that the port of the local page URL does not matter.
			seen.add(viewer.webBrowser.getUrl().replaceAll("[0-9]+", "N"));

			TreeItem pdfItem = viewer.fileTree.getItem(1);
			Event click = new Event();
			// The event carries coordinates rather than an item, so the PDF row is hit by a point
			// two pixels inside its bounds.
			click.x = pdfItem.getBounds().x + 2;
			click.y = pdfItem.getBounds().y + 2;
			viewer.fileTree.notifyListeners(SWT.MouseUp, click);
			Viewer.waitFor(() -> viewer.pdfController.getDocument() != null && viewer.pdfController.getDocument().getNumberOfPages() > 0, 15000);
			seen.add("pdf pages " + viewer.pdfController.getDocument().getNumberOfPages());

			// The same event, with only y moved, goes back to index.html.
			click.y = viewer.fileTree.getItem(0).getBounds().y + 2;
			viewer.fileTree.notifyListeners(SWT.MouseUp, click);
			Viewer.waitFor(() -> viewer.webBrowser.isVisible() && viewer.webBrowser.getText().contains("Decrypted page"), 15000);
			// Clicking the target _blank link is expected to open a second tab titled Window 2.
			viewer.webBrowser.execute("document.getElementById('w').click();");
			// tabFolder is private, so it is read by reflection.
			CTabFolder tabs = (CTabFolder) Viewer.field(JavaViewerMain.class, viewer, "tabFolder");
			Viewer.waitFor(() -> tabs.getItemCount() == 2, 15000);
			seen.add(tabs.getItem(1).getText());
			JavaViewerMain.shell.close();
		}));
		assertEquals(List.of("Sample Content - Example Viewer", "index.html", "doc.pdf", "docs", "index.html", "http://localhost:N/index.html",
				"pdf pages 1", "Window 2"), seen);
	}

	@Test
	void urlContentShowsTheNavigationBarAndRecordsVisitedUrls() throws Exception {
		ContentServer server = new ContentServer(0, dir);
		try {
			// Url distribution points the viewer at the test server's root instead of at packaged
			// files.
			manifest.DistributionType_2 = "Url";
			manifest.ExternalUrl = "http://127.0.0.1:" + server.getPort() + "/";
			// Results go through an array because the lambda can capture only effectively final
			// locals.
			boolean[] shown = new boolean[2];
			runMainWindow(() -> {
				shown[0] = ((Composite) Viewer.field(JavaViewerMain.class, Session.parentApp, "navComposite")).isVisible();
				// urlsVisited is polled for up to ten seconds, since the page loads while the
				// event loop runs.
				shown[1] = Viewer.waitFor(
						() -> ((List<?>) Viewer.field(TempFilesHandler.class, Session.parentApp.tempFilesHandler, "urlsVisited")).contains(manifest.ExternalUrl),
						10000);
				JavaViewerMain.shell.close();
			});
			assertTrue(shown[0]);
			assertTrue(shown[1]);
		} finally {
			server.stop();
		}
	}

	@Test
	void aboutAndUserInformationShowWhatTheManifestAndLicenceSay() throws Exception {
		// These values must reappear in the user information dialog text.
		manifest.ViewsPerUser = 5;
		manifest.DaysAfterFirstView = 30;
		manifest.StartDate = new Date(1735732800000L); // 2025-01-01T12:00:00Z
		String[] text = new String[2];
		runMainWindow(() -> {
			// Every item of the second menu is fired, which opens both the About shell and the
			// user information shell.
			MenuItem help = JavaViewerMain.shell.getMenuBar().getItem(1);
			for (MenuItem item : help.getMenu().getItems())
				item.notifyListeners(SWT.Selection, new Event());
			// The dialogs are found by title among all open shells, and their labels are joined
			// one per line.
			for (Shell s : Viewer.display().getShells()) {
				if (s.getText().equals("About - Content Rights Management"))
					text[0] = Viewer.labelText(s);
				if (s.getText().equals("Current User Information"))
					text[1] = Viewer.labelText(s);
			}
			JavaViewerMain.shell.close();
		});
		assertTrue(text[0].contains("Product Version: " + ViewerUtilities.getVersionNumber()));
		// One view offline in this run, plus the one being counted.
		assertTrue(text[1].contains("Start Date (YYYY-MM-DD): \n01-01-2025\nEnd Date (YYYY-MM-DD): \nNo Date Recorded\nViews Per User: \n5\nViews Used: \n2\n"), text[1]);
		assertTrue(text[1].contains("Expires 'n' Days After First View: \n30\n"), text[1]);
	}

	@Test
	void exitRunsTheSurveyRecordsTheViewsEndAndStopsTheTimers() throws Exception {
		// A one-question survey makes exit show the Survey dialog, which the handler fills in and
		// submits.
		manifest.EnableSurvey = true;
		manifest.SurveyQuestions = new ArrayList<SurveyQuestion>();
		manifest.SurveyQuestions.add(DialogsTest.question("Comments", 1, false));
		Viewer.when("Survey", s -> {
			Viewer.find(s, Text.class).get(0).setText("Great");
			Viewer.press(s, "Submit");
		});
		JavaViewerMain[] viewer = new JavaViewerMain[1];

		assertEquals(0, runMainWindow(() -> {
			viewer[0] = Session.parentApp;
			JavaViewerMain.shell.close();
		}));

		// Loading the views file after the run shows what exit saved.
		ViewTracker.Load();
		View view = ViewTracker.offlineViews.OfflineViewList.get(0);
		assertNotNull(view.EndDate);
		assertEquals("Great", view.SurveyAnswers.get(0).AnswerText);
		// A cancelled Timer throws IllegalStateException on schedule, which shows that exit
		// stopped the clipboard timer.
		java.util.Timer clipboardTimer = (java.util.Timer) Viewer.field(JavaViewerMain.class, viewer[0], "clipboardTimer");
		assertThrows(IllegalStateException.class, () -> clipboardTimer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}
}
