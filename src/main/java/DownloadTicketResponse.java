/**
 * Data is the ticket sent as the Cookie header of a package download.
 */
public class DownloadTicketResponse {
	public String Data;
	public String ErrorMessage;
}
