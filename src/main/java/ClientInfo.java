/*
 * Pairs a client identifier with its last synchronization date.
 */
import java.util.Date;

public class ClientInfo {
	public String ClientID;
	public Date LastSyncDate;
}
