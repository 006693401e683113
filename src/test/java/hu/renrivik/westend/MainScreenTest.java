/*
 * Tests MainActivity's list: a rotating banner header at position 0, then sections by list
 * position, with 1 the shop finder modes, 2 the news, 3 the coupons, 4 the events and 5 the
 * brochures, plus the events intent and the weekly popup. Unlike AppRunner.open, its own open
 * keeps its controllers in a local list, which @After pauses to stop the banner timers, and stamps
 * the time just before resuming for the timing check. row turns a list position into a child index
 * with getFirstVisiblePosition, because a ListView has children only for rows on screen. Touch
 * mode is switched on before each test and off after it.
 */
package hu.renrivik.westend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import hu.renrivik.common.animation.Rotate3dAnimation;
import hu.renrivik.westend.model.Esemeny;
import hu.renrivik.westend.model.Hir;

/** issue 4, jobs 1 and 6: the main screen and the weekly popup */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Only screens opened through this class's open are kept here; screens from AppRunner are
	 * paused by AppRunner.reset.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void fresh() {
		AppRunner.reset();
		// a phone that was just tapped is in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopSliders() {
		for (ActivityController<?> c : opened)
			c.pause();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
	}

	/**
	 * Taken just before setup resumes the screen, so the banner's first flip can be timed from it.
	 */
	private long resumedAt;

	private MainActivity open(Intent i) {
		resumedAt = System.currentTimeMillis();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		opened.add(c);
		// Runs the main looper's pending posts so the list rows are laid out before the screen is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** the app's start, then the news tab of the first screen (the coupons) */
	private MainActivity startMain() {
		Activity first = AppRunner.start();
		first.findViewById(R.id.menu_news).performClick();
		// The news tab click records its start at once, so no waiting is needed.
		return open(shadowOf(first).getNextStartedActivity());
	}

	private static ListView list(Activity m) {
		return m.findViewById(R.id.list);
	}

	private static View row(Activity m, int position) {
		// For example, after setSelection(5) with position 5 first visible, position 5 is child 0.
		return list(m).getChildAt(position - list(m).getFirstVisiblePosition());
	}

	private static void tap(Activity m, int position) {
		row(m, position).findViewById(R.id.opener).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	private static boolean isOpen(Activity m, int position) {
		return row(m, position).findViewById(R.id.content).getVisibility() == View.VISIBLE;
	}

	private static ViewGroup holder(Activity m, int position) {
		return row(m, position).findViewById(R.id.hirek_holder);
	}

	@Test
	public void bannerFlipsEveryFiveSecondsAndATapOpensTheShownBannersLink() {
		MainActivity main = startMain();
		// Position 0 is the banner header, an ImageView.
		ImageView banner = (ImageView) row(main, 0);
		Object first = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		AppRunner.waitFor(() -> !shadowOf(banner).getAnimations().isEmpty());
		// The first animation arrives no earlier than 5000 ms after resume, showing the flip
		// interval.
		assertTrue(System.currentTimeMillis() - resumedAt >= 5000);
		assertTrue(shadowOf(banner).getAnimations().get(0) instanceof Rotate3dAnimation);
		// After the flip the banner shows a different bitmap.
		AppRunner.waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap() != first);

		banner.performClick();
		String link = shadowOf(main).getNextStartedActivity().getDataString();
		// the link of the banner at the slide index
		String image = GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX);
		assertEquals(image.contains("banner1"), link.endsWith("web/tavaszi-akcio.html"));
		assertEquals(image.contains("banner2"), link.endsWith("web/mozi.html"));
	}

	@Test
	public void sectionsOpenTheShopFinderTheCouponsAndTheBrochures() {
		MainActivity main = startMain();
		// The shop finder section starts out open.
		assertTrue(isOpen(main, 1));
		for (int mode : new int[] { R.id.abc, R.id.kat, R.id.terkep }) {
			row(main, 1).findViewById(mode).performClick();
			Intent i = shadowOf(main).getNextStartedActivity();
			// Each mode button's id is passed to the shop finder as the "mode" extra.
			assertEquals(".ShopFinderActivity " + mode, i.getComponent().getShortClassName() + " " + i.getIntExtra("mode", 0));
		}
		// Each finder start is read right after its click; the popup start made when the screen
		// came up is read after them.
		assertEquals(".PopupDialog", started(main));
		tap(main, 3);
		assertEquals(".CouponsActivity", started(main));
		// Scrolling so position 5 exists as a child, then laying it out, lets it be tapped.
		list(main).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		tap(main, 5);
		assertEquals(".IkonListActivity", started(main));
	}

	@Test
	public void newsShowTitleLeadAndImageAndMoreOpensTheText() {
		MainActivity main = startMain();
		assertFalse(isOpen(main, 2));
		tap(main, 2);
		// the opened row comes to the top, below the banner header
		assertEquals(2, list(main).getFirstVisiblePosition());
		assertTrue(isOpen(main, 2));
		ViewGroup news = holder(main, 2);
		// Three news items, each with a title, lead and image.
		assertEquals(3, news.getChildCount());
		View item = news.getChildAt(0);
		assertEquals("Megnyílt az Elektro Pont", ((TextView) item.findViewById(R.id.hir_cim)).getText().toString().trim());
		assertEquals("Új üzlet az első emeleten.", ((TextView) item.findViewById(R.id.hir_lead)).getText().toString().trim());
		AppRunner.waitFor(() -> ((ImageView) item.findViewById(R.id.hir_kep)).getDrawable() != null);

		WebView text = item.findViewById(R.id.hir_szoveg_html);
		// The full text stays hidden until the more button is pressed.
		assertEquals(View.GONE, text.getVisibility());
		item.findViewById(R.id.hir_morebtn).performClick();
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(AppRunner.shownHtml(text).contains("Nyitási kedvezmény minden tartozékra."));
	}

	@Test
	public void eventsShowTheCurrentEventsOrTheNoEventText() {
		MainActivity main = startMain();
		tap(main, 4);
		ViewGroup events = holder(main, 4);
		// Two current events, with their place shown as the lead text.
		assertEquals(2, events.getChildCount());
		String shown = "";
		for (int k = 0; k < 2; k++)
			shown += ((TextView) events.getChildAt(k).findViewById(R.id.hir_cim)).getText() + "|"
					+ ((TextView) events.getChildAt(k).findViewById(R.id.hir_lead)).getText() + "|";
		assertTrue(shown, shown.contains("Tavaszi divatbemutató|Központi tér"));
		assertTrue(shown, shown.contains("Gyermek kézműves délután|Galéria"));

		Esemeny e = new Esemeny(main);
		e.open();
		// Emptying the events table and reopening with the eventShow extra leaves the events
		// section with a single TextView holding the no-events text.
		e.truncate();
		main = open(new Intent(main, MainActivity.class).putExtra("eventShow", R.id.event_show));
		TextView none = (TextView) holder(main, 4).getChildAt(0);
		assertEquals("A közeljövőben nincs új program.", none.getText().toString());
	}

	@Test
	public void newsAndEventTextsWithAColourAndAPercentShowWhole() {
		String html = "<p style=\"color:#c00\">-20% minden ruhára</p><p>Csak ma!</p>";
		Activity first = AppRunner.start();
		// Every row's text column gets HTML with a '#' and a '%'.
		new Hir(first).open().getDbref().execSQL("update hirek set szoveg=?", new Object[] { html });
		new Esemeny(first).open().getDbref().execSQL("update events set szoveg=?", new Object[] { html });
		MainActivity main = open(new Intent(first, MainActivity.class));
		// In objects, 1 and 3 are the news and events sections, at list positions 2 and 4 because
		// the banner header takes position 0.
		for (int section : new int[] { 1, 3 }) {
			View item = ((ViewGroup) ((View) main.objects.get(section).get("content")).findViewById(R.id.hirek_holder)).getChildAt(0);
			// The full HTML directly followed by the closing body tag shows nothing was cut off or
			// changed.
			assertTrue(AppRunner.shownHtml(item.findViewById(R.id.hir_szoveg_html)).contains(html + "</body>"));
		}
	}

	@Test
	public void theReloadScreenAlsoOpensForTheEvents() {
		// A nonzero JSON_FILE_FAIL makes the main screen show its reload layout without a list;
		// the finally block restores it for later tests.
		GlobalVars.JSON_FILE_FAIL = 1;
		try {
			MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("eventShow", R.id.event_show));
			assertNull(main.findViewById(R.id.list));
			assertTrue(main.findViewById(R.id.menu_news).isSelected());
		} finally {
			GlobalVars.JSON_FILE_FAIL = 0;
		}
	}

	@Test
	public void eventShowOpensOnlyTheEventsAndScrollsToThemAlsoWhenTheMainScreenIsUp() throws Exception {
		MainActivity main = startMain();
		// The manifest declares the main screen singleTop, which the second half of this test
		// relies on.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
		MoreTabActivity more = AppRunner.open(new Intent(main, MoreTabActivity.class));
		// The More list's row 6 is built with getView, and its third child leads to the events.
		ViewGroup lastRow = (ViewGroup) ((ListView) more.findViewById(R.id.moreListView)).getAdapter().getView(6, null, null);
		lastRow.getChildAt(2).performClick();
		Intent events = shadowOf(more).getNextStartedActivity();

		MainActivity fresh = open(events);
		// A new main screen opened for the events scrolls to position 4 with that section open.
		assertEquals(4, list(fresh).getFirstVisiblePosition());
		assertTrue(isOpen(fresh, 4));

		// singleTop: the screen that is up gets the intent
		assertTrue(isOpen(main, 1));
		// opened.get(0) is the first main screen; pause, newIntent, resume is how a singleTop
		// screen receives the intent.
		opened.get(0).pause().newIntent(events).resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list(main).getFirstVisiblePosition());
		assertTrue(isOpen(main, 4));
		// Back at the top, the shop finder section opened at start is now closed, so only the
		// events stay open.
		list(main).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(isOpen(main, 1));
	}

	@Test
	public void theWeeklyPopupShowsOnceWithTheFirstPopup() {
		MainActivity main = startMain();
		Intent pop = shadowOf(main).getNextStartedActivity();
		// The weekly popup is started with popFromList false and popNr 0.
		assertEquals(".PopupDialog false 0", pop.getComponent().getShortClassName() + " "
				+ pop.getBooleanExtra("popFromList", true) + " " + pop.getIntExtra("popNr", -1));
		PopupDialog dialog = AppRunner.open(pop);
		assertEquals("Heti tipp: kávészünet", dialog.getTitle().toString());
		assertTrue(AppRunner.shownHtml((WebView) dialog.findViewById(R.id.webContainer)).contains("Adagio Kávézóban"));

		// Pausing and resuming the same screen must not start the popup again.
		opened.get(0).pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void weeklyTipsListEveryPopupAndOpenEachOrNone() {
		AppRunner.start();
		GlobalVars.GetAllPopups = null; // read back from the start's cache
		PopupListActivity tips = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), PopupListActivity.class));
		// Two popups are listed, read from the cache written at start.
		assertEquals(2, list(tips).getChildCount());
		assertEquals("Heti tipp: tavaszi kabátok", ((TextView) row(tips, 0).findViewById(R.id.openertv)).getText());
		tap(tips, 1);
		Intent pop = shadowOf(tips).getNextStartedActivity();
		// A popup opened from the list is marked with popFromList true.
		assertTrue(pop.getBooleanExtra("popFromList", false));
		PopupDialog dialog = AppRunner.open(pop);
		assertEquals("Heti tipp: kávészünet", dialog.getTitle().toString());
		// the close button
		((ViewGroup) dialog.findViewById(R.id.webContainer).getParent()).getChildAt(1).performClick();
		assertTrue(dialog.isFinishing());

		// With popNr 2, the dialog finishes as soon as it opens, showing none.
		dialog = AppRunner.open(pop.putExtra("popNr", 2));
		assertTrue(dialog.isFinishing());
	}
}
