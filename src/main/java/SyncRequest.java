/*
 * IDs and offline views for a sync request; UserID and OfflineViews start null.
 */
import java.util.ArrayList;

public class SyncRequest {
    public String ContentID;
    public String UserID = null;
    public String ActivationID;
    public ArrayList<View> OfflineViews = null;
}
