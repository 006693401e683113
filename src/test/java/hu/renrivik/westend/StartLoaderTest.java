/*
 * Drives the launcher screen under Robolectric, against the server that AppRunner.server()
 * configures, and checks what a start leaves behind: the next screen opened, the row counts in the
 * local SQLite database, the GlobalVars fields, the files in cache_json and the shared
 * preferences. Before anything reads them, fresh() puts the static GlobalVars back to empty. Each
 * helper opens the "renrivik" database anew and closes it with try-with-resources, so it sees what
 * the loader has committed. Tests arrange server failures, cached files or preferences before
 * calling start(), and some call start() twice to model a second launch.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.renrivik.common.utils.Filetools;
import renrivik.common.net.Connectivity;

/** The start's jobs: the first load, the daily refresh decision, push registration, and the loader's rules. */
@RunWith(RobolectricTestRunner.class)
public class StartLoaderTest {
	/**
	 * The Robolectric application, which gives access to the preferences, the database and the
	 * files directory the loader writes to.
	 */
	private Application app;
	/**
	 * Set by start() so a test can read the splash's progress bar after loading ends.
	 */
	private SplashActivity splash;

	@Before
	public void fresh() {
		AppRunner.reset();
		app = RuntimeEnvironment.getApplication();
		// GlobalVars outlive each test: back to their start values
		GlobalVars.infoHtml = GlobalVars.openingHoursHtml = GlobalVars.contactHtml = GlobalVars.locationHtml = null;
		GlobalVars.parkingHtml = GlobalVars.voucherHtml = GlobalVars.rulesHtml = null;
		GlobalVars.GetCoupons = GlobalVars.GetAllPopups = GlobalVars.GetPopup = GlobalVars.GetChildMenu = null;
		GlobalVars.GetAllArea = GlobalVars.GetAllWay = GlobalVars.GetAllNode = GlobalVars.GetAllPOI = GlobalVars.GetAllPOIType = null;
		GlobalVars.GetShowtimesInCinemaCity = null;
		GlobalVars.ShowPopup = false;
		// These two become empty arrays rather than null, so length() reads 0 before any load.
		GlobalVars.GetAllNewsletter = new JSONArray();
		GlobalVars.GetFashionAndTrends = new JSONArray();
		GlobalVars.NewsletterMap.clear();
		GlobalVars.subcategories.clear();
		GlobalVars.GetFashionAndTrendsMap.clear();
	}

	/** starts the launcher and waits until its loading has started the next screen */
	private String start() {
		// setup() runs the activity through create, start and resume, which begins the loading;
		// nextStarted waits for the intent the splash fires when it is done.
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Returns the class name so tests compare it with X.class.getName().
		return AppRunner.nextStarted(splash).getComponent().getClassName();
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the file whose firstrun150214, lastrefresh and shopdate
		// keys the tests set and read.
		return app.getSharedPreferences("WestendPreferences", 0);
	}

	/**
	 * The tables that rows() counts and FULL lists; every one must exist, because queryNumEntries
	 * on a missing table throws instead of returning 0.
	 */
	private static final String[] TABLES = { "shop", "shop_kartya", "shop_kategoria", "shop_kulcsszo", "shop_marka",
			"kategoria", "uzletprofil", "events", "hirek", "kulcsszo", "marka", "bankkartya", "infok", "banner",
			"ikon_lapszamok" };

	/** rows per table in the app's database */
	private Map<String, Long> rows() {
		Map<String, Long> m = new HashMap<>();
		try (SQLiteDatabase db = app.openOrCreateDatabase("renrivik", 0, null)) {
			for (String t : TABLES)
				m.put(t, DatabaseUtils.queryNumEntries(db, t));
		}
		return m;
	}

	private String sql(String query) {
		try (SQLiteDatabase db = app.openOrCreateDatabase("renrivik", 0, null)) {
			// stringForQuery returns the first column of the first row as text, so counts compare
			// against strings such as "3".
			return DatabaseUtils.stringForQuery(db, query, null);
		}
	}

	private void exec(String statement) {
		try (SQLiteDatabase db = app.openOrCreateDatabase("renrivik", 0, null)) {
			db.execSQL(statement);
		}
	}

	private void cache(String name, String json) throws Exception {
		// The loader's JSON cache directory; mkdirs is needed because before the first start the
		// directory does not exist.
		File dir = new File(Filetools.getFilesDir(app), "cache_json");
		dir.mkdirs();
		Filetools.putStringToFile(new File(dir, name), json);
	}

