/*
 * Builds the inputs that the viewer tests open: manifests and publish trees, AES-encrypted file
 * bodies, zipped packages, unpacked folders, and the XML files placed in the viewer's data folder
 * or the content server's folder. Each builder returns the object or file it wrote, so a test can
 * adjust it further. Files on disk are written through XmlSerializer, and cacheLicense also writes
 * app info beside the licence, as an online run would have left it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the content that tests open: manifests, publish info, encrypted files, packages, unpacked
 * folders, and (test code only, behind the licence check) a cached licence.
 */
public class Fixtures {
	public static final byte[] KEY = "0123456789abcdef".getBytes();
	public static final String OFFLINE_SERVER = "http://127.0.0.1:1/";

	/**
	 * Only the ID, distribution type and server URL vary; every manifest gets private activation,
	 * an active order and client ID client1.
	 */
	public static Manifest manifest(String contentID, String distributionType, String serverUrl) {
		Manifest m = new Manifest();
		m.ContentID = contentID;
		m.ContentTitle = "Sample Content";
		m.ViewerName = "Example Viewer";
		m.SystemType_2 = "IMPERIUM";
		m.ActivationType_2 = "Private";
		m.DistributionType_2 = distributionType;
		m.ClientOrderStatus = "Active";
		m.ClientID = "client1";
		m.ServerUrl = serverUrl;
		m.EnableMultiDocumentViewing = true;
		return m;
	}

	/** A publish info with the given files at the root, the first one the startup file. */
	public static Publish publish(String... names) {
		Publish p = new Publish();
		p.PublishID = "p1";
		// names[0] becomes the startup file, so at least one name is required; an empty call
		// throws ArrayIndexOutOfBoundsException.
		p.StartupFile = names[0];
		p.PublishedNodes = new PublishedNodeCollection();
		for (String name : names)
			p.PublishedNodes.add(node(name));
		return p;
	}

	public static PublishedNode node(String name) {
		PublishedNode n = new PublishedNode();
		n.Name = name;
		n.UnderlyingName = "";
		return n;
	}

	/**
	 * The output is the plain length as a 4-byte little-endian int, then a random 16-byte IV, then
	 * the padded CBC ciphertext; a 9-byte input gives 4 + 16 + 16 = 36 bytes.
	 */
	public static byte[] encryptCbc(byte[] plain) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(plain.length).array());
		out.write(iv);
		out.write(c.doFinal(plain));
		return out.toByteArray();
	}

	/**
	 * Returns only the ciphertext, with no length prefix or IV; PKCS5 padding always adds bytes,
	 * so 16 plain bytes yield 32.
	 */
	public static byte[] encryptEcb(byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return c.doFinal(plain);
	}

	public static File writePackage(File file, Manifest manifest, Publish publish, Map<String, byte[]> entries) throws Exception {
		// The manifest and publish entries come first, then each extra entry under its own name,
		// which may hold a slash as in docs/a.html; closing the stream finishes the zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			XmlSerializer.serialize(zip, manifest);
			zip.putNextEntry(new ZipEntry("publish.xml"));
			XmlSerializer.serialize(zip, publish);
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
			}
		}
		return file;
	}

	public static File writeFolder(File folder, Manifest manifest, Publish publish, Map<String, byte[]> resources) throws Exception {
		// Files.write does not create folders, so the resources folder is made before any resource
		// is written.
		new File(folder, "resources").mkdirs();
		XmlSerializer.serialize(new File(folder, "manifest.xml").getPath(), manifest);
		XmlSerializer.serialize(new File(folder, "publish.xml").getPath(), publish);
		for (Map.Entry<String, byte[]> e : resources.entrySet())
			Files.write(new File(folder, "resources/" + e.getKey()).toPath(), e.getValue());
		return folder;
	}

	/** The viewer's data folder for APPDATA, as Session.getMetaDataDirectory builds it. */
	public static File metaData(File appData) {
		return new File(appData, "ExampleVendor/ExampleViewer");
	}

	/**
	 * Test code only: a licence as an earlier activation would have cached it, with the app info
	 * that the same online run cached.
	 */
	public static License cacheLicense(File appData, String contentID) {
		// The licence goes in a folder named after the content ID inside the data folder, and its
		// own path is stored in the licence before it is serialised there.
		File dir = new File(metaData(appData), contentID);
		dir.mkdirs();
		License l = new License();
		l.ContentID = contentID;
		l.UserID = "user1";
		l.IsAuthorized = true;
		// The same key as the encrypt helpers, so content built here decrypts with this licence.
		l.EncryptionKey = KEY;
		l.FilePath = new File(dir, "license.xml").getPath();
		XmlSerializer.serialize(l.FilePath, l);
		cacheAppInfo(appData, "1.0");
		return l;
	}

	public static ViewerApplication appInfo(String requiredVersion) {
		ViewerApplication app = new ViewerApplication();
		app.RequiredVersion = requiredVersion;
		app.DownloadUrl = "http://127.0.0.1:1/setup";
		app.ClientPreferences = new ClientPreferences();
		return app;
	}

	public static void cacheAppInfo(File appData, String requiredVersion) {
		XmlSerializer.serialize(new File(metaData(appData), "appinfo.xml").getPath(), appInfo(requiredVersion));
	}

	/** The content server stand-in's data folder: the manifest under its content ID, and the app info. */
	public static ViewerApplication serverData(File folder, Manifest manifest) {
		// The content ID folder is made first, because serialising into it needs the folder to
		// exist.
		new File(folder, manifest.ContentID).mkdirs();
		XmlSerializer.serialize(new File(folder, manifest.ContentID + "/manifest.xml").getPath(), manifest);
		ViewerApplication app = appInfo("1.0");
		XmlSerializer.serialize(new File(folder, "appinfo.xml").getPath(), app);
		return app;
	}

	public static void agreeTerms(File appData) {
		UserAgreement u = new UserAgreement();
		u.HasAgreed = true;
		// Viewer.reset recreates only APPDATA, so the viewer's subfolder is made before the
		// agreement file is written into it.
		metaData(appData).mkdirs();
		XmlSerializer.serialize(new File(metaData(appData), "useragreement.xml").getPath(), u);
	}
}
