import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class AboutViewerDialog {
	private int startPositionX;
	private int startPositionY;
	private Display display;
	private Shell shell;
	private String viewerType;
	private Image image = null;
	private Calendar cal = new GregorianCalendar();

	// layout components
	private Composite banner;
	private Composite body;
	
	/**
	 * Constructor
	 * @param startPositionX x-coordinate where dialog appears on screen
	 * @param startPositionY y-coordinate where dialog appears on screen
	 * @param display Display
	 * @param viewerType IMPERIUM or ARALOC
	 */
	public AboutViewerDialog(int startPositionX, int startPositionY, Display display, String viewerType) {
		this.startPositionX = startPositionX;
		this.startPositionY = startPositionY;
		this.display = display;
		this.viewerType = viewerType;
		dialogInit();
	}
	
	private void dialogInit() {
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setLayout(layout);
		// The pack call at the end resizes the shell to its preferred size, so this 350 by 225
		// size holds only until then.
		shell.setSize(350, 225);
		shell.setLocation(startPositionX, startPositionY);
		shell.setText("About - Content Rights Management");
		ViewerUtilities.setShellImage(shell);

		banner = new Composite(shell, SWT.NONE);
		banner.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		banner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		banner.setLayout(new GridLayout(1, false));
		// viewerType must be non-null because equals is called on it; any value other than
		// "ARALOC" gets the imperium logo.
		if (viewerType.equals("ARALOC")) {
			image = new Image(display, JavaViewerMain.class.getResourceAsStream("/images/araloc.png"));
		}
		else {
			image = new Image(display, JavaViewerMain.class.getResourceAsStream("/images/imperium.png"));
		}
		Label imageLabel = new Label(banner, SWT.SINGLE);
		imageLabel.setImage(image);
		// The Image is an operating system resource that the label does not free, so it is
		// disposed when the label is disposed.
		imageLabel.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				image.dispose();
			}
		});
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.NONE, true, true));
		Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		body = new Composite(shell, SWT.NONE);
		body.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		body.setLayout(new GridLayout(1, false));
		
		// The version line is left out when the program runs under Java Web Start.
		if (OsUtil.isJavaWebStart() == false) {
			Label versionLabel = new Label(body, SWT.SINGLE);
			versionLabel.setText("Product Version: " + ViewerUtilities.getVersionNumber());		
		}
		
		Label disclaimerArea = new Label(body, SWT.WRAP);
		disclaimerArea.setText("Warning: This computer program is protected by copyright law.\nUnauthorized reproduction or distribution of this program, or any \nportion of it, may result in severe civil and criminal penalties, and will\nbe prosecuted to the maximum extent possible under law.");

		Label copywrightLabel = new Label(body, SWT.NONE);
		// The year comes from cal, so it follows the machine clock at the moment the dialog was
		// built.
		copywrightLabel.setText("Copyright \u00A9 "+cal.get(Calendar.YEAR)+" Example Software, LLC");

		Button okButton = new Button(body, SWT.NONE);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Disposing the shell closes the dialog and disposes every child, including the
				// logo label.
				shell.dispose();
			}
		});
		okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));

		shell.pack();
		shell.open();
	}
}
