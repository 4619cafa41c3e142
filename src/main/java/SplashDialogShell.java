/*
 * Shows a small modal splash window with the logo and a prompt, and blocks in its constructor
 * until a key press disposes it. The constructor builds the widgets through dialogInit, centers
 * the shell on the primary monitor and then runs the SWT event loop, so control returns to the
 * caller only after the shell is gone. A key press disposes the shell and lets the caller go on,
 * while closing the window ends the whole process. On macOS a Command-Shift press first shows an
 * error dialog when the manifest turns screen capture off.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class SplashDialogShell
{   
    private Display display;
    private Shell shell;
    private Label imageLabel;
    private Label messageLabel;
    private Composite banner;
    private Composite body;
    private int startShellX;
    private int startShellY;
    
    public SplashDialogShell(Display parentDisplay) 
    {
        display = parentDisplay;
        dialogInit();
                
        Monitor primary = display.getPrimaryMonitor();
        Rectangle monitorRect = primary.getBounds();
        Rectangle shellRect = shell.getBounds();
        // Centers on the primary monitor: for a 1920x1080 monitor at 0,0 and the 250x125 shell, x
        // is (1920-250)/2 = 835 and y is (1080-125)/2 = 477 after integer division.
        startShellX = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
        startShellY = monitorRect.y + (monitorRect.height - shellRect.height) / 2;
        shell.setLocation(startShellX, startShellY);
        
        //run the event loop until the shell is disposed
        shell.open();        
        // Blocks the constructor until the shell is disposed, sleeping whenever no event is
        // pending.
        while (!shell.isDisposed()) 
            if (!display.readAndDispatch()) 
                display.sleep();
    }
        
    /**
     * Creates and sizes the shell, so it must run before the constructor reads the shell bounds.
     */
    private void dialogInit() 
    {
        shell = new Shell(display, SWT.APPLICATION_MODAL);      
        shell.setSize(250,125);
        
        //add image to the shell
        ViewerUtilities.setShellImage(shell);
                
        //closing the splash terminates the application
        shell.addListener(SWT.Close, new Listener() {
            // Fires only on a close request such as the window's close control; shell.dispose() in
            // the key listener sends no SWT.Close, so a key press never exits.
            @Override
            public void handleEvent(Event event) {
                
                //stop application
                System.exit(0);
            }
        });
        
        Listener keyListener = new Listener() {
            public void handleEvent(Event event) {                     
                //special handling of key: command-shift
                if ((OsUtil.isMac()) &&                 
                    (Session.manifest.EnableScreenCapture == false) && 
                    ViewerUtilities.isCommandShiftDown(event)) {
                        // The dialog comes first, and the shell is disposed after it either way,
                        // so the event loop still ends.
                        ViewerUtilities.displayErrorDialog(shell, "Illegal key sequence of Command-Shift detected.", true);                       
                }
                
                // any key closes the splash
                shell.dispose();
            }
        };
        
        // The listener sits on the shell itself and relies on the forceFocus call at the end to
        // receive keystrokes.
        shell.addListener(SWT.KeyDown, keyListener);
        
        //shell manager
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 5;
        shell.setLayout(layout);
        
        //banner section
        banner = new Composite(shell, SWT.NONE);
        banner.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        GridData bannerData = new GridData(GridData.FILL_HORIZONTAL);
        // Reads the 250 pixel width set above, so setSize must come before this line.
        bannerData.widthHint = shell.getBounds().width;
        banner.setLayoutData(bannerData);
        
        GridLayout bannerLayout = new GridLayout(1, false);
        bannerLayout.horizontalSpacing = 20;
        bannerLayout.marginLeft = 10;
        bannerLayout.marginRight = 10;
        banner.setLayout(bannerLayout);
        
        //banner logo               
        imageLabel = new Label(banner, SWT.NONE);
        imageLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        GridData imageData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        imageLabel.setLayoutData(imageData);
                   
        //Title bar
        shell.setText("ARALOC");
        
        //Get client image
        try
        {
            // The logo bytes pass through an AWT image and a BufferedImage into SWT image data; a
            // failure at any step is caught below and leaves the label without an image.
            Image companyLogo = Toolkit.getDefaultToolkit().createImage(Session.manifest.LogoBytes);
            BufferedImage companyLogoBuffered = ViewerUtilities.toBufferedImage(companyLogo);
            final org.eclipse.swt.graphics.Image swtImage = new org.eclipse.swt.graphics.Image(display, ViewerUtilities.convertToSWT(companyLogoBuffered));
            imageLabel.setImage(swtImage);
            // SWT images hold native resources that garbage collection does not free, so the image
            // is disposed along with its label.
            imageLabel.addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    swtImage.dispose();
                }
            });
        }
        catch (Exception e)
        {
            ViewerUtilities.getStackTraceAsString(e);
        }

        //divider
        Label separator = new Label (shell,SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
        separator.setLayoutData(separatorData);
                
        //body section
        body = new Composite(shell,SWT.NONE);
        GridData bodyData = new GridData( GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_BOTH);
        // Reserves 75 pixels of height for the message area below the separator.
        bodyData.heightHint = 75;
        body.setLayoutData(bodyData);
        
        GridLayout bodyLayout = new GridLayout(1, false);
        bodyLayout.marginTop = 0;
        bodyLayout.marginLeft = 10;
        bodyLayout.marginRight = 10;
        bodyLayout.marginBottom = 0;
        body.setLayout(bodyLayout);
        
        //label that displays request message
        messageLabel = new Label(body, SWT.WRAP);
        messageLabel.setText("Press any key to continue");
        messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        
        // Gives the shell keyboard focus so the KeyDown listener gets the first key press.
        shell.forceFocus();
    }   
}
