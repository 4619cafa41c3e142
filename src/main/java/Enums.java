/**
 * The enumerations behind Manifest's string fields and SurveyQuestion.SurveyQuestionTypeID.
 */
public class Enums {
	public enum SystemType { IMPERIUM, ARALOC }

	public enum ActivationType { Public, Private }

	public enum DistributionType { Disk, Streaming, Package, Url }

	public enum OrderStatus { Active, Frozen, Cancelled, NotPaid }

	// SurveyQuestionTypeID is a 1-based index into this order.
	public enum SurveyQuestionType { Text, MultiLine, Numeric, Choice, YesNo }
}
