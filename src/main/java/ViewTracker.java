import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * The viewTracker class handles the tracking of views.  A new view is sent to
 * the server, or saved to a local file when the user is offline.
 */
public class ViewTracker {
    
    /**
     * One ID per process run. Every view inserted in this run shares it.
     */
    static UUID sessionID = UUID.randomUUID();
    static boolean isOfflineView = false;
    static String viewsFilePath;
    static View currentView = null;
    
    public static OfflineViewsWrapper offlineViews = new OfflineViewsWrapper();
    
    /**
     * Must run before insertView or updateView, which save to viewsFilePath. If no file exists,
     * the current in-memory list is kept.
     */
    public static void Load() {
        // Build the views file path from the content's ID
        viewsFilePath = Session.metaDataPath + Session.manifest.ContentID + OsUtil.getPathSeparator() + "views.xml";
        
        // If a views.xml file exists for this Content ID, then deserialize it to the OfflineViews object
        File file = new File(viewsFilePath);
        if (file.exists()){
            offlineViews = XmlSerializer.deserialize(viewsFilePath, OfflineViewsWrapper.class);
        }
    }
    
    public static void Save() {
        XmlSerializer.serialize(viewsFilePath, offlineViews);
    }
    
    /**
     * Inserts a view either on the local machine or server depending on network
     * connection
     */
    public static void insertView() {
        currentView = new View();
        currentView.ContentID = Session.manifest.ContentID;
        currentView.UserID = Session.license.UserID;
        currentView.SessionID = sessionID;
        if(Session.license.ActivationID != null && !Session.license.ActivationID.equals("")) {
            currentView.ActivationID = Session.license.ActivationID;
        }
        currentView.StartDate = GregorianCalendar.getInstance().getTime();
        
        boolean success = false;
        if (OsUtil.isInternetConnected(Session.manifest.ServerUrl)) {
            // A false result is handled like having no connection: the view goes to offline
            // storage.
            success = Session.proxy.startView(currentView);
        }
        
        // either offline or server timeout
        isOfflineView = !success;
        if (!success) {
            // Start time is read again, so the offline record starts after the failed server
            // attempt.
            currentView.StartDate = GregorianCalendar.getInstance().getTime();
            offlineViews.OfflineViewList.add(currentView);
            Save();
        }
    }
    
    /**
     * Updates the current view on the local machine or server depending on network
     * connection
     */
    public static void updateView() {
        // Nothing to update if no view has been started
        if(currentView == null) { return; }
     
        
        // The flag tells where the current view was stored by the last insert.
        if (isOfflineView) {
            for (View view : offlineViews.OfflineViewList){
                if (view == currentView) {
                    view.EndDate = GregorianCalendar.getInstance().getTime();
                }
            }
            Save();
        } else {
            // With no manifest or no connection, nothing is sent or saved.
            if (Session.manifest != null) {
                if (OsUtil.isInternetConnected(Session.manifest.ServerUrl)) {
                    Session.proxy.endView(currentView);
                }
            }
        }
    }
    
    /**
     * Adds the survey responses to the current view
     * @param surveyAnswers the survey responses
     */
    public static void  addSurveyAnswers(ArrayList<SurveyAnswer> surveyAnswers) {
        // Requires insertView to have run first. It replaces the answer list rather than appending
        // to it.
        currentView.SurveyAnswers = surveyAnswers;
    }
}
