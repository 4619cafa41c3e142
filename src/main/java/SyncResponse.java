/**
 * Result of a sync holding manifest, license and flags; hasErrorOccured is true exactly when
 * ErrorMessage is non-null, whatever the flags say.
 */
public class SyncResponse {
	public Manifest Manifest;
	public License License;
	public boolean ContentExists = true;
	public boolean UserExists = true;
        public boolean UserCompletedSurvey = true;
	public String ErrorMessage;
        
        public boolean hasErrorOccured()
        {
            boolean errorOccured = false;
            
            if (ErrorMessage != null)
                errorOccured = true;
                    
            return errorOccured;
        }
}
