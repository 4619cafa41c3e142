/*
 * Shows a modal dialog that asks for an email address and sends a forgot-password request to the
 * server. The constructor builds the widgets through dialogInit, opens the shell and then runs its
 * own event loop, so it returns only after the dialog is disposed. The submit listener validates
 * the field, checks connectivity against Session.manifest.ServerUrl, calls the ServerProxy made
 * from the constructor's URL, and either closes the dialog or clears the field depending on the
 * server's message.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Text;

public class PasswordResetDialog {
    private Display display;
    private Shell shell;
    private Button submitButton;
    private Label emailLabel;
    private Label spacingLabel;
    private Text emailText;
    private ForgotPasswordRequest passwordReq = new ForgotPasswordRequest();
    private ForgotPasswordResponse passwordResponse = null;
    private ServerProxy serverProxy = null;

    private int startShellX;
    private int startShellY;
    /**
     * Prefix of a server reply that counts as success; the submit handler closes the dialog only
     * when the message starts with it.
     */
    private String passwordReset = "Your credentials have been sent to";
    
    /**
     * Point size for bold labels, raised to 13 on Mac OS X in the constructor.
     */
    int fontSize = 11;
    
    public PasswordResetDialog(Display parentDisplay, int startX, int startY, String serverUrl) {
        display = parentDisplay;
        startShellX = startX;
        startShellY = startY;
        
        serverProxy = new ServerProxy(serverUrl);
        
        if (OsUtil.getCurrentOS().equals(OsUtil.OperatingSystem.MacOSX))
            fontSize = 13;
        
        dialogInit();
        shell.open();

        // Set up the event loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                // If no more entries in the event queue
                display.sleep();
            }
        }
    }
    
    private void dialogInit() {
        GridData labelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        GridData spacingData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 2);
        
        shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("Reset Password");
        shell.setSize(300, 125);
        ViewerUtilities.setShellImage(shell);
        
        Monitor primary = display.getPrimaryMonitor();
        Rectangle monitorRect = primary.getBounds();
        Rectangle shellRect = shell.getBounds();
        // Centers on the primary monitor and lifts 25 pixels, replacing the values passed to the
        // constructor; e.g. a 1920x1080 monitor at 0,0 and a 300x125 shell give x = 810 and y =
        // 477 - 25 = 452.
        startShellX = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
        startShellY = monitorRect.y + (monitorRect.height - shellRect.height) / 2 - 25;
        
        // Three columns: the email label takes one and the text field spans two, with spacer
        // labels padding the rows around them.
        GridLayout layout = new GridLayout(3, false);
        shell.setLayout(layout);
        shell.setLocation(startShellX, startShellY);
        
        spacingLabel = new Label(shell, SWT.NONE);
        spacingLabel.setLayoutData(spacingData);
        //email row
        emailLabel = new Label(shell, SWT.NONE);
        emailLabel.setText("Email");
        emailLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
        emailLabel.setLayoutData(labelData);
        setLabelFont(emailLabel);
        
        emailText = new Text(shell, SWT.BORDER);
        emailText.setTextLimit(100);
        emailText.setLayoutData(textData);
       
        spacingLabel = new Label(shell, SWT.NONE);
        spacingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 2));
        
        spacingLabel = new Label(shell, SWT.NONE);
        spacingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1)); 
      
        submitButton = new Button(shell, SWT.NONE);
        submitButton.setText("Submit");
        submitButton.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, true, false, 1, 1));
        // As the default button, pressing Enter in the text field triggers the same submit
        // handler.
        shell.setDefaultButton(submitButton);
        submitButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only an exactly empty field is rejected; spaces alone pass through to the
                // server.
                if (emailText.getText().equals("")) {
                    ViewerUtilities.displayErrorDialog(shell, "Email address must be entered to reset password.");
                }
                else {
                    // Session.manifest must be set; without a reachable server nothing is sent.
                    if (OsUtil.isInternetConnected(Session.manifest.ServerUrl)) {
                        passwordReq.ClientID = Session.manifest.ClientID;
                        passwordReq.Email = emailText.getText();
                           
                        passwordResponse = serverProxy.forgotPassword(passwordReq);
                        
                        if (passwordResponse == null) {
                            ViewerUtilities.displayErrorDialog(shell, "Error sending password reset.  Please try again.");
                        }
                        else {
                            ViewerUtilities.displayInfoDialog(shell, passwordResponse.Message);
                            // Success replies close the dialog; any other message has already been
                            // shown, and the field is cleared for another attempt.
                            if (passwordResponse.Message.startsWith(passwordReset))
                                shell.dispose();
                            else
                                emailText.setText("");
                        }
                    }
                    else {
                        ViewerUtilities.displayErrorDialog(shell, "Internet connection was lost. Password has not been reset.");
                    }
                }
            }
        });
    }
    
    /**
     * Copies the label's current font data with height fontSize and bold style into a new Font,
     * which is disposed together with the label because SWT fonts hold native resources that are
     * not freed automatically.
     */
    private void setLabelFont(Label currentLabel) {
        Font initialFont = currentLabel.getFont();
        FontData[] fontData = initialFont.getFontData();
        
        for (int i = 0; i < fontData.length; i++) {
            fontData[i].setHeight(fontSize);
            fontData[i].setStyle(SWT.BOLD);
        }
        
        final Font newFont = new Font(display, fontData);
        currentLabel.setFont(newFont);
        currentLabel.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                newFont.dispose();
            }
        });
    }
}
