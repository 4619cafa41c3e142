/*
 * One viewing record: content, user, session and activation IDs, start and end times, and survey
 * answers (initially empty).
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class View {
	
	public UUID SessionID;
	public String UserID;
	public String ContentID;
	public String ActivationID;
	public Date StartDate;
	public Date EndDate;
	public ArrayList<SurveyAnswer> SurveyAnswers = new ArrayList<SurveyAnswer>();
	
}
