/*
 * Robolectric tests of the parking screens: the parking info page, and the timer screen with its
 * level buttons and its start, stop and restart controls. TimerService keeps its task, pause flag
 * and count in static fields, and ParkingActivity keeps the chosen level in one too. These values
 * outlive each activity, so @Before resets them and @After cancels any task a test left running.
 * The timer tests go through openTimer, which builds the screen and then runs by hand the service
 * the screen asked the system to start.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import hu.renrivik.common.service.TimerService;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
	@Before
	public void fresh() {
		AppRunner.reset();
		// With no task, a paused flag and a zero count, each test begins with no timer running and
		// an empty display, whatever the previous test did.
		TimerService.mTimerTask = null;
		TimerService.isPaused = true;
		TimerService.mTimeCount = 0;
		ParkingActivity.selectedLevel = 0;
	}

	@After
	public void stopTimer() {
		// mTimerTask is null when no test started the service; cancelling a task that exists stops
		// its counting from running on into later tests.
		if (TimerService.mTimerTask != null)
			TimerService.mTimerTask.cancel();
		TimerService.isPaused = true;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Identifies the parking page by its title and by the HTML its web view received, as reported
	 * by AppRunner.shownHtml.
	 */
	static void showsParkingPage(Activity park) {
		assertEquals("PARKOLÁS", text(park, R.id.titletext));
		WebView web = (WebView) park.findViewById(R.id.webContainer);
		assertTrue(AppRunner.shownHtml(web).contains("Mélygarázs 800 férőhellyel"));
	}

	@Test
	public void parkingTabShowsThePageFromTheStartsDataOrFromTheCache() {
		Activity first = AppRunner.start();
		// The first check follows the tab bar's parking button. The second one opens
		// WebParkActivity directly after clearing GlobalVars.parkingHtml, so the page must still
		// appear without that field.
		first.findViewById(R.id.menu_parking).performClick();
		showsParkingPage(AppRunner.open(shadowOf(first).getNextStartedActivity()));

		GlobalVars.parkingHtml = null;
		showsParkingPage(AppRunner.open(new Intent(first, WebParkActivity.class)));
	}

	/** the parking screen, and the system's part: it runs the service the screen starts */
	static ParkingActivity openTimer() {
		ParkingActivity park = Robolectric.buildActivity(ParkingActivity.class).setup().get();
		// Robolectric only records a started service rather than running it. The intent is
		// therefore read from the application's shadow, checked to target TimerService, and used
		// to create and start the service with start id 1.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(TimerService.class, service).create().startCommand(0, 1);
		return park;
	}

	@Test
	public void timerCountsUpWhileRunningAndTheLevelIsChosenOnlyWhilePaused() {
		ParkingActivity park = openTimer();
		View p1 = park.findViewById(R.id.plevel_p1), p2 = park.findViewById(R.id.plevel_p2);
		View start = park.findViewById(R.id.parking_start), stop = park.findViewById(R.id.parking_stop),
				restart = park.findViewById(R.id.parking_restart);
		// While paused, P2 must become selected. Once started, the start button hides and the stop
		// button shows, and a P1 click must be refused with a toast and leave P1 unselected.
		p2.performClick();
		assertTrue(p2.isSelected());
		start.performClick();
		assertEquals(View.GONE, start.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		p1.performClick();
		assertEquals("Futó számlálóval nem választhat szintet!", ShadowToast.getTextOfLatestToast());
		assertFalse(p1.isSelected());
		// Polls until the display reads two seconds, which proves the service's counting reaches
		// the screen.
		AppRunner.waitFor(() -> text(park, R.id.parking_display).equals("00:00:02"));

		// Stop reveals restart, and restart shows stop again. The display must later read one
		// second, so restart counts again from zero.
		stop.performClick();
		assertEquals(View.VISIBLE, restart.getVisibility());
		restart.performClick();
		assertEquals(View.VISIBLE, stop.getVisibility());
		AppRunner.waitFor(() -> text(park, R.id.parking_display).equals("00:00:01"));
	}

	@Test
	public void reopenedWhilePausedShowsTheKeptTimeAndLevelWithoutRestartingTheService() {
		ParkingActivity park = openTimer();
		park.findViewById(R.id.plevel_b).performClick();
		// 3725 seconds is 1 h 2 min 5 s (3600 + 120 + 5), which is why the reopened screen must
		// read 01:02:05.
		TimerService.mTimeCount = 3725;
		park.finish();

		ParkingActivity again = Robolectric.buildActivity(ParkingActivity.class).setup().get();
		// No service start is recorded for the second screen; the reopened screen relies on the
		// kept statics.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("01:02:05", text(again, R.id.parking_display));
		assertEquals(View.VISIBLE, again.findViewById(R.id.parking_restart).getVisibility());
		assertTrue(again.findViewById(R.id.plevel_b).isSelected());
	}

	@Test
	public void aSecondStartCountsOnceASecondAndTheDestroyedServiceCountsNoMore() throws Exception {
		// Two start commands (ids 1 and 2) go to one service. Going from at least 1 to at least 3
		// counted seconds must still take over 1.5 s, which two counters running side by side
		// would beat.
		ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
		service.startCommand(0, 1);
		service.startCommand(0, 2);
		TimerService.isPaused = false;
		AppRunner.waitFor(() -> TimerService.mTimeCount >= 1);
		long t = System.nanoTime();
		AppRunner.waitFor(() -> TimerService.mTimeCount >= 3);
		assertTrue(System.nanoTime() - t > 1_500_000_000L);

		// After destroy, the count sampled now must not change during 1.5 s, which is longer than
		// one counting step.
		service.destroy();
		int count = TimerService.mTimeCount;
		Thread.sleep(1500);
		assertEquals(count, TimerService.mTimeCount);
	}
}
