/*
 * One answer: its ID, question, text and creation time.
 */
import java.util.Date;
import java.util.UUID;

public class SurveyAnswer
{
	public UUID SurveyAnswerID;
	public UUID SurveyQuestionID;
	public String AnswerText;
	public Date DateCreated;
}
