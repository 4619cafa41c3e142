/*
 * Runs the viewer against a local ContentServer serving the streamed content c1 from a temp
 * folder, at the port the server reports. setUp resets the viewer, writes the server's app info,
 * manifest and a publish file, and records agreement to the terms. tearDown stops the server. Each
 * Viewer.when handler acts on the window with that title once it opens, filling fields and
 * pressing buttons. Most assertions check the refusal texts collected in Viewer.messages and the
 * session state left behind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The viewer against the content server stand-in, whose licence calls always refuse. */
public class ContentServerTest {
	File folder;
	ContentServer server;
	String serverUrl;
	ViewerApplication app;

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
		folder = Viewer.tempDir();
		server = new ContentServer(0, folder);
		serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
		app = Fixtures.serverData(folder, Fixtures.manifest("c1", "Streaming", serverUrl));
		// The publish file names index.html, which the first test reads back as the startup node.
		XmlSerializer.serialize(new File(folder, "c1/publish.xml").getPath(), Fixtures.publish("index.html"));
		Fixtures.agreeTerms(Viewer.APPDATA);
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void streamedContentIsReadFromTheServerAndActivationIsRefused() throws Exception {
		Viewer.when("Private Activation", s -> {
			Viewer.find(s, Text.class).get(0).setText("ann@example.com");
			Viewer.find(s, Text.class).get(1).setText("secret");
			Viewer.press(s, "Submit");
			// Registered inside the first handler, this one takes the activation window that opens
			// again after the refusal and closes it so the run can end.
			Viewer.when("Private Activation", s2 -> s2.close());
		});

		// The run still returns 0 after the refused activation.
		assertEquals(0, Viewer.run(serverUrl, "c1"));

		assertEquals("Sample Content", Session.manifest.ContentTitle);
		assertEquals("index.html", Session.publish.getStartupNode().Name);
		// The app info is stored in the metadata folder under the application-data folder after
		// contact with the server.
		assertTrue(new File(Fixtures.metaData(Viewer.APPDATA), "appinfo.xml").exists());
		assertEquals(ContentServer.REFUSAL + "\n", Viewer.messages.get(0));
		// A refused activation leaves no licence in the session.
		assertNull(Session.license);
	}

	@Test
	void oauthSignInGivesATokenWhoseActivationIsRefused() throws Exception {
		// With OAuth enabled in the stored app info, a Login browser opens first. Its handler
		// waits up to 10000 ms for the page to contain the sign-in element, then clicks it by
		// script.
		app.ClientPreferences.OAuthIsEnabled = "true";
		XmlSerializer.serialize(new File(folder, "appinfo.xml").getPath(), app);
		Viewer.when("Login", s -> {
			Browser browser = Viewer.find(s, Browser.class).get(0);
			Viewer.waitFor(() -> browser.getText().contains("signin"), 10000);
			browser.execute("document.getElementById('signin').click();");
		});
		Viewer.when("Private Activation", s -> s.close());

		assertEquals(0, Viewer.run(serverUrl, "c1"));

		// The token in JavaViewerMain's static field has 36 characters, the length of a UUID in
		// text form.
		assertEquals(36, ((String) Viewer.field(JavaViewerMain.class, null, "token")).length());
		assertEquals(ContentServer.REFUSAL + "\n", Viewer.messages.get(0));
	}

	@Test
	void syncIsRefusedAndTheRefusalEndsTheRun() throws Exception {
		// A cached licence skips activation, so the refused sync gives the only message and ends
		// the run.
		Fixtures.cacheLicense(Viewer.APPDATA, "c1");

		assertEquals(0, Viewer.run(serverUrl, "c1"));

		assertEquals(java.util.List.of(ContentServer.REFUSAL + "\n"), Viewer.messages);
	}

