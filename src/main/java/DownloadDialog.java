import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal progress window for a package download. The download runs on a worker thread while the
 * window's event loop runs; download returns the saved file's path, or null when it fails.
 */
public class DownloadDialog {
	private Display display;
	private Shell shell;
	private ProgressBar progressBar;
	private String filePath = null;

	public DownloadDialog(Display display) {
		this.display = display;
	}

	/**
	 * The file takes the name that ends the URL. With keep set it goes to the user's home folder,
	 * otherwise to the temp folder, and is deleted when the viewer exits.
	 */
	public String download(final String url, final String cookie, final int sizeInBytes, final boolean keep) {
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		final File file = new File(System.getProperty(keep ? "user.home" : "java.io.tmpdir"), name);

		shell = new Shell(display, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText("Downloading");
		shell.setLayout(new GridLayout(1, false));
		ViewerUtilities.setShellImage(shell);
		Label label = new Label(shell, SWT.NONE);
		label.setText("Downloading " + name);
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 300;
		progressBar.setLayoutData(barData);
		shell.pack();
		ViewerUtilities.centerShell(shell);
		shell.open();

		new Thread(new Runnable() {
			public void run() {
				try {
					URLConnection connection = new URL(url).openConnection();
					if (!ViewerUtilities.isNullOrEmpty(cookie))
						connection.setRequestProperty("Cookie", cookie);
					InputStream in = connection.getInputStream();
					long length = connection.getContentLengthLong();
					final int maximum = length > 0 ? (int) length : sizeInBytes;
					update(-1, maximum);

					if (!keep)
						file.deleteOnExit();
					try (OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						int read;
						int done = 0;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							done += read;
							update(done, maximum);
						}
					} finally {
						in.close();
					}
					filePath = file.getPath();
				} catch (Exception ex) {
					ViewerUtilities.getStackTraceAsString(ex);
					file.delete();
				}
				display.asyncExec(new Runnable() {
					public void run() {
						shell.dispose();
					}
				});
			}
		}).start();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return filePath;
	}

	private void update(final int selection, final int maximum) {
		display.asyncExec(new Runnable() {
			public void run() {
				if (progressBar.isDisposed())
					return;
				if (maximum > 0)
					progressBar.setMaximum(maximum);
				if (selection >= 0)
					progressBar.setSelection(selection);
			}
		});
	}
}
