import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.TimerTask;

/**
 * Timer task that empties the system clipboard while the viewer has focus, so neither copied
 * content nor a screen capture leaves it, unless the manifest enables screen capture.
 */
public class ClipboardHandler extends TimerTask {
	private Clipboard clipboard;

	public ClipboardHandler(Clipboard clipboard) {
		this.clipboard = clipboard;
	}

	@Override
	public void run() {
		try {
			if (JavaViewerMain.isFocused && !Session.manifest.EnableScreenCapture)
				clipboard.setContents(new StringSelection(""), null);
		} catch (Exception ex) {
			// The clipboard may be busy; the next run tries again.
		}
	}
}
