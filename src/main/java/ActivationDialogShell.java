/*
 * Shows the modal dialog that activates content against the activation server before it can be
 * viewed, and its constructor blocks until activation succeeds. The constructor builds the widgets
 * in dialogInit from Session.manifest, centers the shell, may fire the submit handler at once,
 * then runs the event loop until the shell is disposed. For "Public" activation the manifest's
 * registration fields become label and text pairs in labelArray and textArray. Otherwise a
 * username, an optional password and an optional "Remember Me" box are shown, and cached
 * credentials may be loaded. The submit handler fills actReq, sends it through serverProxy and
 * keeps the reply for returnResponse.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ActivationDialogShell {

	private Display display;
	private Shell shell;
	private String activateStr = "This content must be activated before it can be viewed. You must be connected to the internet during this process.";
	private ActivationResponse actResponse = null;
	private ActivationRequest actReq = new ActivationRequest();
	private ServerProxy serverProxy = null;
	/**
	 * Point size passed to setLabelFont; the constructor raises it to 13 on Mac before the widgets
	 * are built.
	 */
	private int fontSize = 11;
	private Button rememberMe;
	private Button submitButton;
	private Link forgotPassword;

	// layout components
	private Label imageLabel;
	private Composite banner;
	private Composite body;

	/*Public Activation Components*/
	private String[] regFieldNames = new String[] {"Firstname", "Lastname", "Email", "Salutation", "MiddleInitial", "Address1", "Address2", 
			"City", "State", "Zip", "Country", "HomePhone", "WorkPhone", "OtherPhone", "FaxPhone", "Industry", "Title", "Company"};

	private Label firstNameLabel;
	private Label lastNameLabel;
	private Label emailLabel;
	private Label salutationLabel;
	private Label midInitialLabel;
	private Label addr1Label;
	private Label addr2Label;
	private Label cityLabel;
	private Label stateLabel;
	private Label zipLabel;
	private Label countryLabel;
	private Label homePhoneLabel;
	private Label workPhoneLabel;
	private Label otherPhoneLabel;
	private Label faxPhoneLabel;
	private Label industryLabel;
	private Label titleLabel;
	private Label companyLabel;
	private Label usernameLabel;
	private Label passwordLabel;
	private Label disclaimerLabel;
	private Label spacingLabel;

	private Text firstNameField;
	private Text lastNameField;
	private Text emailField;
	private Text salutationField;
	private Text midInitialField;
	private Text addr1Field;
	private Text addr2Field;
	private Text cityField;
	private Text stateField;
	private Text zipField;
	private Text countryField;
	private Text homePhoneField;
	private Text workPhoneField;
	private Text otherPhoneField;
	private Text faxPhoneField;
	private Text industryField;
	private Text titleField;
	private Text companyField;
	private Text usernameField;
	private Text passwordField;

	/**
	 * These arrays are built while the named fields are still null, so both start as eighteen
	 * nulls. dialogInit fills slot y only for a manifest field whose name equals regFieldNames[y],
	 * which keeps the label and text of one field at the same index. The named label and text
	 * fields stay null; the controls live only in the array slots.
	 */
	private Label[] labelArray = {firstNameLabel, lastNameLabel, emailLabel, salutationLabel, midInitialLabel, addr1Label, addr2Label, 
			cityLabel, stateLabel, zipLabel, countryLabel, homePhoneLabel, workPhoneLabel, otherPhoneLabel, faxPhoneLabel, 
			industryLabel, titleLabel, companyLabel};
	private Text[] textArray = {firstNameField, lastNameField, emailField, salutationField, midInitialField, addr1Field, addr2Field, 
			cityField, stateField, zipField, countryField, homePhoneField, workPhoneField, otherPhoneField, faxPhoneField, 
			industryField, titleField, companyField};

	/*Private Activation Components*/
	private String contentID;

	// to position PasswordResetDialog
	private int startShellX;
	private int startShellY;

	// credentials
	private Credentials credentials;
	/**
	 * The same path is stored inside the file and compared on load, and a file whose stored path
	 * differs is deleted instead of used.
	 */
	private String credentialsFilePath = Session.metaDataPath + "credentials.xml";

	/**
	 * Constructor
	 * @param activationType Public or Private
	 * @param contentID contentID
	 * @param parentDisplay Display
	 * @param serverUrl URL of the activation server
	 */
	public ActivationDialogShell(String activationType, String contentID, Display parentDisplay, String serverUrl) {

		display = parentDisplay;
		this.contentID = contentID;	
		serverProxy = new ServerProxy(serverUrl);
		if (OsUtil.isMac()) {
			fontSize = 13;
		}
		dialogInit();
		// The shell is packed before its bounds are read so that the centering below uses its real
		// preferred size.
		shell.pack();
		//Center dialogue in monitor 1
		Monitor primary = display.getPrimaryMonitor ();
		Rectangle monitorRect = primary.getBounds ();
		Rectangle shellRect = shell.getBounds ();
		// For example, a monitor at 0,0 sized 1920 by 1080 and a shell of 400 by 300 give x =
		// (1920-400)/2 = 760 and y = (1080-300)/2 = 390. The forgot-password link later reuses
		// these coordinates.
		startShellX = monitorRect.x + (monitorRect.width - shellRect.width) / 2;
		startShellY = monitorRect.y + (monitorRect.height - shellRect.height) / 2;
		shell.setLocation(startShellX, startShellY);

		// auto activation if set in manifest
		boolean autoSubmit = false;
		// Auto activation needs a non-empty username and, when the manifest requires a password, a
		// non-empty password; these can only come from cached credentials loaded in dialogInit.
		// usernameField stays null on a public form, so public dialogs never auto-submit.
		if (Session.manifest.ClientEnableAutoActivation) {
			// verify that credentials are present,
			// then submit
			if (usernameField != null) {
				if (usernameField.getText() != null && !usernameField.getText().equals("")) {
					if (Session.manifest.PasswordRequired) {
						if (passwordField != null && passwordField.getText() != null && !passwordField.getText().equals("")) {
							autoSubmit = true;
						}
					}
					else {
						autoSubmit = true;
					}
				}
			}
		}
		
		if (autoSubmit) {
			// Runs the submit handler synchronously before the window is shown. On success the
			// handler disposes the shell, so the open call is skipped and the loop below ends at
			// once.
			submitButton.notifyListeners(SWT.Selection, new Event());
		}
		// the dialog stays open until an activation succeeds
		if (!shell.isDisposed()) {
			shell.open();
		}
		
		// The submit handler disposes the shell after a successful reply. Closing the window
		// instead ends the program through the Close listener.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	} //constructor

	/**
	 * Builds every widget for the activation type in Session.manifest, wires the submit and
	 * forgot-password handlers, and loads cached credentials. It must run before the constructor
	 * reads the shell bounds or usernameField.
	 */
	private void dialogInit() {
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.CLOSE);
		ViewerUtilities.setShellImage(shell);
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Dismissing the dialog without activating terminates the JVM, so the constructor
				// never returns to its caller in that case.
				System.exit(0);
			}
		});
		// main layout consists of a banner, a separator, and the body

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		shell.setLayout(layout);

		// banner
		banner = new Composite(shell, SWT.NONE);
		banner.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridData bannerData = new GridData(GridData.FILL_HORIZONTAL);
		bannerData.widthHint = 400;
		banner.setLayoutData(bannerData);
		// The banner has two columns: the logo on the left and the activation notice on the right.
		GridLayout bannerLayout = new GridLayout(2, false);
		bannerLayout.horizontalSpacing = 20;
		bannerLayout.marginLeft = 10;
		bannerLayout.marginRight = 10;

		banner.setLayout(bannerLayout);
		imageLabel = new Label(banner, SWT.NONE);
		imageLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridData imageData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		imageLabel.setLayoutData(imageData);
		disclaimerLabel = new Label(banner, SWT.WRAP);
		disclaimerLabel.setText(activateStr);
		disclaimerLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridData disclaimerData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		disclaimerData.widthHint = 200;
		disclaimerLabel.setLayoutData(disclaimerData);

		// sets the image to the logo file provided by the content publisher
		try
		{
			// The logo bytes are decoded by AWT, turned into a BufferedImage and converted to SWT
			// image data. A failure in any of these steps lands in the catch below and leaves the
			// label without an image.
			Image companyLogo = Toolkit.getDefaultToolkit().createImage(Session.manifest.LogoBytes);
			BufferedImage companyLogoBuffered = ViewerUtilities.toBufferedImage(companyLogo);
			final org.eclipse.swt.graphics.Image swtImage = new org.eclipse.swt.graphics.Image(display, ViewerUtilities.convertToSWT(companyLogoBuffered));
			imageLabel.setImage(swtImage);
			// The SWT image is freed when its label is disposed, which happens with the shell.
			imageLabel.addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event event) {
					swtImage.dispose();
				}
			});
		}
		catch (Exception e1) {
			// user may have provided an invalid image or no image at all
			ViewerUtilities.getStackTraceAsString(e1);
		}

		// separator
		Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
		separator.setLayoutData(separatorData);
		// body
		body = new Composite(shell, SWT.NONE);
		GridData bodyData = new GridData(GridData.FILL_HORIZONTAL);
		body.setLayoutData(bodyData);
		GridLayout bodyLayout = new GridLayout(1, false);
		bodyLayout.marginTop = 0;
		bodyLayout.marginLeft = 10;
		bodyLayout.marginRight = 10;
		bodyLayout.marginBottom = 0;
		body.setLayout(bodyLayout);
		// A single GridData of 150 by 15 pixels is used by every label and text field created
		// below.
		GridData controlData = new GridData(SWT.CENTER,
				SWT.NONE, false, false);
		controlData.heightHint = 15;
		controlData.widthHint = 150;
		GridData spacingData = new GridData(SWT.CENTER,
				SWT.NONE, false, false);
		spacingData.heightHint = 3;
		//Public Activation
		if (Session.manifest.ActivationType_2.equals("Public")) {
			shell.setText("Public Activation");
			for (int x = 0; x < Session.manifest.RegistrationFields.size(); x++) {
				RegistrationField regField = Session.manifest.RegistrationFields.get(x);
				for (int y = 0; y < regFieldNames.length; y++) {
					// Names must match exactly, and a manifest field not listed in regFieldNames
					// gets no control. Controls are created in manifest order, so that order
					// decides their order on screen.
					if (regField.Name.equals(regFieldNames[y])) {
						labelArray[y] = new Label(body, SWT.NONE);
						labelArray[y].setText(regField.Name);
						// The RegistrationField is kept on the label so that checkFieldEntries can
						// copy its type into the request.
						labelArray[y].setData(regField);
						labelArray[y].setLayoutData(controlData);
						// A red foreground marks a field as required. Both checkFieldEntries and
						// the focus search in the submit handler test this color rather than the
						// manifest.
						if (regField.RegistrationFieldTypeValue.equals("Required")) {
							labelArray[y].setForeground(display.getSystemColor(SWT.COLOR_RED));
						}
						ViewerUtilities.setLabelFont(labelArray[y], fontSize, display);
						textArray[y] = new Text(body, SWT.BORDER);
						// The manifest's MaxLength caps how many characters can be typed into this
						// field.
						textArray[y].setTextLimit(regField.MaxLength);
						textArray[y].setLayoutData(controlData);
					}
				}
			}
		}
		//Private Activation
		else {
			shell.setText("Private Activation");
			usernameLabel = new Label(body, SWT.NONE);
			if (Session.manifest.UsernameLabel != null) {
				usernameLabel.setText(Session.manifest.UsernameLabel); //UsernameLabel
			}
			else {
				usernameLabel.setText("Email"); //Default when not set
			}
			// The username is always treated as required, so its label is red.
			usernameLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
			usernameLabel.setLayoutData(controlData);
			ViewerUtilities.setLabelFont(usernameLabel, fontSize, display);
			usernameField = new Text(body, SWT.BORDER);
			usernameField.setTextLimit(100);
			usernameField.setLayoutData(controlData);
			if (Session.manifest.PasswordRequired) {
				passwordLabel = new Label(body, SWT.NONE);
				passwordLabel.setText("Password");
				passwordLabel.setForeground(display.getSystemColor(SWT.COLOR_RED));
				passwordLabel.setLayoutData(controlData);
				ViewerUtilities.setLabelFont(passwordLabel, fontSize, display);
				passwordField = new Text(body, SWT.BORDER);
				passwordField.setTextLimit(100);
				passwordField.setEchoChar('*');
				passwordField.setLayoutData(controlData);
			}
			
			// The box is offered only when the caching minutes value is non-zero. With -1 it is
			// still shown, and saved credentials then use the 30-minute default on load.
			if (Session.manifest != null && Session.manifest.ClientMinutesCredentialsCached != 0) {
				rememberMe = new Button(body, SWT.CHECK);
				rememberMe.setText("Remember Me");
				GridData rememberMeData = new GridData(SWT.CENTER, SWT.NONE, false, false);
				rememberMeData.widthHint = 160;
				rememberMe.setLayoutData(rememberMeData);
			}
		}
		
		spacingLabel = new Label(body, SWT.NONE);
		spacingLabel.setLayoutData(spacingData);

		// submit button
		submitButton = new Button(body, SWT.NONE);
		submitButton.setText("Submit");
		GridData submitData = new GridData(SWT.CENTER, SWT.NONE, true, false);
		submitData.heightHint = 30;
		submitData.widthHint = 100;
		submitButton.setLayoutData(submitData);
		shell.setDefaultButton(submitButton);
		// This handles both a real click and the synthetic event sent by auto activation.
		submitButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// check internet connection on activation
					if (OsUtil.isInternetConnected(Session.manifest.ServerUrl))
					{
						if (OsUtil.isMac()) {
							actReq.Platform = "mac";
						}
						else {
							actReq.Platform = "pc";
						}

						// reject Command-Shift on Mac when screen capture is not allowed
						if (OsUtil.isMac() && !Session.manifest.EnableScreenCapture) {
							if (ViewerUtilities.isCommandShiftDown(event) == true) {
								ViewerUtilities.displayErrorDialog(shell, "Illegal key sequence of Command-Shift detected.", true);
							}
						}

						//Private Activation with optional password
						if (Session.manifest.ActivationType_2.equals("Private") && !usernameField.getText().equals("") && !Session.manifest.PasswordRequired) {
							// Private activation without a password sends only the content ID and
							// the username.
							actReq.ContentID = contentID;
							actReq.Username = usernameField.getText();
							//Send Activation Request
							actResponse = serverProxy.activate(actReq);
						}
						//Private Activation with mandatory password
						else if (Session.manifest.ActivationType_2.equals("Private") && !usernameField.getText().equals("") && Session.manifest.PasswordRequired) {
							// An empty password stops here with focus on the password field, and
							// no request is sent.
							if (passwordField.getText().equals("")) {
								passwordField.setFocus();
								ViewerUtilities.displayErrorDialog(shell, "Please enter information for all required fields");
								return;
							}
							else {
								actReq.ContentID = contentID;
								actReq.Username = usernameField.getText();
								actReq.Password = passwordField.getText();
								// Send Activation Request
								actResponse = serverProxy.activate(actReq);
							}
						} //Public Activation
						else if (Session.manifest.ActivationType_2.equals("Public")) {
							// checkFieldEntries both validates the form and fills actReq.Fields;
							// false means a required field is empty and leaves that list empty.
							if (checkFieldEntries() == false) {
								// in case we need to focus on a particular text field
								Label label = null;
								Text text = null;
								try {
									// Body children come back in creation order, each label
									// followed by its text box, so the Text after a red Label is
									// its input. The loop stops at the first such Text that is
									// empty and focuses it.
									Control[] controls = body.getChildren();
									for (int i = 0; i < controls.length; i++) {
										if (controls[i] instanceof Label) {
											label = (Label) controls[i];
											if (label != null) {
												if (label.getForeground().equals(display.getSystemColor(SWT.COLOR_RED))) {
													if (controls[i+1] instanceof Text) {
														text = (Text) controls[i+1];
														if (text != null) {
															if (text.getText() != null) {
																if (text.getText().equals("")) {
																	break;
																}
															}
														}
													}
												}
											}
										}
									}
								}
								catch (Exception e) {
								}
								if (text != null) {
									text.setFocus();
								}
								ViewerUtilities.displayErrorDialog(shell, "Please enter information for all required fields");
								return;
							}
							else {
								actReq.ContentID = contentID;
								// Public requests carry only the ContentID and the Fields list
								// built by checkFieldEntries.
								actResponse = serverProxy.activate(actReq);
							}
						}
						else {
							// in case we need to focus on a particular text field
							Label label = null;
							// This branch is reached for a private form with an empty username,
							// and the same search finds and focuses that empty username box.
							Text text = null;
							try {
								Control[] controls = body.getChildren();
								for (int i = 0; i < controls.length; i++) {
									if (controls[i] instanceof Label) {
										label = (Label) controls[i];
										if (label != null) {
											if (label.getForeground().equals(display.getSystemColor(SWT.COLOR_RED))) {
												if (controls[i+1] instanceof Text) {
													text = (Text) controls[i+1];
													if (text != null) {
														if (text.getText() != null) {
															if (text.getText().equals("")) {
																break;
															}
														}
													}
												}
											}
										}
									}
								}
							}
							catch (Exception e) {
							}
							if (text != null) {
								text.setFocus();
							}
							ViewerUtilities.displayErrorDialog(shell, "Please enter information for all required fields");
							return;
						}

						// A null reply from serverProxy is treated as a failure to send.
						if (actResponse == null) 
						{
							ViewerUtilities.displayErrorDialog(shell, "Error sending activation.  Please try again.");
						}
						else if (!actResponse.hasErrorOccured()) {
							// On success, private activations update the cached credentials before
							// the shell is disposed.
							if (Session.manifest.ActivationType_2.equals("Private")) {
								// remember me
								if (rememberMe != null && rememberMe.getSelection()) {
									credentials = new Credentials();
									credentials.Username = usernameField.getText();
									if (passwordField != null) {
										credentials.Password = passwordField.getText();
									}
									// DateCreated starts the caching window that is checked the
									// next time this dialog is built.
									credentials.DateCreated = new Date();
									credentials.FilePath = credentialsFilePath;
									
									// the file holds the password: only its owner may read it
									File credentialsFile = new File(credentialsFilePath);
									// The file must exist before its permissions can be changed.
									// Read access is cleared for everyone and then granted back to
									// the owner, and the content is written only after that.
									credentialsFile.createNewFile();
									credentialsFile.setReadable(false, false);
									credentialsFile.setReadable(true, true);
									XmlSerializer.serialize(credentialsFilePath, credentials);
								}
								else {
									// if "remember me" has been deselected,
									// delete file
									if (FileSystem.exists(credentialsFilePath)) {
										// An unchecked box removes any credentials saved earlier.
										FileSystem.delete(credentialsFilePath);
									}
								}
							}
							// Disposing the shell ends the constructor's event loop, and the
							// caller then reads the reply through returnResponse.
							shell.dispose();
						}
						else {
							// On a server error both inputs are cleared and the server's message
							// is shown, and the dialog stays open for another try.
							if (passwordField != null) {
								passwordField.setText("");
							}
							if (usernameField != null) {
								usernameField.setText("");
								usernameField.setFocus();
							}
							ViewerUtilities.displayErrorDialog(shell, actResponse.ErrorMessage);
							// This opens the shell when an auto-submit failure happens before the
							// constructor's own open call.
							if (!shell.isVisible()) {
								shell.open();
							}
						}
					}
					else {
						ViewerUtilities.displayErrorDialog(shell, "Internet connection was lost. Content is not activated.");
					}
				}
				catch (Exception ex) {
					// Any exception in the handler, from the request or the file writes, is shown
					// with its stack trace instead of escaping the listener.
					ViewerUtilities.displayErrorDialog(shell, "An error has occurred on activation:\n\n" + ViewerUtilities.getStackTraceAsString(ex));
				}
			}
		}); //Listener

		spacingLabel = new Label(body, SWT.NONE);
		spacingLabel.setLayoutData(spacingData);

		/*For situations where it is necessary to send the user a new password*/
		if (Session.manifest.ActivationType_2.equals("Private")) {
			forgotPassword = new Link(body, SWT.NONE);
			forgotPassword.setText("<A>Forgot Password</A>");
			forgotPassword.setLayoutData(new GridData(SWT.CENTER, SWT.NONE, false, false));
			forgotPassword.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// startShellX and startShellY are read when the link is clicked, after the
					// constructor has set them.
					new PasswordResetDialog(display, startShellX, startShellY, Session.manifest.ServerUrl);
				}
			});

			// display credentials if present
			if (FileSystem.exists(credentialsFilePath)) {
				credentials = XmlSerializer.deserialize(credentialsFilePath, Credentials.class);
			}

			if (credentials != null) {
				Date currentDate = new Date();
				// The age is counted in whole minutes. For example, a file written 2,700,000 ms
				// ago gives 45 minutes, and with the default of 30 that file is deleted.
				long minutesDifference = (currentDate.getTime() - credentials.DateCreated.getTime()) / (1000 * 60);
				long minutesCredentialsCached = 30;
				// A value of -1 keeps the 30-minute default, and any other value replaces it. A
				// value of 0 accepts only credentials saved less than a minute ago.
				if (Session.manifest != null && Session.manifest.ClientMinutesCredentialsCached != -1) {
					minutesCredentialsCached = Session.manifest.ClientMinutesCredentialsCached;
				}

				// Credentials are used only when their stored path matches this one (ignoring
				// case) and they are young enough; otherwise the file is deleted.
				if (ViewerUtilities.isNullOrEmpty(credentials.FilePath) == false && 
						credentials.FilePath.equalsIgnoreCase(credentialsFilePath) && 
						minutesDifference <= minutesCredentialsCached) {
					// usernameField exists here because this branch runs only for private
					// activation.
					usernameField.setText(credentials.Username);
					if (passwordField != null) {
						passwordField.setText(credentials.Password);
					}

					if (rememberMe != null) {
						rememberMe.setSelection(true);
					}

					// set focus
					submitButton.setFocus();
				}
				else {
					FileSystem.delete(credentialsFilePath);
				}
			}
		}
		//spacing
		spacingLabel = new Label(body, SWT.NONE);
		spacingLabel.setLayoutData(spacingData);

		shell.pack();
	} //dialogInit

	/**
	 * Returns the reply from the last request sent, or null if none was sent. After a successful
	 * activation it holds that success reply.
	 */
	public ActivationResponse returnResponse() {
		return this.actResponse;
	}

	/**
	 * Rebuilds actReq.Fields from the public form, skipping indexes without both a label and a
	 * text box. It returns false and empties the list at the first red label whose text is empty.
	 * Otherwise it adds a RegistrationField whose Name and Label are the label text, whose Value
	 * is the typed text, and whose type is copied from the label's data. For example, if Email is
	 * required and empty, Fields ends empty and the result is false.
	 */
	private boolean checkFieldEntries() {
		actReq.Fields.clear();
		for (int x = 0; x < labelArray.length; x++) {
			try {
				if (labelArray[x] != null) {
					if (textArray[x] != null) {
						if (labelArray[x].getForeground().equals(display.getSystemColor(SWT.COLOR_RED)) && textArray[x].getText().equals("")) {
							actReq.Fields.clear();
							return(false);
						}
						else {
							RegistrationField addToReq = new RegistrationField();
							addToReq.Name = labelArray[x].getText();
							addToReq.Label = labelArray[x].getText();
							addToReq.Value = textArray[x].getText();
							addToReq.RegistrationFieldTypeValue = ((RegistrationField) labelArray[x].getData()).RegistrationFieldTypeValue;
							actReq.Fields.add(addToReq);
						}
					}
				}
			}
			catch (NullPointerException e) {
			}
		}
		// The result is also true when the form has no fields at all.
		return(true);
	}
}