	/**
	 * Takes alternating name and int pairs, e.g. counts("shop", 8) gives {shop=8L}; values become
	 * Long so the map equals rows(), since Integer 8 never equals Long 8.
	 */
	private static Map<String, Long> counts(Object... kv) {
		Map<String, Long> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], ((Integer) kv[i + 1]).longValue());
		return m;
	}

	/** the sample centre, as a full load leaves it */
	private static final Map<String, Long> FULL = counts("shop", 8, "shop_kartya", 10, "shop_kategoria", 14,
			"shop_kulcsszo", 10, "shop_marka", 8, "kategoria", 4, "uzletprofil", 6, "events", 3, "hirek", 3,
			"kulcsszo", 10, "marka", 8, "bankkartya", 3, "infok", 2, "banner", 2, "ikon_lapszamok", 2);

	@Test
	public void firstStartLoadsEveryFeedAndEveryCmdThenOpensTheCoupons() {
		// With empty preferences this is a first run, and the three coupons from GetCoupons send
		// the start to the coupons screen.
		assertEquals(CouponsActivity.class.getName(), start());

		assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splash_progress)).getProgress());
		assertEquals(FULL, rows());
		// The ordered subquery makes group_concat's order fixed, so exactly shops 10, 12, 14 and
		// 16 carry the coupon flag.
		assertEquals("10,12,14,16", sql("select group_concat(id) from (select id from shop where coupon=1 order by id)"));
		assertEquals("Vendéglátás, élelmiszer", sql("select nev from kategoria where id=1"));

		assertEquals("INFORMÁCIÓ", GlobalVars.infoHtml.getTitle());
		for (Object o : new Object[] { GlobalVars.openingHoursHtml, GlobalVars.contactHtml, GlobalVars.locationHtml,
				GlobalVars.parkingHtml, GlobalVars.voucherHtml, GlobalVars.rulesHtml, GlobalVars.GetChildMenu,
				GlobalVars.GetShowtimesInCinemaCity, GlobalVars.GetAllPopups, GlobalVars.GetPopup, GlobalVars.GetAllArea })
			assertTrue(o != null);
		assertEquals(new HashSet<>(Arrays.asList("3", "4")), GlobalVars.NewsletterMap.keySet());
		assertEquals(3, GlobalVars.GetFashionAndTrends.length());
		assertEquals(6, GlobalVars.GetFashionAndTrendsMap.size());
		assertEquals(14, GlobalVars.GetAllNode.length());
		assertEquals(12, GlobalVars.GetAllWay.length());
		assertEquals(5, GlobalVars.GetAllPOI.length());
		assertEquals(3, GlobalVars.GetAllPOIType.length());
		assertEquals(3, GlobalVars.GetCoupons.length());
		assertTrue(GlobalVars.ShowPopup);

		// containsAll rather than equality lets the loader write extra files, and
		// cached.toString() shows the real list when the check fails.
		Set<String> cached = new HashSet<>(Arrays.asList(new File(Filetools.getFilesDir(app), "cache_json").list()));
		assertTrue(cached.toString(), cached.containsAll(Arrays.asList("GetInfo", "GetOpeningHours", "GetContact",
				"GetLocation", "GetParking", "GetVoucher", "GetRules", "GetAllNewsletter", "Newsletter3", "Newsletter4",
				"getChildMenu", "GetFashionAndTrends", "GetFTCategory101", "GetFTCategory301", "GetAllArea", "GetAllWay",
				"GetAllNode", "GetAllPOI", "GetAllPOIType", "GetCoupons", "GetShowtimesInCinemaCity", "GetAllPopups",
				"GetPopup", "GetShops", "events210.php", "news210.php", "shops.php", "kategoria.php",
				"iconCatalogAndroid.php", "pics_newand210.php")));
	}

	@Test
	public void withoutCouponsTheStartOpensTheMainScreen() {
		// With GetCoupons failing there are no coupons, so the start falls back to the main
		// screen.
		AppRunner.server().failPath("cmd=GetCoupons");
		assertEquals(MainActivity.class.getName(), start());
	}

	@Test
	public void withinADayTheServersYesReloadsEverything() throws Exception {
		// Marks the first run done and a refresh as just made, so the day-based rule alone would
		// use the cache.
		prefs().edit().putBoolean("firstrun150214", false).putLong("lastrefresh", System.currentTimeMillis()).commit();
		// A different cached title lets the assertions tell a cache read from a server load.
		cache("GetInfo", "{\"data\":{\"title\":\"Tárolt\",\"html\":\"\"}}");

		start();

		assertEquals("INFORMÁCIÓ", GlobalVars.infoHtml.getTitle());
		assertEquals(FULL, rows());
	}

	@Test
	public void withinADayTheServersNoReadsTheCacheAndLeavesTheOtherTablesAlone() throws Exception {
		start();
		// Reads force_refresh.php once from outside the app and expects "yes"; the assertions
		// below expect the second start to read the cache.
		assertEquals("yes", Connectivity.downloadUrl(AppRunner.server().baseUrl() + "appok/force_refresh.php"));
		cache("GetInfo", "{\"data\":{\"title\":\"Tárolt\",\"html\":\"\"}}");
		// Emptying the news shows whether the second start rewrites hirek.
		exec("delete from hirek");

		start();

		assertEquals("Tárolt", GlobalVars.infoHtml.getTitle());
		// only the catalogue, the map feed and the news came again: the news date is unchanged, so
		// the news stay deleted, and the feeds without the other sections' keys left those tables alone
		Map<String, Long> expected = new HashMap<>(FULL);
		expected.put("hirek", 0L);
		assertEquals(expected, rows());
	}

	@Test
	public void aDateGatedSectionIsRebuiltOnlyWhenItsFeedDateChanged() {
		start();
		exec("update events set cim='régi'");
		exec("update shop set nev='régi'");
		// Only the shops feed gets a new date, so shops are rebuilt while events keep the marked
		// titles.
		AppRunner.server().setFeedDate("appok/shops.php", "2099-01-01 00:00");

		start();

		assertEquals("3", sql("select count(*) from events where cim='régi'"));
		assertEquals("0", sql("select count(*) from shop where nev='régi'"));
		// The new feed date is stored so the next start compares against it.
		assertEquals("2099-01-01 00:00", prefs().getString("shopdate", ""));
		assertEquals(FULL, rows());
	}

	@Test
	public void aFailedUrlStillMovesTheProgressOn() {
		// Two independent failures: the events feed and the shop command.
		AppRunner.server().failPath("appok/events210.php");
		AppRunner.server().failPath("cmd=GetShops");

		assertEquals(CouponsActivity.class.getName(), start());

		// Each URL moves the bar on whether it succeeds or fails, so it still ends at 100.
		assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splash_progress)).getProgress());
		assertEquals(0L, (long) rows().get("events"));
		assertEquals(8L, (long) rows().get("shop"));
		// The shops themselves are present, yet with GetShops failed no row has coupon=1.
		assertEquals("0", sql("select count(*) from shop where coupon=1"));
	}

	@Test
	public void aPageThatFailedToLoadLeavesTheDailyRefreshToTheNextStart() {
		AppRunner.server().failPath("cmd=GetInfo");
		start();
		// A failed page keeps lastrefresh at its default 0, so the next start counts as due for a
		// refresh.
		assertEquals(0L, prefs().getLong("lastrefresh", 0));
	}

	@Test
	public void pushRegistrationSendsTheAccountsEmailAndStoresTheId() {
		// Adds a Google-type account through the shadow AccountManager, from which the
		// registration takes its address.
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.hu", "com.google"));

		start();
		SharedPreferences gcm = app.getSharedPreferences("MainActivity", 0);
		// Registration runs off the test thread, so wait until the server holds a form and the
		// "MainActivity" preferences hold the id.
		AppRunner.waitFor(() -> !AppRunner.server().pushRegistrations().isEmpty() && gcm.contains("registration_id"));

		Map<String, String> form = AppRunner.server().pushRegistrations().get(0);
		// name is the part of the address before the "@".
		assertEquals("anna", form.get("name"));
		assertEquals("anna@example.hu", form.get("email"));
		assertEquals(GlobalVars.PUSH_KEY, form.get("appId"));
		// Only the prefix is fixed: the package name, a colon and GOOGLE_API_ID.
		assertTrue(form.get("regId").startsWith("hu.renrivik.westend:" + GlobalVars.GOOGLE_API_ID));
		assertEquals(form.get("regId"), gcm.getString("registration_id", null));
	}
}
