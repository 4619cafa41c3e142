/*
 * Presents the terms of use in a modal 500 by 500 window and blocks until the user answers. The
 * constructor builds the widgets, opens the shell and runs its own event loop until the shell is
 * disposed. Agree records acceptance through Session and disposes the shell. That ends the loop
 * and returns control to the caller, since dispose does not raise SWT.Close. Disagree or closing
 * the window calls System.exit, so the caller continues only after acceptance.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class UserAgreementDialog {
	private Display display;
	private Shell shell;
	/**
	 * Collects the terms file one character at a time; the result is shown read-only in the
	 * scrolled text area.
	 */
	private StringBuffer termsText = new StringBuffer();
	private InputStreamReader inputReader;
	private Button agreeButton;
	private Button disagreeButton;

	public UserAgreementDialog(String viewerType, Display parentDisplay) {
		display = parentDisplay;
		
		dialogInit();
		shell.open();
		agreeButton.setFocus();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	private void dialogInit() {
		shell = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setSize(500, 500);
		shell.setText("Terms of Use");
		
		shell.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(Event event) {
				System.exit(0);
			}
			
		});
		
		GridLayout layout = new GridLayout(2,false);
		shell.setLayout(layout);
		
		// dialog positioning code
		Monitor primary = display.getPrimaryMonitor();
		Rectangle monitorRect = primary.getBounds();
		// Bounds are read after setSize, so centring uses the 500 by 500 size: on a 1920 by 1080
		// monitor at the origin the shell lands at (710, 290).
		Rectangle shellRect = shell.getBounds();

		int startShellX = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
		int startShellY = monitorRect.y + (monitorRect.height - shellRect.height) / 2;

		shell.setLocation(startShellX, startShellY);
		
		Label instructionsLabel = new Label(shell, SWT.NONE);
		instructionsLabel.setText("Before using this software, you must agree to the terms of use.");
		instructionsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// SystemType_2 picks which bundled terms resource is read; any value other than "ARALOC"
		// gets the ImperiumTOS file.
		if(Session.manifest.SystemType_2.equals("ARALOC")) {
			inputReader = new InputStreamReader(JavaViewerMain.class.getResourceAsStream("/documentation/AralocTOS.txt"));
		} else {
			inputReader = new InputStreamReader(JavaViewerMain.class.getResourceAsStream("/documentation/ImperiumTOS.txt"));
		}
		
		try {
			int character = 0;
			// read returns one char as an int, or -1 at end of stream, which ends the loop.
			while((character = inputReader.read()) != -1) {
				termsText.append((char)character);
			}
			inputReader.close();
		} catch (IOException e) {
            ViewerUtilities.getStackTraceAsString(e);
		}

		ScrolledComposite termsTextComp = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
		// Spans both columns of the two-column grid; the Agree and Disagree buttons follow in the
		// next row, one per column.
		termsTextComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 5));
		termsTextComp.setExpandVertical(true);
		termsTextComp.setExpandHorizontal(true);
		
		StyledText termsTextArea = new StyledText(termsTextComp, SWT.V_SCROLL | SWT.WRAP);
		termsTextArea.setText(termsText.toString());
		termsTextArea.setEditable(false);
		termsTextComp.setContent(termsTextArea);
		
		agreeButton = new Button(shell, SWT.NONE);
		agreeButton.setText("Agree");
		
		agreeButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				Session.saveHasAgreedTermsOfUse(true);
				shell.dispose();
			}
			
		});
		
		disagreeButton = new Button(shell, SWT.NONE);
		disagreeButton.setText("Disagree");
		
		disagreeButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				System.exit(0);
			}
			
		});
	}
}
