/*
 * A question: type ID, text, required flag, order and its choices, which start as an empty list.
 */
import java.util.ArrayList;
import java.util.UUID;

public class SurveyQuestion
{
	public UUID SurveyQuestionID;
	public int SurveyQuestionTypeID;
	public UUID ContentID;
	public String QuestionText;
	public boolean Required;
	public int OrderNum;
	public ArrayList<SurveyQuestionChoice> SurveyQuestionChoices = new ArrayList<SurveyQuestionChoice>();
}
