/*
 * Starts the viewer's WebServer on its own thread and fetches pages from it over HTTP with Basic
 * credentials, checking that each page comes back decrypted. Each test fills Session's manifest
 * and publish from a different source before calling startServer: a package file, an unpacked
 * folder, or a local ContentServer holding encrypted files. setUp resets Viewer and puts fresh
 * licence and application objects in Session, and tearDown stops any ContentServer a test started.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The local web server decrypting content, as JavaViewerMain starts it, behind a test licence. */
public class ViewingContentTest {
	/**
	 * ASCII only, so PAGE.length() equals its byte count; this is what lets it serve as
	 * OriginalSize and match the reported content length.
	 */
	static final String PAGE = "<html><body>Decrypted page</body></html>";
	File dir;
	WebServer server;
	ContentServer contentServer;

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
		dir = Viewer.tempDir();
		Session.license = new License();
		// The decrypted-equals-PAGE assertions rely on the licence carrying the same Fixtures.KEY
		// used to build the encrypted fixtures.
		Session.license.EncryptionKey = Fixtures.KEY;
		// Fresh objects replace whatever an earlier test left in these static Session fields.
		Session.appInfo = new ViewerApplication();
		Session.appInfo.ClientPreferences = new ClientPreferences();
	}

	@AfterEach
	void tearDown() {
		if (contentServer != null)
			contentServer.stop();
	}

	void startServer() {
		server = new WebServer();
		// The generated password appearing is the test's only sign that the server is ready; the
		// loop polls every 10 ms until it does.
		new Thread(server).start();
		Viewer.sleep(10);
		while (server.returnGeneratedPassword() == null)
			Viewer.sleep(10);
	}

	HttpURLConnection get(String path, String user, String password) throws Exception {
		// The port is read from the static WebServer.portNumber. No request is sent until the
		// response code or body is first read.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + WebServer.portNumber + "/" + path).openConnection();
		// A null user sends no Authorization header, which gives the unauthenticated case;
		// otherwise the header is "user:password" in Base64.
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
		return c;
	}

	String fetch(String path) throws Exception {
		HttpURLConnection c = get(path, server.returnGeneratedUsername(), server.returnGeneratedPassword());
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			String body = new String(in.readAllBytes());
			// Checks that the server reports the decrypted size rather than the encrypted
			// ByteSize.
			assertEquals(body.length(), c.getContentLength());
			// Joining type and body lets a single assertEquals check both.
			return c.getContentType() + " " + body;
		}
	}

	@Test
	void servesDecryptedPackageEntriesInBothCipherModes() throws Exception {
		Publish p = Fixtures.publish("index.html", "ecb.html");
		PublishedNode ecb = p.PublishedNodes.get(1);
		// The second node is switched to ECB with its own ciphertext, so one package exercises
		// both cipher modes.
		ecb.CipherMode = "ECB";
		byte[] ecbBytes = Fixtures.encryptEcb(PAGE.getBytes());
		ecb.ByteSize = ecbBytes.length;
		ecb.OriginalSize = PAGE.length();
		File pkg = Fixtures.writePackage(new File(dir, "p.impx"), Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER), p,
				Map.of("index.html", Fixtures.encryptCbc(PAGE.getBytes()), "ecb.html", ecbBytes));
		Session.packageReader = new PackageReader(pkg.getPath());
		Session.manifest = Session.packageReader.getManifest();
		Session.publish = Session.packageReader.getPublish();
		startServer();

		assertEquals("text/html " + PAGE, fetch("index.html"));
		assertEquals("text/html " + PAGE, fetch("ecb.html"));
	}

	@Test
	void servesDecryptedFilesOfAnUnpackedFolder() throws Exception {
		Fixtures.writeFolder(dir, Fixtures.manifest("c1", "Disk", Fixtures.OFFLINE_SERVER), Fixtures.publish("page.html"),
				Map.of("page.html", Fixtures.encryptCbc(PAGE.getBytes())));
		Session.manifest = XmlSerializer.deserialize(new File(dir, "manifest.xml").getPath(), Manifest.class);
		Session.publish = XmlSerializer.deserialize(new File(dir, "publish.xml").getPath(), Publish.class);
		String userDir = System.getProperty("user.dir");
		// The test points user.dir at the unpacked folder for the server, and the finally block
		// restores it so later tests see the original value.
		System.setProperty("user.dir", dir.getPath());
		try {
			startServer();
			assertEquals("text/html " + PAGE, fetch("page.html"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void servesDecryptedFilesStreamedFromTheContentServer() throws Exception {
		new File(dir, "content").mkdirs();
		Files.write(new File(dir, "content/page.html").toPath(), Fixtures.encryptCbc(PAGE.getBytes()));
		// Port 0 lets the system choose a free port, which getPort reads back.
		contentServer = new ContentServer(0, dir);
		String serverUrl = "http://127.0.0.1:" + contentServer.getPort() + "/";
		Session.manifest = Fixtures.manifest("c1", "Streaming", serverUrl);
		// Points at the content folder where the encrypted page was written.
		Session.manifest.HttpContentPath = serverUrl + "content/";
		Session.publish = Fixtures.publish("page.html");
		startServer();

		assertEquals("text/html " + PAGE, fetch("page.html"));
	}

	@Test
	void refusesMissingOrWrongCredentialsAndUnknownPaths() throws Exception {
		Session.manifest = Fixtures.manifest("c1", "Disk", Fixtures.OFFLINE_SERVER);
		Session.publish = Fixtures.publish("page.html");
		startServer();

		assertEquals(401, get("page.html", null, null).getResponseCode());
		assertEquals(401, get("page.html", server.returnGeneratedUsername(), "wrong").getResponseCode());
		// Valid credentials for a path not listed in publish give 404, not 401.
		assertEquals(404, get("other.html", server.returnGeneratedUsername(), server.returnGeneratedPassword()).getResponseCode());

		// A media player's name or session header is no credential.
		HttpURLConnection player = get("page.html", null, null);
		// Each case needs a new connection, because HttpURLConnection rejects setting request
		// properties once it has connected.
		player.setRequestProperty("User-Agent", "QuickTime/7.7");
		assertEquals(401, player.getResponseCode());
		player = get("page.html", null, null);
		player.setRequestProperty("X-Playback-Session-Id", "1");
		assertEquals(401, player.getResponseCode());
	}
}
