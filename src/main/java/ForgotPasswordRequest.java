/**
 * Carries a client ID and an e-mail address as two public fields.
 */
public class ForgotPasswordRequest{

	public String ClientID;
	public String Email;
	
	public ForgotPasswordRequest(){
		
	}
	
}
