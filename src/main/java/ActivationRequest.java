/*
 * Carries one activation call: content ID, platform, and either private credentials or public
 * Fields. GetEmail returns the first field named "Email", or null if there is none.
 */
import java.util.ArrayList;

public class ActivationRequest {
	public String ContentID;
	//Private Activation
	public String Username;
	public String Password;
	//[Mac/PC]
	public String Platform;
	public String Token;
	public ArrayList<RegistrationField> Fields;

	public ActivationRequest () {
		Fields = new ArrayList<RegistrationField>();
	}

	public String GetEmail() {
		for(RegistrationField c : Fields) {
			if (c.Name.equals("Email")) {
				return c.Value;
			}
		}
		return null;
	}
}
