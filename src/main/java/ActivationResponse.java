/**
 * A server reply; any non-null ErrorMessage, even an empty one, counts as an error.
 */
public class ActivationResponse {
	public License License;
	public String ErrorMessage;
	
	public boolean hasErrorOccured() {
		if (ErrorMessage != null) {
			return(true);
		}
		else {
			return(false);
		}
	}
}
