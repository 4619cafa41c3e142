/*
 * Keeps at most one date per client ID through setLastSyncDate, which overwrites the first entry
 * with a matching ID or else appends a new one; getLastSyncDate returns that first match's date,
 * or null.
 */
import java.util.ArrayList;
import java.util.Date;

/**
 * The last sync date of each client, stored as clientinfo.xml.
 */
public class ClientInfoCollection extends ArrayList<ClientInfo> {
	static final long serialVersionUID = 1L;

	public Date getLastSyncDate(String clientID) {
		for (ClientInfo info : this) {
			if (info.ClientID != null && info.ClientID.equals(clientID))
				return info.LastSyncDate;
		}
		return null;
	}

	public void setLastSyncDate(String clientID, Date date) {
		for (ClientInfo info : this) {
			if (info.ClientID != null && info.ClientID.equals(clientID)) {
				info.LastSyncDate = date;
				return;
			}
		}
		// A null clientID never matches, so each such call appends another entry.
		ClientInfo info = new ClientInfo();
		info.ClientID = clientID;
		info.LastSyncDate = date;
		add(info);
	}
}
