/*
 * Shows a modal SWT message box with a wrapped label and an OK button, and blocks the caller until
 * it closes. Each call to show builds a fresh Shell, optionally kept on top as the constructor's
 * flag requests, and centers it with ViewerUtilities.centerShell. It then runs the display's event
 * loop until the OK button or the close control disposes the shell.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class InfoDialog {
	private Display display;
	private Shell dialog;
	private boolean onTop;
	
	public InfoDialog(Display display, boolean alwaysOnTop) {
		this.display = display;
		onTop = alwaysOnTop;
	}
	
	public void show(String message)
	{
		if(onTop)
			dialog = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.ON_TOP);
		else
			dialog = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		dialog.setLayout(layout);
		dialog.setText("Message");
		dialog.addListener(SWT.Close, new Listener() {
			public void handleEvent(final Event event) {
				if(!dialog.isDisposed())
					dialog.dispose();
			}
		});
		
		Label label = new Label(dialog, SWT.WRAP);
		GridData messageData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		label.setLayoutData(messageData);
		label.setText(message);
		
		Composite composite = new Composite(dialog, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		
		Button ok = new Button(composite, SWT.PUSH);
		ok.setText("OK");
		GridData buttonData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		buttonData.widthHint = 75;
		buttonData.heightHint = 25;
		ok.setLayoutData(buttonData);
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if(!dialog.isDisposed())
					dialog.dispose();
			}
		});
		
		dialog.pack();
		ViewerUtilities.centerShell(dialog);
		dialog.open();
		
		// The loop dispatches events for the whole display until disposal, so show returns only
		// then; as SWT requires, it must run on the display's UI thread.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}
}
