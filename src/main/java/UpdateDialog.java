/*
 * Shows a modal prompt with a message, an OK button that opens the download link, a Cancel button
 * and a "Don't remind me again" checkbox. show first loads the saved preferences from the user
 * agreement file and returns at once if the install message is hidden. Every way of closing the
 * window raises SWT.Close. Its listener writes the checkbox state back to the same file and then
 * ends the whole process with System.exit, so once the dialog has appeared, show never returns
 * normally.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class UpdateDialog {
	
	private Display display;
	private Shell dialog;
	/**
	 * Read by saveUserAgreement when the window closes; it is created in show before the shell
	 * opens, so it exists by the time any close event arrives.
	 */
	private Button dontRemind;
	/**
	 * Loaded afresh by each call to show; saveUserAgreement changes this same instance before
	 * writing it out.
	 */
	private UserAgreement userAgreement;
	private boolean onTop;
	
	public UpdateDialog(Display parentDisplay, boolean alwaysOnTop) {
		display = parentDisplay;
		onTop = alwaysOnTop;
	}
	
	public void show(String message) {
		
		// Check if the user wishes to have this dialog supressed
		loadUserAgreement();
		
		// Do not show this dialog again if the user wishes to supress it
		if(userAgreement.HideInstallMessage) {
			return;
		}
		
		// SWT.ON_TOP keeps the dialog above other windows when the caller asked for it; both
		// variants are application modal.
		if(onTop) {
			dialog = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.ON_TOP);
		} else {
			dialog = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL);
		}
		
		GridLayout layout = new GridLayout(1,false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		dialog.setLayout(layout);
		dialog.setText("Message");
		
		// Shell.close, whether from OK, Cancel or the title bar, fires this event, so every exit
		// path saves the preference and terminates the JVM.
		dialog.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(Event event) {
				saveUserAgreement();
				System.exit(0);
			}
			
		});
		
		Label label = new Label(dialog, SWT.WRAP);
		GridData messageData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		label.setLayoutData(messageData);
		label.setText(message);
		
		Composite composite = new Composite(dialog, SWT.None);
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		
		Button ok = new Button(composite, SWT.PUSH);
		ok.setText("OK");
		
		GridData buttonData = new GridData(SWT.CENTER,SWT.CENTER,false,false);
		buttonData.widthHint = 75;
		buttonData.heightHint = 25;
		ok.setLayoutData(buttonData);
		
		ok.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				try {
					if(OsUtil.isMac()) {
						// On macOS the URL is passed to the open command; elsewhere SWT's
						// Program.launch opens it with the system's handler.
						Runtime.getRuntime().exec(new String[] { "open", Session.appInfo.DownloadUrl });
					} else {
						String downloadUrl = Session.appInfo.DownloadUrl;
						// A 64-bit JRE swaps every "Setup.exe" in the URL for "Setup64.exe", so
						// ".../AppSetup.exe" becomes ".../AppSetup64.exe"; a URL without that text
						// is launched unchanged.
						if (OsUtil.is64BitJRE()) {
							downloadUrl = downloadUrl.replace("Setup.exe",
									"Setup64.exe");
						}
						Program.launch(downloadUrl);
					}
				} catch (Exception ex) {
				}
				// Any launch exception is caught and ignored above, so the dialog closes either
				// way.
				dialog.close();
			}
			
		});
		
		Button cancel = new Button(composite, SWT.PUSH);
		cancel.setText("Cancel");
		// Cancel reuses the same 75 by 25 size hints as OK.
		cancel.setLayoutData(buttonData);
		
		cancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				dialog.close();
			}
			
		});
		
		dontRemind = new Button(dialog, SWT.CHECK);
		GridData checkData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
		dontRemind.setLayoutData(checkData);
		dontRemind.setText("Don't remind me again");
		
		dialog.pack();
		ViewerUtilities.centerShell(dialog);
		dialog.open();
		
		// Blocks the caller until the shell is disposed; the close listener exits the process
		// before that can happen.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
	}
	
	private void loadUserAgreement() {
		// With no saved file, default flags are used, so HideInstallMessage is false and the
		// dialog is shown.
		if(FileSystem.exists(Session.userAgreementFilePath)) {
			userAgreement = 
					XmlSerializer.deserialize(Session.userAgreementFilePath, UserAgreement.class);
		} else {
			userAgreement = new UserAgreement();
		}
	}
	
	private void saveUserAgreement() {
		userAgreement.HideInstallMessage = dontRemind.getSelection();
		XmlSerializer.serialize(Session.userAgreementFilePath, userAgreement);
	}

}
