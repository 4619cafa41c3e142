/*
 * Scans running processes on a timer and reports listed screen-capture and sharing tools through
 * ViewerUtilities.softwareDetected. run picks the Mac check, which searches ps x output, or the
 * Windows check, which matches tasklist image names and also asks user32 through JNA about a WebEx
 * window and a remote session. Session.manifest must be set before construction and is read again
 * on each run for the WebEx permission.
 */
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TimerTask;

public class ProcessHandler extends TimerTask implements Runnable {
    
    /**
     * JNA binds these methods to the user32 functions of the same names when the interface is
     * first used, which only happens on the Windows path.
     */
    public interface User32 extends StdCallLibrary {
        User32 INSTANCE = Native.loadLibrary("user32", User32.class);

        int FindWindowA(String lpClassName, String lpWindowName);
        int GetSystemMetrics(int index);
    }
    
    private String[] windowsBlockedProcesses = {"recorder.exe","hprsnap6.exe","camrecorder.exe","camtasiastudio.exe","snagit32.exe",
            "adobecaptivate.exe","snippingtool.exe","wmenc.exe","sscapture.exe","videocapture.exe",
            "ultravnc.exe","krut.exe","screenrecorder.exe","recorderchecker.exe","flashback recorder.exe",
            "wink20.exe","esr.exe","screen~1.exe","screen recorder gold.exe","democreator.exe","vlc.exe",
            "fraps.exe","tipc.exe","jing.exe","wink.exe", "fscapture.exe"};
    private String[] macBlockedProcesses = {"grab","screenshow","captivate","screenrecord","screentool","snapclip",
            "snapzpro", "hypersnap", "hypercam", "camtasia", "snagit", "sneakpeak", "constrictor", 
            "copernicus", "ishowu", "paparazzi", "screenography", "screenshot helper", "snapndrag", 
            "snapweb", "timed screenshot", "copernicus", "skitch", "capture me", "captureit", "ishowu", 
            "screenflick", "screenium", "screen mimic", "snapz pro x", "screenflow", "webex"};
    private boolean isLocal;
    
    public ProcessHandler() {
        isLocal = Session.manifest.ServerUrl.startsWith("http://localhost");
    }
    
    @Override
    public void run() {
        // Any OS other than Mac OS X, including ones OsUtil reports as Unknown, takes the Windows
        // path.
        if (OsUtil.isMac())
            checkMacProcesses();
        else
            checkWindowsProcesses();
    }
    
    private void checkWindowsProcesses(){
        // Any exception, such as tasklist failing to start or user32 not loading, ends this run
        // silently and skips the checks after it.
        try{
            String processLine = "";
            Process p = Runtime.getRuntime().exec(new String[] {"tasklist.exe", "/nh", "/fo", "csv"});
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    
            while ((processLine = input.readLine()) != null) {
                // The image name is the first quoted field, spaces included. It is lowercased and
                // compared for exact equality.
                if (processLine.indexOf("\",") > -1) {
                    // E.g. a line "Snagit32.exe","4412","Console",... yields snagit32.exe, which
                    // matches an entry and is reported under that entry's name.
                    processLine = processLine.substring(1, processLine.indexOf("\",")).toLowerCase();
                    for (int y = 0; y < windowsBlockedProcesses.length; y++) {
                        if (windowsBlockedProcesses[y].toLowerCase().equals(processLine)) {
                            ViewerUtilities.softwareDetected(windowsBlockedProcesses[y]);
                        }
                    }
                }
            }
            input.close();
            p.destroy();
            
            //check for webex
            int handle = User32.INSTANCE.FindWindowA("CPfwMainFrame", null);
            if (handle > 0 && !Session.manifest.AllowWebExSharing)
                ViewerUtilities.softwareDetected("WebEx");
            
            //check for remote desktop
            if (!isLocal) {
                int remoteSession = User32.INSTANCE.GetSystemMetrics(0x1000);
                if (remoteSession > 0) {
                    ViewerUtilities.softwareDetected("Remote Desktop");
                }
            }
        } catch (Exception err){
        }
    }
    
    private void checkMacProcesses(){
        try {
            String processLine = "";
            Process p = Runtime.getRuntime().exec("ps x");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    
            while ((processLine = input.readLine()) != null) {
                // Matching is by substring over the whole lowercased line, paths and arguments
                // included, so one line can report several entries and a short name like grab can
                // match inside a longer word.
                if (!processLine.trim().equals("")) {
                    processLine = processLine.toLowerCase();
                    for (int x = 0; x < macBlockedProcesses.length; x++) {
                        if (processLine.contains(macBlockedProcesses[x])) {
                            if (!macBlockedProcesses[x].equalsIgnoreCase("webex") || //not webex, or
                                    !Session.manifest.AllowWebExSharing)                 //webex sharing not allowed
                                ViewerUtilities.softwareDetected(macBlockedProcesses[x]);
                        }
                    }
                }
            }
            input.close();
            p.destroy();
        } catch (Exception err){}
    }

}
