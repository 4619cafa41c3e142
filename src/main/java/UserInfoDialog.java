/*
 * Builds a modal window showing the licence and view limits of the current content. It has a white
 * banner with a product image, a separator, and a two-column grid of label and value pairs read
 * from Session.manifest, Session.license and Session.getTotalViews. It is a Runnable whose run
 * only builds and opens the shell at the position given to the constructor. No event loop runs
 * here, so run returns as soon as the shell is open. Dates go through returnDateString and counts
 * through returnNumericData, which turn missing dates and negative counts into readable text.
 */
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class UserInfoDialog implements Runnable {
	
	/**
	 * Screen coordinates of the shell's top-left corner, applied in dialogInit.
	 */
	private int startPositionX;
	private int startPositionY;
	
	private Display display;
	private Shell shell;
	/**
	 * Loaded from a bundled resource for each dialog and released by the image label's dispose
	 * listener.
	 */
	private Image image = null;
	private Composite banner;
	private Composite body;
	
	public UserInfoDialog(int startPositionX, int startPositionY, Display display) {
		this.startPositionX = startPositionX;
		this.startPositionY = startPositionY;
		this.display = display;
	}

	@Override
	public void run() {
	  dialogInit();
	}
	
	private void dialogInit() {
	    // Shell - controls layout of the application
	    GridLayout layout = new GridLayout(1, false);
	    
	    // No spacing desired. Banner image will be flush with shell edges
	    layout.verticalSpacing = 0;
	    layout.horizontalSpacing = 0;
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    
        shell = new Shell(display, SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setLayout(layout);
        shell.setSize(400, 225);
        shell.setLocation(startPositionX, startPositionY);
        shell.setText("Current User Information");
        ViewerUtilities.setShellImage(shell);
        
        // Banner - contains the header image
        banner = new Composite(shell, SWT.NONE);
        banner.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        
        banner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        banner.setLayout(new GridLayout(1, false));
        
        // Image
        if(Session.manifest.SystemType_2.equals("ARALOC")) {
        	image = new Image(display, JavaViewerMain.class
		        	.getResourceAsStream("/images/araloc.png"));
        } else {
        	image = new Image(display, JavaViewerMain.class
	        	.getResourceAsStream("/images/imperium.png"));
        }
        
        // Create the image label and add it to the layout
        Label imageLabel = new Label(banner, SWT.SHADOW_IN);
        imageLabel.setImage(image);
        // SWT images hold OS resources that garbage collection does not free, so the image is
        // disposed together with its label when the shell goes away.
        imageLabel.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                image.dispose();
            }
        });
        imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.NONE, true, false, 2, 1));

        
        Label separator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Body - controls the main layout of the app
        body = new Composite(shell, SWT.NONE);
        body.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Two columns: each label created below is followed by its value, so creation order sets
        // the pairing.
        body.setLayout(new GridLayout(2, false));
	    
	    Label startDateLabel = new Label(body, SWT.SHADOW_IN);
	    startDateLabel.setText("Start Date (YYYY-MM-DD): ");
	    
	    Label startDateValue = new Label(body, SWT.SHADOW_IN);
	    startDateValue.setText(returnDateString(Session.manifest.StartDate, false));
	    
	    Label endDateLabel = new Label(body, SWT.SHADOW_IN);
	    endDateLabel.setText("End Date (YYYY-MM-DD): ");
	    
	    Label endDateValue = new Label(body, SWT.SHADOW_IN);
	    endDateValue.setText(returnDateString(Session.manifest.EndDate, false));
	    
	    Label viewsPerUserLabel = new Label(body, SWT.SHADOW_IN);
	    viewsPerUserLabel.setText("Views Per User: ");
	    
	    Label viewsValue = new Label(body, SWT.SHADOW_IN);
	    viewsValue.setText(returnNumericData(Session.manifest.ViewsPerUser));
	    
	    Label viewsUsedLabel = new Label(body, SWT.SHADOW_IN);
	    viewsUsedLabel.setText("Views Used: ");
	    
	    Label viewsUsedValue = new Label(body, SWT.SHADOW_IN);
	    viewsUsedValue.setText(returnNumericData(Session.getTotalViews()));
	    
	    Label firstViewedLabel = new Label(body, SWT.SHADOW_IN);
	    firstViewedLabel.setText("First View Date: ");
	    
	    Label firstViewValue = new Label(body, SWT.SHADOW_IN);
	    firstViewValue.setText(returnDateString(Session.license.FirstViewDate, true));
	    
	    Label nAfterFirstViewLabel = new Label(body, SWT.SHADOW_IN);
	    nAfterFirstViewLabel.setText("Expires 'n' Days After First View: ");
	    
	    Label nAfterFirstViewValue = new Label(body, SWT.SHADOW_IN);
	    nAfterFirstViewValue.setText(returnNumericData(Session.manifest.DaysAfterFirstView));
	    
	    // This empty cell fills the first column so the OK button falls in the second column,
	    // aligned to its end.
	    Label spacingLabel = new Label(body, SWT.NONE);
	    spacingLabel.setText("");
	    
	    Button okButton = new Button(body, SWT.NONE);
	    okButton.setText("OK");
	    
	    okButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				shell.dispose();
			}
	    	
	    });
	    
	    okButton.setLayoutData(new GridData(SWT.END,SWT.NONE,false,false));

	    shell.pack();
	    // Opening does not wait; the shell responds only while some other code dispatches events
	    // on this display.
	    shell.open();
	}
	
	/**
	 * Formats as month-day-year. SimpleDateFormat throws on a null date, which leads to the
	 * fallback. A missing first-view date shows today's date without zero padding, while any other
	 * missing date shows "No Date Recorded". For example, month index 2 (Calendar months start at
	 * 0) and day 5 print as 3-5- followed by the year.
	 */
	private String returnDateString(Date dateVariable, boolean isFirstViewDate) {
		
	  SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	  
	  try {
		  return sdf.format(dateVariable);
	  } catch (Exception ex) {
		  if(isFirstViewDate) {
			  Calendar cal = new GregorianCalendar();
			  int year = cal.get(Calendar.YEAR);
			  int month = cal.get(Calendar.MONTH);
			  int day = cal.get(Calendar.DAY_OF_MONTH);

			  return (month+1) + "-" + day + "-" + year;
		  } else {
			  return "No Date Recorded";
		  }
	  }
	}
	
	/**
	 * Negative values mean no limit, so -1 gives "Unlimited"; zero and positive values print as
	 * plain digits.
	 */
	private String returnNumericData(int valueToDisplay) {
		if(valueToDisplay < 0) { 
			return "Unlimited";
		} else {
			return Integer.toString(valueToDisplay);
		}
	}

}
