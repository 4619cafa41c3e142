/**
 * Carries Message, the text answering a forgotten-password request.
 */
public class ForgotPasswordResponse {
	public String Message;
}
