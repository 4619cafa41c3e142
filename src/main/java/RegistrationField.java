/**
 * Data holder for a registration field: label, name, maximum length, value, type.
 */
public class RegistrationField
{
	public String Label;
	public String Name;
	public int MaxLength;
	public String Value;
	public String RegistrationFieldTypeValue;
}
