/*
 * Robolectric tests for the bottom tab bar and the grid of cells on the More tab. Every tab screen
 * is built in turn, its own tab must be marked selected, and each tab is clicked; started()
 * reduces the next started intent to a short comparable string. The More grid is then walked cell
 * by cell, checking each cell's image, title and target. The last test shows that stored login and
 * newsletter flags and an installed music app change where two cells lead.
 */
package hu.renrivik.westend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** issue 4, jobs 2 and 3: the tab bar and the More tab */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	/**
	 * TABS and TAB_SCREENS are parallel: tab i opens screen i.
	 */
	private static final int[] TABS = { R.id.menu_news, R.id.menu_shopfinder, R.id.menu_parking, R.id.menu_profil, R.id.menu_info };
	private static final Class<?>[] TAB_SCREENS = { MainActivity.class, ShopFinderActivity.class, WebParkActivity.class,
			ProfileActivity.class, MoreTabActivity.class };

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		AppRunner.reset();
	}

	/** the started screen and its int extra, or the action and address */
	private static String started(Activity a) {
		// Null when nothing was started, as when the current tab is clicked.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null || i.getComponent() == null)
			return i == null ? null : i.getAction() + " " + i.getDataString();
		// Only the first extra key is used, and it is read as an int, so a non-int extra shows as
		// 0.
		String extra = i.getExtras() == null ? "" : " " + i.getExtras().keySet().iterator().next();
		// The short class name keeps a leading dot, which is cut off; for example ".MapActivity"
		// with startQr 1 gives "MapActivity startQr=1".
		return i.getComponent().getShortClassName().substring(1) + (extra.isEmpty() ? "" : extra + "=" + i.getIntExtra(extra.trim(), 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fromEachTabScreenTheOtherTabsOpenTheirScreensAndTheCurrentOneIsMarked() {
		AppRunner.start();
		for (int s = 0; s < TABS.length; s++) {
			// Set to false again before each screen is built.
			GlobalVars.ShowPopup = false;
			// Built with a null intent, as when a screen is opened with no extras.
			ActivityController<?> c = Robolectric.buildActivity((Class<Activity>) TAB_SCREENS[s], null).setup();
			Activity screen = (Activity) c.get();
			assertTrue(screen.findViewById(TABS[s]).isSelected());
			for (int t = 0; t < TABS.length; t++) {
				screen.findViewById(TABS[t]).performClick();
				assertEquals(s == t ? null : TAB_SCREENS[t].getSimpleName(), started(screen));
			}
			c.pause(); // stops the main screen's slider
		}
	}

	@Test
	public void theTwentyOneCellsShowTheirImageAndTitleAndOpenTheirTargets() {
		AppRunner.start();
		String[] expected = {
				"INFÓ WebInfoActivity", "NYITVA TARTÁS WebOpeningHoursActivity", "MEGKÖZELTÉS WebLocationActivity",
				"KAPCSOLAT WebContactActivity", "PARKOLÁS WebParkActivity", "WESTREND WestrendMainActivity",
				"KÍVÁNSÁGLISTA WishlistActivity", "MOZIMŰSOR MovieListActivity", "FEEDBACK FeedbackActivity",
				"FACEBOOK android.intent.action.VIEW https://www.facebook.com/examplecenter",
				"YOUTUBE android.intent.action.VIEW https://www.youtube.com/user/ExampleCenter",
				"PINTEREST android.intent.action.VIEW http://www.pinterest.com/examplecenter/",
				"GYERMEK ChildrenActivity", "HETI TIPP PopupListActivity", "HÍRLEVÉL NewsletterSubsActivity",
				"ZENE android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.noispot.android",
				"QR KÓD OLVASÓ MapActivity startQr=1", "VÁSÁRLÁSI UTALVÁNY WebVoucherActivity",
				"TERMÉKKERESŐ ProductFinderActivity", "ÉTEL-ITAL ShopFinderActivity mode=" + R.id.food_and_drink,
				"ESEMÉNYEK MainActivity eventShow=" + R.id.event_show };
		MoreTabActivity more = AppRunner.open(new Intent(app, MoreTabActivity.class));
		assertTrue(more.findViewById(R.id.menu_info).isSelected());
		ListAdapter rows = ((ListView) more.findViewById(R.id.moreListView)).getAdapter();
		// 7 rows of 3 cells hold the 21 cells.
		assertEquals(7, rows.getCount());
		for (int n = 0; n < 21; n++) {
			// Cell n is row n/3, column n%3; n=16 gives row 5, column 1, the QR reader.
			ViewGroup cell = (ViewGroup) ((ViewGroup) rows.getView(n / 3, null, null)).getChildAt(n % 3);
			assertNotNull(((ImageView) cell.getChildAt(0)).getDrawable());
			cell.performClick();
			// The cell's title and its started target are checked together against one expected
			// string.
			assertEquals(expected[n], ((TextView) cell.getChildAt(1)).getText() + " " + started(more));
		}
	}

	@Test
	public void newsletterAndMusicFollowTheStoredFlagsAndTheInstalledApps() {
		AppRunner.start();
		MoreTabActivity more = AppRunner.open(new Intent(app, MoreTabActivity.class));
		ListAdapter rows = ((ListView) more.findViewById(R.id.moreListView)).getAdapter();
		// Row 4 holds the newsletter cell in column 2.
		ViewGroup row = (ViewGroup) rows.getView(4, null, null);
		more.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("userLoggedIn", true).putString("userIsSubscribedToNewsletter", "1").commit();
		row.getChildAt(2).performClick();
		assertEquals("NewsletterArchActivity", started(more));

		ComponentName music = new ComponentName("com.noispot.android", "com.noispot.android.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(music);
		// A launcher activity is registered for the music package, so its cell starts that app
		// instead of the store page.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(music, launcher);
		((ViewGroup) rows.getView(5, null, null)).getChildAt(0).performClick();
		Intent i = shadowOf(more).getNextStartedActivity();
		assertEquals(music, i.getComponent());
		assertTrue(i.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
