package hu.renrivik.westend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import hu.renrivik.common.db.DBAdapter;
import stubserver.StubServer;

/**
 * The host's part for tests and the launcher: the stand-in server, the main looper while the app's
 * background tasks run on their own threads, and starting the screen an intent names.
 */
public class AppRunner {
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	public static StubServer server() {
		return StubServer.shared();
	}

	/**
	 * A fresh start for each test: the stand-in server's kept state, and the app's shared database
	 * handle, which would otherwise point into the previous test's files.
	 */
	public static void reset() {
		// screens an earlier test left resumed would keep their banner timers running, and
		// these keep AsyncTask's one serial executor busy
		for (ActivityController<?> c : opened)
			try {
				c.pause();
			} catch (Throwable e) {
			}
		opened.clear();
		server().reset();
		try {
			java.lang.reflect.Field db = DBAdapter.class.getDeclaredField("db");
			db.setAccessible(true);
			SQLiteDatabase old = (SQLiteDatabase) db.get(null);
			if (old != null && old.isOpen())
				old.close();
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** runs the main looper until cond holds; fails after 20 s */
	public static void waitFor(java.util.function.BooleanSupplier cond) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** the next activity that a started, once the app's tasks have started one */
	public static Intent nextStarted(Activity a) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** creates, starts and resumes the activity the intent names */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent i) {
		try {
			Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
			opened.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** the HTML a WebView shows: what loadData gets (not base64) is read as a URL, which ends at a '#' */
	public static String shownHtml(WebView w) {
		ShadowWebView.LoadDataWithBaseURL b = shadowOf(w).getLastLoadDataWithBaseURL();
		return b != null ? b.data : shadowOf(w).getLastLoadData().data.split("#", -1)[0];
	}

	/** the app's start: SplashActivity until its loading has started the first screen, then that screen */
	public static Activity start() {
		server();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return open(nextStarted(splash));
	}
}
