import java.util.TimerTask;

/**
 * Timer task that records the URL the current browser shows, so the temp-files task clears its
 * cache entries.
 */
public class HistoryHandler extends TimerTask {

	@Override
	public void run() {
		try {
			final String[] url = new String[1];
			JavaViewerMain.display.syncExec(new Runnable() {
				public void run() {
					if (Session.parentApp.webBrowser != null && !Session.parentApp.webBrowser.isDisposed())
						url[0] = Session.parentApp.webBrowser.getUrl();
				}
			});
			if (!ViewerUtilities.isNullOrEmpty(url[0]))
				Session.parentApp.tempFilesHandler.addUrlsVisitedEntry(url[0]);
		} catch (Exception ex) {
		}
	}
}
