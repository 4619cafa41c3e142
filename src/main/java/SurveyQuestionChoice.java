/*
 * One option of a question, with its text and order.
 */
import java.util.UUID;

public class SurveyQuestionChoice
{
	public UUID SurveyQuestionChoiceID;
	public UUID SurveyQuestionID;
	public String OptionText;
	public int OrderNum;
}
