/*
 * Runs a blocking browser login against the server's OAuth pages and returns the token carried by
 * the final redirect. getToken builds a modal shell with an embedded browser, loads the authorize
 * URL for the session's client ID, and spins the SWT event loop until the location listener sees
 * the end URL with a token and disposes the shell. A progress listener records the first completed
 * page load, which a one-shot timer, set only when the IE 9 check passes, reads to decide whether
 * to nudge a stalled page with a synthetic click and F5.
 */
import java.awt.MouseInfo;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.net.URLDecoder;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class OAuthDialog {

    private Display display;
    private Shell shell;
    /**
     * Set only by the location listener; stays null until a tokenid redirect arrives.
     */
    String token = null;
    /**
     * Written by the progress listener and read by the IE 9 timer, both running on the SWT UI
     * thread.
     */
    boolean isLoaded = false;
    
    public OAuthDialog(Display d) { display = d; }
    
    public String getToken() {
        shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.MIN | SWT.CLOSE);
        shell.setSize(1024, 768);
        // Closing the window ends the whole JVM, so getToken never returns when the user aborts
        // the login.
        shell.addListener(SWT.Close, new Listener() {  
            public void handleEvent(Event event) {
                System.exit(0);
            }
        });
        shell.setText("Login");
        ViewerUtilities.centerShell(shell);
        
        // ServerUrl is joined with no separator, so these paths come out right only if ServerUrl
        // already ends with a slash; Session.manifest must be set before this call.
        final String oauthAuthorizeUrl = Session.manifest.ServerUrl + "public/oauth/authorize";
        final String oauthEndUrl = Session.manifest.ServerUrl + "public/oauth/end";
        
        final Browser browser = new Browser(shell, SWT.NONE);
        browser.setBounds(0, 0, 1024, 768);
        
        browser.addProgressListener(new ProgressAdapter() {
            public void completed(ProgressEvent event) {
                String s = "var allLinks = document.getElementsByTagName(\'a\'); "
                        + "for (var i = 0, il = allLinks.length; i < il; i++) { " 
                        + "elm = allLinks[i]; if (elm.href == \'javascript:void(0)\') "
                        + "{ elm.removeAttribute(\'href\'); } }";
                browser.execute(s);   
                isLoaded = true;
              
            }
        });
        
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changed(LocationEvent event) {
                if (event.location.startsWith(oauthEndUrl)) {
                    if (event.location.contains("?tokenid")) {
                        // Keeps everything after "?tokenid=", e.g.
                        // ".../public/oauth/end?tokenid=ab12" gives "ab12"; disposing the shell
                        // then lets the event loop below exit and return it.
                        token = event.location.substring(event.location.indexOf("?tokenid") + 9); //9 = length of "?tokenid="
                        shell.dispose();
                    }
                    else if (event.location.contains("?error")) {
                        // An undecodable message is shown as the raw query text because the
                        // decoding failure is ignored; the shell stays open in this branch and the
                        // next.
                        String errorMessage = event.location.substring(event.location.indexOf("?error") + 7); // 7 = length of "?error="
                        try {
                            errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
                        } catch (Exception ex) {}
                        ViewerUtilities.displayErrorDialog(shell, errorMessage, true);
                    }
                    else {
                        ViewerUtilities.displayErrorDialog(shell, "Unspecified error.", true);
                    }
                }
            }

            @Override
            public void changing(LocationEvent event) {}
        });
        
        browser.setUrl(oauthAuthorizeUrl + "?clientid=" + Session.manifest.ClientID);
        
        shell.pack();
        shell.open();
        
        if (ViewerUtilities.isIEVersion9Installed()) {
            display.timerExec(5000, new Runnable() {
                public void run() {
                    // Runs once, 5 seconds after opening, and only if no page has finished
                    // loading; it clicks 10 pixels inside the browser's client area and then
                    // restores the pointer.
                    if (!isLoaded) {
                        Point p = new Point(browser.getClientArea().x + 10, browser.getClientArea().y + 10);
                        final Panel panel = new Panel();
                        panel.setBounds(shell.getBounds().x, shell.getBounds().y + 20, shell.getBounds().width, shell.getBounds().height);
                        SwingUtilities.convertPointToScreen(p, panel);
    
                        try {
                            Point originalP = MouseInfo.getPointerInfo().getLocation();
                            Robot robot = new Robot();
    
                            robot.mouseMove(p.x, p.y);
                            robot.mousePress(InputEvent.BUTTON1_MASK);
                            robot.mouseRelease(InputEvent.BUTTON1_MASK);
                            
                            robot.mouseMove(originalP.x, originalP.y);
                        } catch (Exception ex) {}
                        
                        Event event = new Event();
                        event.type = SWT.KeyDown;
                        event.keyCode = SWT.F5;
                        if (!isLoaded)
                            display.post(event);
                    }           
                }
            });
        }
        
        // Set up the event loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                // If no more entries in the event queue
                display.sleep();
            }
        }
        return token;
    }
}
