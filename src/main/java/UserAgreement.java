/**
 * Two public flags persisted as XML; UpdateDialog reads and writes HideInstallMessage.
 */
public class UserAgreement {
	public boolean HasAgreed;
	public boolean HideInstallMessage;
}
