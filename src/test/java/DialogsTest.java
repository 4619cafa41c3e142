/*
 * Tests the survey dialog's checks, the required-version gate at startup, the reaction to reported
 * capture software, and error logging, each after Viewer.reset. samplePackage writes a package
 * from a manifest, a publish file whose startup page is index.html, and that page encrypted in CBC
 * mode. runMainWindow adds agreed terms and a cached licence, then runs its action once the main
 * shell appears. Results are read from Viewer.messages, the dialogs' answers and the log file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DialogsTest {

	@BeforeEach
	void setUp() throws Exception {
		Viewer.reset();
	}

	/**
	 * Builds a question with a random ID. The type is the 1-based position in
	 * Enums.SurveyQuestionType, so 3 is Numeric and 1 is Text.
	 */
	static SurveyQuestion question(String text, int type, boolean required) {
		SurveyQuestion q = new SurveyQuestion();
		q.SurveyQuestionID = java.util.UUID.randomUUID();
		q.QuestionText = text;
		q.SurveyQuestionTypeID = type;
		q.Required = required;
		return q;
	}

	@Test
	void surveyStoresNumericAnswersWithoutSeparatorsAndFlagsInvalidOnes() throws Exception {
		Session.manifest = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
		Session.manifest.SurveyQuestions = new ArrayList<SurveyQuestion>();
		Session.manifest.SurveyQuestions.add(question("How many?", 3, false));
		Session.manifest.SurveyQuestions.add(question("Name", 1, true));
		String[] red = new String[2];

		Viewer.when("Survey", s -> {
			java.util.List<Text> fields = Viewer.find(s, Text.class);
			fields.get(0).setText("abc");
			Viewer.pressEscape(300);
			Viewer.press(s, "Submit");
			// After the first submit, the texts of labels drawn in the system red are collected:
			// the invalid numeric answer, and the empty required Name, whose label ends in an
			// asterisk.
			red[0] = "";
			for (Label l : Viewer.find(s, Label.class))
				if (l.getForeground().equals(s.getDisplay().getSystemColor(SWT.COLOR_RED)))
					red[0] += l.getText() + ";";
			// The thousands separator is removed on submit, so "1,250" is stored as "1250".
			fields.get(0).setText("1,250");
			fields.get(1).setText("Ann");
			Viewer.press(s, "Submit");
		});
		SurveyDialogShell survey = new SurveyDialogShell(Viewer.display(), false);

		assertEquals("How many?;Name *;", red[0]);
		assertEquals("1250", survey.returnResponse().get(0).AnswerText);
		assertEquals("Ann", survey.returnResponse().get(1).AnswerText);
	}

	static java.io.File samplePackage(Manifest m) throws Exception {
		return Fixtures.writePackage(new java.io.File(Viewer.tempDir(), "sample.impx"), m, Fixtures.publish("index.html"),
				java.util.Map.of("index.html", Fixtures.encryptCbc("<p>hi</p>".getBytes())));
	}

	@Test
	void aHigherRequiredVersionStopsTheViewerAndAnEqualOneLetsItGoOn() throws Exception {
		java.io.File pkg = samplePackage(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER));
		Fixtures.agreeTerms(Viewer.APPDATA);
		// A required version of 9.5, above the viewer's 1.0, stops the run with the update
		// message.
		Fixtures.cacheAppInfo(Viewer.APPDATA, "9.5");
		Viewer.run(pkg.getPath());
		assertEquals(java.util.List.of("A newer version of this program is required to view this content. Please connect to the internet.\n"),
				Viewer.messages);

		Viewer.resetState();
		// A required version equal to the viewer's own passes the gate, and the run then stops
		// because activation needs a connection.
		Fixtures.cacheAppInfo(Viewer.APPDATA, ViewerUtilities.getVersionNumber());
		Viewer.run(pkg.getPath());
		assertEquals(java.util.List.of("Internet connection required to activate this content.\n"), Viewer.messages);
	}

	/** Starts the viewer on a licensed package and runs the action on its main window. */
	static Integer runMainWindow(Manifest m, Runnable action) throws Exception {
		java.io.File pkg = samplePackage(m);
		Fixtures.agreeTerms(Viewer.APPDATA);
		Fixtures.cacheLicense(Viewer.APPDATA, m.ContentID);
		// The action runs only when the window that opens is the main shell itself.
		Viewer.when(s -> s == JavaViewerMain.shell, s -> action.run());
		return Viewer.run(pkg.getPath());
	}

	@Test
	void aReportedScreenCaptureToolEndsViewingUnlessCaptureIsEnabled() throws Exception {
		// The report comes from another thread, so softwareDetected has to move its work to the UI
		// thread before it disables the viewer.
		Runnable report = () -> new Thread(() -> ViewerUtilities.softwareDetected("snagit32.exe")).start();
		assertEquals(0, runMainWindow(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER), report));
		assertEquals("Viewing of this content has been terminated because snagit32.exe was detected.\n", Viewer.messages.get(0));

		Viewer.reset();
		Manifest allowed = Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER);
		allowed.EnableScreenCapture = true;
		boolean[] enabled = new boolean[1];
		runMainWindow(allowed, () -> {
			ViewerUtilities.softwareDetected("snagit32.exe");
			// Read inside the action: with capture enabled the report returns at once and the
			// shell stays enabled.
			enabled[0] = JavaViewerMain.shell.isEnabled();
			JavaViewerMain.shell.close();
		});
		assertTrue(enabled[0]);
		assertTrue(Viewer.messages.isEmpty());
	}

	@Test
	void errorsAreWrittenToTheContentsLogFile() throws Exception {
		// Closing the main window at once still leaves the error from starting the view in the
		// content's log.
		runMainWindow(Fixtures.manifest("c1", "Package", Fixtures.OFFLINE_SERVER), () -> JavaViewerMain.shell.close());

		// The view's start found no server at the manifest's ServerUrl.
		String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(Session.logFilePath).toPath()));
		// The log file sits in the content ID's folder under the name ViewerLogFile.txt.
		assertTrue(Session.logFilePath.endsWith("c1" + java.io.File.separator + "ViewerLogFile.txt"));
		assertTrue(log.contains("java.net.ConnectException"));
	}
}
