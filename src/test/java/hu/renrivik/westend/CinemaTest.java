/*
 * Drives the cinema programme screens through Robolectric from the app's real start: each test
 * resets shared state, walks from the More tab to the programme list, waits for its rows, then
 * checks the banner, the day rows, the films and the details screen. The list is a ListView with
 * two header views, the first of them the banner image, so the adapter count is always two more
 * than the number of days and the first day is child 2. The last test sets the "lastmoviecheck"
 * preference and the GetShowtimesInCinemaCity global directly to choose between a server fetch,
 * the in-memory copy and the JSON cache.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.renrivik.westend.model.MoreTabItem.MoreTabType;

@RunWith(RobolectricTestRunner.class)
public class CinemaTest {
	@Before
	public void fresh() {
		// Runs before every test so the stub server's kept state and the database handle of an
		// earlier test do not carry over.
		AppRunner.reset();
	}

	/** from the app's start: the More tab, then the cell of that type */
	static Activity fromMoreTab(MoreTabType type) {
		Activity first = AppRunner.start();
		first.findViewById(R.id.menu_info).performClick();
		Activity more = AppRunner.open(AppRunner.nextStarted(first));
		// Runs the main looper's pending work so the More screen's cells exist before one is
		// looked up by its tag, which is the MoreTabType value itself.
		shadowOf(Looper.getMainLooper()).idle();
		more.getWindow().getDecorView().findViewWithTag(type).performClick();
		return AppRunner.open(AppRunner.nextStarted(more));
	}

	/** the cinema list once its rows are there */
	private static ListView days(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.list);
		// The adapter and rows appear only after loading, so waitFor keeps idling the main looper
		// until at least one child is laid out.
		AppRunner.waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
		return lv;
	}

	/** the i-th film block of a day's content */
	private static View film(View day, int i) {
		// Each child of movie_holder wraps one film, and the clickable film block sits inside it.
		return ((ViewGroup) day.findViewById(R.id.movie_holder)).getChildAt(i).findViewById(R.id.movie_blokk);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void theProgrammeShowsBannerThenOneRowPerDayThatOpensToItsFilms() {
		Activity list = fromMoreTab(MoreTabType.CinemaProgram);
		ListView lv = days(list);
		// Two header views plus the server's two days give the adapter count of 4 checked next.
		assertEquals(2, lv.getHeaderViewsCount());
		assertEquals(4, lv.getAdapter().getCount());
		assertTrue(((ImageView) lv.getChildAt(0)).getDrawable() != null);
		// the banner rotates while it is on screen; an opened day scrolls it away
		int shown = GlobalVars.MAIN_TOP_IDX;
		AppRunner.waitFor(() -> GlobalVars.MAIN_TOP_IDX != shown);
		lv.getChildAt(0).performClick();
		Intent link = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(GlobalVars.MAIN_TOP_URL.get(GlobalVars.MAIN_TOP_IDX), link.getDataString());
		// Child 2 is the first day row, after the two headers, and it starts collapsed.
		View day = lv.getChildAt(2);
		View content = day.findViewById(R.id.content);
		assertEquals(View.GONE, content.getVisibility());
		day.findViewById(R.id.opener).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(2, ((ViewGroup) day.findViewById(R.id.movie_holder)).getChildCount());
		assertEquals("A hegyi kaland", text(film(day, 0), R.id.movie_cim));
		assertEquals("2D, szinkronizált, 12", text(film(day, 0), R.id.movie_attribs));
		assertEquals("14:00, 16:30, 19:00", text(film(day, 0), R.id.movie_timetable));
		// Child 3 is the second day, which has three films.
		assertEquals(3, ((ViewGroup) lv.getChildAt(3).findViewById(R.id.movie_holder)).getChildCount());
		// Loading the list stamps the fetch time, which the last test relies on to pick memory
		// over the server.
		assertTrue(list.getSharedPreferences("WestendPreferences", 0).getLong("lastmoviecheck", 0) > 0);
	}

	@Test
	public void aFilmOpensItsDetailsAndBackCloses() {
		Activity list = fromMoreTab(MoreTabType.CinemaProgram);
		ListView lv = days(list);
		// The first film of the second day, whose intent carries movieId 101.
		film(lv.getChildAt(3), 0).performClick();
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(101, i.getIntExtra("movieId", -1));
		MovieDetailsActivity d = AppRunner.open(i);
		View screen = d.getWindow().getDecorView();
		assertEquals("A hegyi kaland", text(screen, R.id.movie_title));
		assertEquals("2D, szinkronizált, 12", text(screen, R.id.movie_attribs));
		assertEquals("Rendező: Kovács Péter\nSzereplők: Nagy Anna, Szabó Máté", text(screen, R.id.movie_creators).trim());
		assertEquals("Négy barát túrája a hegyekben váratlan fordulatot vesz.", text(screen, R.id.movie_desc));
		ImageView pic = (ImageView) d.findViewById(R.id.movie_image);
		AppRunner.waitFor(() -> pic.getDrawable() != null);
		// The back handler is called with a null view and only needs to finish the activity.
		d.onMovieBackClick(null);
		assertTrue(d.isFinishing());
	}

	@Test
	public void theShowtimesAreFetchedAtMostEveryFifteenMinutesElseTakenFromMemoryOrTheCache() throws Exception {
		Activity first = AppRunner.start();
		android.content.SharedPreferences prefs = first.getSharedPreferences("WestendPreferences", 0);
		JSONObject oneDay = new JSONObject(
				"{\"0\":{\"date\":\"Ma\",\"programs\":[{\"id\":\"9\",\"title\":\"T\",\"attributes\":\"A\",\"timetable\":[\"10:00\"]}]}}");
		// more than 15 minutes since the last fetch: the server's two days replace what is in memory
		prefs.edit().putLong("lastmoviecheck", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		GlobalVars.GetShowtimesInCinemaCity = oneDay;
		// 4 = two headers + the server's two days, proving the in-memory single day was ignored.
		assertEquals(4, days(AppRunner.open(new Intent(first, MovieListActivity.class))).getAdapter().getCount());

		// within 15 minutes: memory, and with nothing in memory the JSON cache
		GlobalVars.GetShowtimesInCinemaCity = oneDay;
		// This open comes right after a fetch, so under 15 minutes have passed and the memory copy
		// is used.
		ListView lv = days(AppRunner.open(new Intent(first, MovieListActivity.class)));
		// 3 = two headers + the one day held in memory.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Ma", text(lv.getChildAt(2), R.id.openertv));
		GlobalVars.GetShowtimesInCinemaCity = null;
		// With memory empty, the days come back from the JSON cache the fetch wrote: two headers +
		// two days again.
		assertEquals(4, days(AppRunner.open(new Intent(first, MovieListActivity.class))).getAdapter().getCount());
	}
}
