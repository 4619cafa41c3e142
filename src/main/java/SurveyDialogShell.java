/*
 * Builds a modal survey window from the manifest's question list and blocks in its constructor
 * until the window is disposed. dialogInit lays out a banner, then a scrollable body where each
 * question adds a label followed directly by its answer control, and then a Submit button. Submit
 * calls checkFieldEntries, which walks the body's children in that label-then-answer order,
 * matches each label back to its question by text, colors failing labels red and rebuilds
 * surveyAnswers. On success the shell is disposed and the caller reads the list through
 * returnResponse. Closing the window ends the process only when the survey is required.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SurveyDialogShell
{
    private Display display;
    private Shell shell;
    private MessageBox messageDisplay;
    private String surveyStr = "Please complete the following survey.";
    /**
     * Null until the first Submit; each validation replaces it with a fresh list.
     */
    private ArrayList<SurveyAnswer> surveyAnswers = null;
    /**
     * Raised to 13 on macOS; used only for the height of multi-line answers.
     */
    private int fontSize = 11;
    
    private Button submitButton;
    private Label imageLabel;
    private Label disclaimerLabel;
    private Label spacingLabel;

    private Composite banner;
    private Composite body;
    private int startShellX;
    private int startShellY;
    
    /**
     * When true, closing the window ends the process instead of just closing the survey.
     */
    boolean isRequired = false;
    
    public SurveyDialogShell(Display parentDisplay, boolean isRequired) 
    {
        display = parentDisplay;
        this.isRequired = isRequired;
        
        if (OsUtil.getCurrentOS().equals(OsUtil.OperatingSystem.MacOSX))
        {
        	fontSize = 13;
        }
        
        dialogInit();
        // pack resizes the shell to its laid-out content, replacing the 400x200 set in dialogInit,
        // so the centering below uses the packed size.
        shell.pack();
        
        Monitor primary = display.getPrimaryMonitor();
        Rectangle monitorRect = primary.getBounds();
        Rectangle shellRect = shell.getBounds();
        startShellX = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
        startShellY = monitorRect.y + (monitorRect.height - shellRect.height) / 2;
        shell.setLocation(startShellX, startShellY);
                        
        //run the event loop until the shell is disposed
        shell.open();        
        // Returns only after Submit passes validation or a survey that is not required is closed.
        while (!shell.isDisposed()) 
            if (!display.readAndDispatch()) 
                display.sleep();
    }
    
    private void dialogInit() 
    {
        shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.CLOSE);      
        shell.setSize(400,200);
        
        //add image to the shell
        ViewerUtilities.setShellImage(shell);
        
        //closing a required survey terminates the application
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
            	
            	// For a survey that is not required, the close goes ahead, the loop ends and
            	// surveyAnswers may still be null; disposal from Submit sends no SWT.Close, so a
            	// valid submission never reaches this exit.
            	if (isRequired)
            	{
	                //update view
	                ViewTracker.updateView();
	                
	                //stop application
	                System.exit(0);
            	}
            }
        });
        
        //shell manager
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 5;
        shell.setLayout(layout);
        
        // One box is reused for every validation error; its message is set just before each open.
        messageDisplay = new MessageBox(shell);
        messageDisplay.setText("Error");
        
        //banner section
        banner = new Composite(shell, SWT.NONE);
        banner.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        GridData bannerData = new GridData(GridData.FILL_HORIZONTAL);
        // Reads the 400 pixel width from setSize, before pack later changes the shell size.
        bannerData.widthHint = shell.getBounds().width;
        banner.setLayoutData(bannerData);
        
        // Two columns put the logo and the survey text side by side.
        GridLayout bannerLayout = new GridLayout(2, false);
        bannerLayout.horizontalSpacing = 20;
        bannerLayout.marginLeft = 10;
        bannerLayout.marginRight = 10;
        banner.setLayout(bannerLayout);
        
        //logo and survey text              
        imageLabel = new Label(banner, SWT.NONE);
        imageLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        GridData imageData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        imageLabel.setLayoutData(imageData);
            
        disclaimerLabel = new Label(banner, SWT.WRAP);
        
        // The suffix depends on these manifest flags, not on the isRequired argument.
        if((Session.manifest.SurveyRequired)&&(Session.manifest.SurveyBeforeView))
        	surveyStr = surveyStr + " (Required)";
            
        disclaimerLabel.setText(surveyStr);
        disclaimerLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        
        GridData disclaimerData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        // A fixed width makes the wrapping label break into lines instead of widening the banner.
        disclaimerData.widthHint = 200;
        disclaimerLabel.setLayoutData(disclaimerData);
                        
        //Title bar
        shell.setText("Survey");
        
        //Get client image
        try
        {
            // Any failure while converting the logo bytes is caught below and leaves the label
            // without an image.
            Image companyLogo = Toolkit.getDefaultToolkit().createImage(Session.manifest.LogoBytes);
            BufferedImage companyLogoBuffered = ViewerUtilities.toBufferedImage(companyLogo);
            final org.eclipse.swt.graphics.Image swtImage = new org.eclipse.swt.graphics.Image(display, ViewerUtilities.convertToSWT(companyLogoBuffered));
            imageLabel.setImage(swtImage);
            // The native SWT image is freed when its label is disposed.
            imageLabel.addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    swtImage.dispose();
                }
            });
        }
        catch (Exception e)
        {
            ViewerUtilities.getStackTraceAsString(e);
        }

        //divider
        Label separator = new Label (shell,SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
        separator.setLayoutData(separatorData);
                
        //body section
        ScrolledComposite sc = new ScrolledComposite(shell, SWT.V_SCROLL);
        sc.setLayout(new GridLayout(1, false));
        sc.setAlwaysShowScrollBars(true);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
       
        body = new Composite(sc,SWT.NONE);
        GridData bodyData = new GridData(GridData.FILL_HORIZONTAL);
        body.setLayoutData(bodyData);
       
        GridLayout bodyLayout = new GridLayout(1, false);
        bodyLayout.marginTop = 0;
        bodyLayout.marginLeft = 10;
        bodyLayout.marginRight = 10;
        bodyLayout.marginBottom = 0;
        body.setLayout(bodyLayout);

        // Each question adds exactly two children to body, its label and then its answer control,
        // in list order; checkFieldEntries depends on that pairing.
        for (int x = 0; x < Session.manifest.SurveyQuestions.size(); x++)
        {
            SurveyQuestion question = Session.manifest.SurveyQuestions.get(x);

            Label questionText = new Label(body, SWT.WRAP);
            GridData questionData = new GridData();
            questionData.horizontalAlignment = SWT.FILL;

            // Width 360 makes long question texts wrap inside the window.
            questionData.widthHint = 360;
            questionText.setLayoutData(questionData);

            // The " *" suffix marks required questions; checkFieldEntries strips it to find the
            // question again.
            if (question.Required) {
                questionText.setText(question.QuestionText + " *");
            } else {
                questionText.setText(question.QuestionText);
            }

            // Then build out the answer in the next row...
            GridData answerData = new GridData();

            // SurveyQuestionTypeID is one-based: ID n selects the n-th enum constant in
            // declaration order, so ID 1 maps to values()[0], and an ID outside the range throws.
            switch (Enums.SurveyQuestionType.values()[question.SurveyQuestionTypeID - 1]) {
                case Numeric: {
                    Text numeric = new Text(body, SWT.BORDER);
                    // Up to 20 characters; the value is checked as a number only on Submit.
                    numeric.setTextLimit(20);
                    answerData.widthHint = 120;
                    numeric.setLayoutData(answerData);
                    numeric.setMessage("Enter numeric value");
                    break;
                }
                case Choice:
                    // Choice and YesNo answers are a Composite holding only radio Buttons, which
                    // checkFieldEntries casts back to Button to find the selection.
                    Composite choice = new Composite(body, SWT.NONE);
                    choice.setLayout(new GridLayout());
                    answerData.horizontalAlignment = SWT.FILL;

                    for (int y = 0; y < question.SurveyQuestionChoices.size(); y++) {
                        Button radio = new Button(choice, SWT.RADIO);
                        radio.setText(question.SurveyQuestionChoices.get(y).OptionText);
                    }

                    break;
                case YesNo:
                    Composite yesno = new Composite(body, SWT.NONE);
                    yesno.setLayout(new GridLayout());
                    answerData.horizontalAlignment = SWT.FILL;

                    Button yesRadio = new Button(yesno, SWT.RADIO);
                    yesRadio.setText("Yes");

                    Button noRadio = new Button(yesno, SWT.RADIO);
                    noRadio.setText("No");
                    break;
                case MultiLine:
                    Text multi = new Text(body, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
                    multi.setTextLimit(500);
                    answerData.horizontalAlignment = SWT.FILL;
                    // Four times the font size: 44 pixels at size 11, 52 on macOS at size 13.
                    answerData.heightHint = fontSize * 4;
                    multi.setLayoutData(answerData);
                    break;
                // Any other type gets a single-line text field of up to 500 characters.
                default:
                    Text text = new Text(body, SWT.BORDER);
                    text.setTextLimit(500);
                    answerData.horizontalAlignment = SWT.FILL;
                    text.setLayoutData(answerData);
                    break;
            }
        }
       
        // The body's preferred height sets the viewport height, capped at 300: a 180 pixel body
        // gets a 180 pixel viewport, a 520 pixel body gets 300 and scrolls the rest.
        Point bodySize = body.computeSize(SWT.DEFAULT, SWT.DEFAULT);
       
        GridData scData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        
        //define control data
        if (bodySize.y < 300) 
        	scData.heightHint = bodySize.y;
        else
        	scData.heightHint = 300;
        
        sc.setLayoutData(scData);
        sc.setContent(body);
        // Without this minimum, the expanded content would be shrunk to the viewport and never
        // scroll.
        sc.setMinSize(body.computeSize(SWT.DEFAULT, SWT.DEFAULT));
       
        //add optional spacer space
        spacingLabel = new Label(shell,SWT.NONE);
        // An empty label with a vertical span of 5 adds space above the Submit button.
        spacingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 5));
       
        //add submit button
        submitButton = new Button(shell,SWT.NONE);
        submitButton.setText("Submit");
        
        //define control data
        GridData submitData = new GridData(SWT.CENTER, SWT.NONE, true, false);
        submitData.heightHint = 30;
        submitData.widthHint = 100;
        submitButton.setLayoutData(submitData);
       
        // Pressing Enter in the shell selects Submit.
        shell.setDefaultButton(submitButton);
        submitButton.setFocus();
        
        submitButton.addListener(SWT.Selection, new Listener(){
            @Override
            public void handleEvent(Event event){
                // On failure, focus moves to the text answer of the first red label, if there is
                // one, and then the error box opens; on success, disposing the shell ends the
                // constructor's loop.
                if (!checkFieldEntries()) 
                {
                	Label label = null;
                	Text text = null;
                
                	try
                	{
                		Object[] controls = body.getChildren();
                		
                		for (int i=0;i<controls.length;i++)
                		{
	                		if (controls[i] instanceof Label)
	                		{
	                			label = (Label)controls[i];
	                			// Red is the mark checkFieldEntries leaves on each failing
	                			// question, so this search must run after validation; radio
	                			// answers are passed over because they are not Text.
	                			if ((label != null) && (label.getForeground().equals(display.getSystemColor(SWT.COLOR_RED))))
	                			{
	                				if (controls[i+1] instanceof Text)
	                				{
	                					text = (Text)controls[i+1];
	                					
	                					if (text != null)
	                						break;
	                				}
	                			}
	                		}
                		}
                	}
                	catch (Exception ex){}
                	
                	if (text != null)
	                	text.setFocus();
                	
                    messageDisplay.setMessage("Invalid data entered, please try again.");
                    openMessageDialog();
                } 
                else 
                {
                	shell.dispose();
                }
            }
        });
    }
    
    /**
     * Answers from the last validation; null before any Submit, and complete only when that
     * validation passed.
     */
    public ArrayList<SurveyAnswer> returnResponse()
    {
    	return surveyAnswers;
    }
    
    private void openMessageDialog() 
    {
        // syncExec runs the open on the UI thread and waits; called from the Selection handler,
        // which already runs there, it runs at once.
        Display.getDefault().syncExec(new Runnable() 
        {
            public void run() {
                messageDisplay.open();
            }
        });
    }
    
    /**
     * Reads every answer control, recolors the labels and rebuilds surveyAnswers, returning false
     * when a required answer is empty, a numeric answer fails ViewerUtilities.isNumeric, or
     * anything throws.
     */
    private boolean checkFieldEntries() 
    {
        boolean isValid = true;
        surveyAnswers = new ArrayList<SurveyAnswer>();
        // One timestamp shared by all answers of this submission.
        Date submitDate = GregorianCalendar.getInstance().getTime();
        
        try 
        {            
            Object[] controls = body.getChildren();
            
            for (int i=0;i<controls.length;i++)
            {
                // Only question labels are direct Label children of body; radio Buttons sit inside
                // their own Composites.
                if (controls[i] instanceof Label)
                {
                    Label label = (Label)controls[i];
                    
                    if (label != null)
                    {
                        SurveyQuestion question = null;
                        Enums.SurveyQuestionType type = null;
                        
                        //determine question type and question
                        for (int j=0;j<Session.manifest.SurveyQuestions.size();j++)
                        {
                            SurveyQuestion q = Session.manifest.SurveyQuestions.get(j);
                            
                            // Labels are tied to questions by text, so question texts need to be
                            // distinct; the first question with matching text is taken.
                            if (q.QuestionText.equals(label.getText().replace(" *", "")))
                            {
                                question = q;                                
                                type = Enums.SurveyQuestionType.values()[q.SurveyQuestionTypeID - 1];
                                break;
                            }
                        }
                        
                        if (question != null)
                        {
                            String answerText = "";
                            
                            //get answer text depending on control type
                            if (controls[i+1] instanceof Text)
                            {
                                answerText = ((Text)controls[i+1]).getText();
                                
                                if (type == Enums.SurveyQuestionType.Numeric)
                                    answerText = answerText.replace(",", "");
                            }
                            else if (controls[i+1] instanceof Composite)
                            {
                                // The text of the first selected radio becomes the answer; with
                                // none selected it stays empty.
                                Object[] choices = ((Composite)controls[i+1]).getChildren();
                                
                                for (int j=0;j<choices.length;j++)
                                {
                                    Button choice = (Button)choices[j];
                                   
                                    if (choice.getSelection())
                                    {
                                        answerText = choice.getText();
                                        break;
                                    }
                                }
                            }
                            
                            //verify form data based on response type
                            if ((question.Required) && (answerText.equals("")))
                            {
                                label.setForeground(display.getSystemColor(SWT.COLOR_RED));
                                isValid = false;
                            }
                            else if (!answerText.equals(""))
                            {
                                if ((type == Enums.SurveyQuestionType.Numeric) && (ViewerUtilities.isNumeric(answerText) == false))
                                {
                                    label.setForeground(display.getSystemColor(SWT.COLOR_RED));
                                    isValid = false;
                                }
                                else
                                    label.setForeground(null);
                            }
                            else
                                label.setForeground(null);
                            
                            //create an answer only if there is valid data
                            if ((isValid) && (!answerText.equals("")))
                            {
                                SurveyAnswer answer = new SurveyAnswer();
                                answer.SurveyAnswerID = UUID.randomUUID();
                                answer.SurveyQuestionID = question.SurveyQuestionID;
                                answer.AnswerText = answerText;
                                answer.DateCreated = submitDate;
                                surveyAnswers.add(answer);
                            }
                        }
                    }
                }
            }
        } 
        catch (Exception ex) 
        {
            // Any exception, such as a failed cast or index while walking the controls, rejects
            // the whole submission.
            isValid = false;
        }
        
        return isValid;
    }
}
