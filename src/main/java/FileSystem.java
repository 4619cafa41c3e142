import java.io.File;

public class FileSystem {
	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/**
	 * The extension with its dot, for example ".impx"; empty when the name has none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	public static void createDirectory(String path) {
		new File(path).mkdirs();
	}

	public static void delete(String path) {
		new File(path).delete();
	}
}
