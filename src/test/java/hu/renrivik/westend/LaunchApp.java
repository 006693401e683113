package hu.renrivik.westend;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: surefire's includes skip it). Run with
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stand-in server and the app's launcher activity, lets the loading finish and prints
 * each screen that comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() {
		System.out.println("stand-in server: " + AppRunner.server().baseUrl());
		System.out.println("screen: SplashActivity");
		Activity first = AppRunner.start();
		System.out.println("screen: " + first.getClass().getSimpleName());
		TextView title = (TextView) first.findViewById(R.id.titletext);
		if (title != null)
			System.out.println("  title: " + title.getText());
		// the first row the screen's list shows
		ListView list = (ListView) first.findViewById(R.id.list);
		if (list != null && list.getAdapter() != null && !list.getAdapter().isEmpty()) {
			TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.openertv);
			if (row != null)
				System.out.println("  first row: " + row.getText());
		}
	}
}
