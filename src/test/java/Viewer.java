import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs the viewer in the test's JVM, on the test thread (the SWT UI thread), as JavaViewerMain.main
 * starts it. System.exit is turned into an Exit error that ends the run, the viewer's message
 * dialogs are recorded and closed, and shell actions are scheduled on the UI thread.
 */
public class Viewer {
	public static class Exit extends Error {
		public final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	public static final File APPDATA = new File(System.getenv("APPDATA"));
	public static final List<String> messages = new ArrayList<String>();
	private static boolean trapping = false;

	static {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				if (trapping)
					throw new Exit(status);
			}
		});
	}

	public static Display display() {
		return Display.getDefault();
	}

	/** A fresh data folder and fresh viewer state, as a new process would have. */
	public static void reset() throws Exception {
		deleteTree(APPDATA);
		APPDATA.mkdirs();
		resetState();
	}

	/** Fresh viewer state over the same data folder, as the next start would have. */
	public static void resetState() throws Exception {
		messages.clear();
		for (Class<?> c : new Class<?>[] { Session.class, ViewTracker.class, JavaViewerMain.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getName().equals("openFileListener"))
					continue;
				f.setAccessible(true);
				Class<?> t = f.getType();
				f.set(null, t == boolean.class ? Boolean.FALSE : t == String.class ? "" : t.isPrimitive() ? 0 : null);
			}
		}
		JavaViewerMain.isFocused = true;
		ViewTracker.sessionID = UUID.randomUUID();
		ViewTracker.offlineViews = new OfflineViewsWrapper();
	}

	/** Runs the viewer; returns the exit status, or null when main returned. */
	public static Integer run(String... args) throws Exception {
		trapping = true;
		startMessagePoller();
		try {
			JavaViewerMain.main(args);
			return null;
		} catch (Exit e) {
			return e.status;
		} finally {
			trapping = false;
			for (Shell s : display().getShells())
				s.dispose();
			while (display().readAndDispatch()) {
			}
		}
	}

	/** Records and closes each message dialog the viewer shows. */
	private static void startMessagePoller() {
		display().timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : display().getShells()) {
					if (!s.isDisposed() && s.isVisible() && "Message".equals(s.getText())) {
						messages.add(labelText(s));
						s.dispose();
					}
				}
				if (trapping)
					display().timerExec(50, this);
			}
		});
	}

	/** Runs the action once a visible shell with the title is open. */
	public static void when(final String title, final Consumer<Shell> action) {
		when(s -> title.equals(s.getText()), action);
	}

	public static void when(final Predicate<Shell> match, final Consumer<Shell> action) {
		final long end = System.currentTimeMillis() + 30000;
		display().timerExec(100, new Runnable() {
			Shell seen;

			public void run() {
				if (System.currentTimeMillis() > end)
					return;
				for (Shell s : display().getShells()) {
					if (!s.isDisposed() && s.isVisible() && match.test(s)) {
						// Acts on the tick after the shell was first seen, once its opener is back
						// in an event loop.
						if (s == seen) {
							action.accept(s);
							return;
						}
						seen = s;
					}
				}
				display().timerExec(100, this);
			}
		});
	}

	/** Presses Escape after the delay, in whichever window then has the keyboard. */
	public static void pressEscape(int millis) {
		display().timerExec(millis, () -> {
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.type = SWT.KeyDown;
			e.keyCode = SWT.ESC;
			display().post(e);
			e.type = SWT.KeyUp;
			display().post(e);
		});
	}

	/** Runs the event loop until the condition holds or the time is up. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display().readAndDispatch())
				sleep(10);
		}
		return condition.getAsBoolean();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static String labelText(Composite c) {
		StringBuilder text = new StringBuilder();
		for (Control child : c.getChildren()) {
			if (child instanceof Label)
				text.append(((Label) child).getText()).append('\n');
			else if (child instanceof Composite)
				text.append(labelText((Composite) child));
		}
		return text.toString();
	}

	public static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	public static void press(Composite c, String buttonText) {
		for (Button b : find(c, Button.class)) {
			if (buttonText.equals(b.getText())) {
				b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				return;
			}
		}
		throw new AssertionError("No button " + buttonText);
	}

	/** The value of a private field of the object (null for a static field). */
	public static Object field(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static File tempDir() throws Exception {
		return Files.createTempDirectory("viewertest").toFile();
	}

	public static void deleteTree(File f) throws Exception {
		if (f.exists())
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}
}