	@Test
	void forgottenPasswordShowsTheServersAnswer() throws Exception {
		Session.manifest = Fixtures.manifest("c1", "Streaming", serverUrl);
		Viewer.when("Reset Password", s -> {
			// The Message handler is registered before Submit so that it catches the answer window
			// and records its label text.
			Viewer.when("Message", m -> {
				Viewer.messages.add(Viewer.labelText(m));
				m.dispose();
			});
			Viewer.find(s, Text.class).get(0).setText("ann@example.com");
			Viewer.press(s, "Submit");
			// Any answer but a sent password clears the field for another address.
			assertEquals("", Viewer.find(s, Text.class).get(0).getText());
			s.dispose();
		});

		new PasswordResetDialog(Viewer.display(), 0, 0, serverUrl);

		assertTrue(Viewer.messages.get(0).startsWith("No mail can be sent from this stand-in server: the password for ann@example.com"));
	}

	@Test
	void aViewStartedOnlineReachesTheServer() throws Exception {
		Session.manifest = Fixtures.manifest("c1", "Streaming", serverUrl);
		Session.proxy = new ServerProxy(serverUrl);
		Session.license = new License();
		Session.license.UserID = "user1";

		// A view started online reaches the server's views.log, and nothing is queued offline.
		ViewTracker.insertView();

		String log = new String(Files.readAllBytes(new File(folder, "views.log").toPath()));
		assertTrue(log.contains("<ContentID>c1</ContentID>"));
		assertTrue(log.contains("<UserID>user1</UserID>"));
		assertTrue(ViewTracker.offlineViews.OfflineViewList.isEmpty());
	}

	@Test
	void eachViewIsEndedWhereItWasStarted() throws Exception {
		// The manifest's OFFLINE_SERVER address makes views be kept offline, even though the proxy
		// points at the live server.
		Session.manifest = Fixtures.manifest("c1", "Streaming", Fixtures.OFFLINE_SERVER);
		Session.proxy = new ServerProxy(serverUrl);
		Session.license = new License();
		ViewTracker.viewsFilePath = new File(folder, "views.xml").getPath();

		// Two views offline: ending the second leaves the first one's end as it was.
		ViewTracker.insertView();
		ViewTracker.updateView();
		View first = ViewTracker.currentView;
		java.util.Date firstEnd = first.EndDate;
		ViewTracker.insertView();
		ViewTracker.updateView();
		// assertSame shows that ending the second view left the first view's end-date object in
		// place.
		assertSame(firstEnd, first.EndDate);
		assertNotNull(ViewTracker.currentView.EndDate);

		// Back online, the next view is started and ended on the server.
		Session.manifest.ServerUrl = serverUrl;
		ViewTracker.insertView();
		ViewTracker.updateView();
		String log = new String(Files.readAllBytes(new File(folder, "views.log").toPath()));
		// Splitting on "<View>" gives one more part than there are occurrences, so this requires
		// exactly two View elements in the log.
		assertEquals(2, log.split("<View>", -1).length - 1);
	}

	@Test
	void aRefusedPublicActivationSubmittedAgainSendsEachFieldOnce() throws Exception {
		Session.manifest = Fixtures.manifest("c1", "Streaming", serverUrl);
		// A public activation with one required Email field of at most 100 characters.
		Session.manifest.ActivationType_2 = "Public";
		RegistrationField email = new RegistrationField();
		email.Name = "Email";
		email.MaxLength = 100;
		email.RegistrationFieldTypeValue = "Required";
		Session.manifest.RegistrationFields = new java.util.ArrayList<RegistrationField>(java.util.List.of(email));
		Viewer.when("Public Activation", s -> {
			Viewer.find(s, Text.class).get(0).setText("ann@example.com");
			// Each pass registers a fresh Message handler, because every refusal opens its own
			// message window.
			for (int i = 0; i < 2; i++) {
				Viewer.when("Message", m -> {
					Viewer.messages.add(Viewer.labelText(m));
					m.dispose();
				});
				Viewer.press(s, "Submit");
			}
			s.dispose();
		});

		ActivationDialogShell dialog = new ActivationDialogShell("Public", "c1", Viewer.display(), serverUrl);

		assertEquals(java.util.List.of(ContentServer.REFUSAL + "\n", ContentServer.REFUSAL + "\n"), Viewer.messages);
		// After two submits the request still holds one field, so a resubmit replaces the fields
		// rather than adding to them.
		assertEquals(1, ((ActivationRequest) Viewer.field(ActivationDialogShell.class, dialog, "actReq")).Fields.size());
	}
}
