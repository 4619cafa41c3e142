import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * An open package entry together with the package it was read from; close releases both.
 */
public class ZipEntryWrapper {
	public InputStream inputStream;
	private ZipFile zipFile;

	public ZipEntryWrapper(ZipFile zipFile, InputStream inputStream) {
		this.zipFile = zipFile;
		this.inputStream = inputStream;
	}

	public void close() {
		try {
			inputStream.close();
		} catch (Exception ex) {
		}
		try {
			zipFile.close();
		} catch (Exception ex) {
		}
	}
}
