package hu.renrivik.westend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

/** issue 4, jobs 1 and 6: the main screen and the weekly popup */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void fresh() {
		AppRunner.reset();
		GlobalVars.MAIN_TOP_IDX = 0;
		// a phone that was just tapped is in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopSliders() {
		for (ActivityController<?> c : opened)
			c.pause();
	}

	private long resumedAt;

	private MainActivity open(Intent i) {
		resumedAt = System.currentTimeMillis();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		opened.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** the app's start, then the news tab of the first screen (the coupons) */
	private MainActivity startMain() {
		Activity first = AppRunner.start();
		first.findViewById(R.id.menu_news).performClick();
		return open(shadowOf(first).getNextStartedActivity());
	}

	private static View row(MainActivity m, int position) {
		ListView lv = m.findViewById(R.id.list);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static boolean isOpen(MainActivity m, int position) {
		return row(m, position).findViewById(R.id.content).getVisibility() == View.VISIBLE;
	}

	private static ViewGroup holder(MainActivity m, int position) {
		return row(m, position).findViewById(R.id.hirek_holder);
	}

	@Test
	public void bannerFlipsEveryFiveSecondsAndATapOpensTheShownBannersLink() {
		MainActivity main = startMain();
		ImageView banner = (ImageView) row(main, 0);
		Object first = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		AppRunner.waitFor(() -> GlobalVars.MAIN_TOP_IDX == 1);
		assertTrue(System.currentTimeMillis() - resumedAt >= 5000);
		assertTrue(shadowOf(banner).getAnimations().get(0) instanceof Rotate3dAnimation);
		AppRunner.waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap() != first);

		banner.performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// the link belongs to the banner now shown
		boolean firstBanner = GlobalVars.MAIN_TOP_IMG.get(1).contains("banner1");
		assertEquals(firstBanner, view.getDataString().endsWith("web/tavaszi-akcio.html"));
		assertEquals(!firstBanner, view.getDataString().endsWith("web/mozi.html"));
	}

	@Test
	public void sectionsOpenTheShopFinderTheCouponsAndTheBrochures() {
		MainActivity main = startMain();
		assertTrue(isOpen(main, 1));
		int[] modes = { R.id.abc, R.id.kat, R.id.terkep };
		for (int mode : modes) {
			row(main, 1).findViewById(mode).performClick();
			Intent i = shadowOf(main).getNextStartedActivity();
			assertEquals(ShopFinderActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(mode, i.getIntExtra("mode", 0));
		}
		shadowOf(main).getNextStartedActivity(); // the weekly popup
		row(main, 3).findViewById(R.id.opener).performClick();
		assertEquals(CouponsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((ListView) main.findViewById(R.id.list)).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		row(main, 5).findViewById(R.id.opener).performClick();
		assertEquals(IkonListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newsShowTitleLeadAndImageAndMoreOpensTheText() {
		MainActivity main = startMain();
		assertFalse(isOpen(main, 2));
		row(main, 2).findViewById(R.id.opener).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the opened row comes to the top, below the banner header
		assertEquals(2, ((ListView) main.findViewById(R.id.list)).getFirstVisiblePosition());
		assertTrue(isOpen(main, 2));
		ViewGroup news = holder(main, 2);
		assertEquals(3, news.getChildCount());
		View item = news.getChildAt(0);
		assertEquals("Megnyílt az Elektro Pont", ((TextView) item.findViewById(R.id.hir_cim)).getText().toString().trim());
		assertEquals("Új üzlet az első emeleten.", ((TextView) item.findViewById(R.id.hir_lead)).getText().toString().trim());
		AppRunner.waitFor(() -> ((ImageView) item.findViewById(R.id.hir_kep)).getDrawable() != null);

		WebView text = item.findViewById(R.id.hir_szoveg_html);
		assertEquals(View.GONE, text.getVisibility());
		item.findViewById(R.id.hir_morebtn).performClick();
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(shadowOf(text).getLastLoadData().data.contains("Nyitási kedvezmény minden tartozékra."));
	}

	@Test
	public void eventsShowTheCurrentEventsOrTheNoEventText() {
		MainActivity main = startMain();
		row(main, 4).findViewById(R.id.opener).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup events = holder(main, 4);
		assertEquals(2, events.getChildCount());
		String shown = "";
		for (int k = 0; k < 2; k++)
			shown += ((TextView) events.getChildAt(k).findViewById(R.id.hir_cim)).getText() + "|"
					+ ((TextView) events.getChildAt(k).findViewById(R.id.hir_lead)).getText() + "|";
		assertTrue(shown, shown.contains("Tavaszi divatbemutató|Központi tér"));
		assertTrue(shown, shown.contains("Gyermek kézműves délután|Galéria"));

		Esemeny e = new Esemeny(main);
		e.open();
		e.truncate();
		e.close();
		main = open(new Intent(main, MainActivity.class).putExtra("eventShow", R.id.event_show));
		TextView none = (TextView) holder(main, 4).getChildAt(0);
		assertEquals("A közeljövőben nincs új program.", none.getText().toString());
	}

	@Test
	public void eventShowOpensOnlyTheEventsAndScrollsToThemAlsoWhenTheMainScreenIsUp() throws Exception {
		MainActivity main = startMain();
		ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, MainActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		MoreTabActivity more = AppRunner.open(new Intent(main, MoreTabActivity.class));
		ViewGroup lastRow = (ViewGroup) ((ListView) more.findViewById(R.id.moreListView)).getAdapter().getView(6, null, null);
		lastRow.getChildAt(2).performClick();
		Intent events = shadowOf(more).getNextStartedActivity();

		MainActivity fresh = open(events);
		assertEquals(4, ((ListView) fresh.findViewById(R.id.list)).getFirstVisiblePosition());
		assertTrue(isOpen(fresh, 4));

		// singleTop: the screen that is up gets the intent
		ActivityController<?> up = opened.get(0);
		assertTrue(isOpen(main, 1));
		up.pause().newIntent(events).resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ListView) main.findViewById(R.id.list)).getFirstVisiblePosition());
		assertTrue(isOpen(main, 4));
		((ListView) main.findViewById(R.id.list)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(isOpen(main, 1));
	}

	@Test
	public void theWeeklyPopupShowsOnceWithTheFirstPopup() {
		MainActivity main = startMain();
		Intent pop = shadowOf(main).getNextStartedActivity();
		assertEquals(PopupDialog.class.getName(), pop.getComponent().getClassName());
		assertFalse(pop.getBooleanExtra("popFromList", true));
		assertEquals(0, pop.getIntExtra("popNr", -1));
		PopupDialog dialog = AppRunner.open(pop);
		assertEquals("Heti tipp: kávészünet", dialog.getTitle().toString());
		assertTrue(shadowOf((WebView) dialog.findViewById(R.id.webContainer)).getLastLoadData().data.contains("Adagio Kávézóban"));

		opened.get(0).pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void weeklyTipsListEveryPopupAndOpenEachOrNone() {
		AppRunner.start();
		GlobalVars.GetAllPopups = null; // read back from the start's cache
		PopupListActivity tips = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), PopupListActivity.class));
		ListView lv = tips.findViewById(R.id.list);
		assertEquals(2, lv.getChildCount());
		assertEquals("Heti tipp: tavaszi kabátok", ((TextView) lv.getChildAt(0).findViewById(R.id.openertv)).getText());
		lv.getChildAt(1).findViewById(R.id.opener).performClick();
		Intent pop = shadowOf(tips).getNextStartedActivity();
		assertTrue(pop.getBooleanExtra("popFromList", false));
		PopupDialog dialog = AppRunner.open(pop);
		assertEquals("Heti tipp: kávészünet", dialog.getTitle().toString());
		// the close button
		((ViewGroup) dialog.findViewById(R.id.webContainer).getParent()).getChildAt(1).performClick();
		assertTrue(dialog.isFinishing());

		dialog = AppRunner.open(pop.putExtra("popNr", 2));
		assertTrue(dialog.isFinishing());
	}
}
