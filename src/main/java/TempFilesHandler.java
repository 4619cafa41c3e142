/*
 * Clears cached traces on each timer run: on macOS it deletes the viewer's cache database and
 * journal, and on other systems it takes the Windows path. On Windows with Url distribution it
 * calls Delete_IECache from Cleanup.dll on a 32-bit JRE, and otherwise it deletes the cache entry
 * of each recorded URL through wininet. Any exception in a run is discarded.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class TempFilesHandler extends TimerTask implements Runnable
{
    private ArrayList<String> urlsVisited = new ArrayList<String>();
    /**
     * Evaluated when the handler is constructed, so Session.manifest must already be loaded by
     * then.
     */
    private boolean deleteAll = (Session.manifest.DistributionType_2.equals("Url"));
    
    //deletes individual URL cache entries
    public interface WinInet extends StdCallLibrary 
    {  
        /**
         * The library loads when INSTANCE is first used.
         */
        WinInet INSTANCE = Native.loadLibrary("wininet",WinInet.class);  
        boolean DeleteUrlCacheEntry(String url);
    }  
    
    public interface Cleanup extends Library 
    {  
        Cleanup INSTANCE = Native.loadLibrary(Session.metaDataPath + "\\Cleanup.dll",Cleanup.class);
        void Delete_IECache(boolean deleteHistory, boolean deleteCookies);
    }  

    @Override
    public void run() 
    {      
        try
        {
            if(OsUtil.isMac())
            {
                deleteTempMacFiles();           
            }
            else 
            {
                //we are only concerned with Windows and Mac. Default to Windows
                deleteTempWindowsFiles();
            }  
        }
        catch (Exception ex){}
    }
    
   
    private void deleteTempWindowsFiles()
    {
        //only for URLs
        if (deleteAll)
        {
            if (!OsUtil.is64BitJRE())
                Cleanup.INSTANCE.Delete_IECache(true, false);
        }
        else
        {
            // URLs whose entry was deleted leave the list, and failed ones stay for the next run.
            for (int x=0;x<urlsVisited.size();x++)
            {
                boolean success = WinInet.INSTANCE.DeleteUrlCacheEntry(urlsVisited.get(x));
                
                if (success)
                {
                    urlsVisited.remove(urlsVisited.get(x));
                    // Steps back because the removal shifts the next URL into x: with [a,b,c],
                    // removing a at x=0 makes x -1 and then 0, which now holds b.
                    x--;
                }
            }
        }
    }
    
    private void deleteTempMacFiles()
    {
        File viewerCache = new File(System.getProperty("user.home") + "/Library/Caches/JavaViewer/cache.db");  
        File viewerJournal = new File(System.getProperty("user.home") + "/Library/Caches/JavaViewer/cache.db-journal");

        if (viewerCache.exists())
            viewerCache.delete();
            
        if (viewerJournal.exists())
            viewerJournal.delete();
    }
    
    public void addUrlsVisitedEntry(String url)
    {
        // Each URL is recorded only once.
        if (!urlsVisited.contains(url))
            urlsVisited.add(url);
    }
}
