/*
 * Robolectric tests of shop finding, from the A–Z list and the category, food-and-drink, coupon
 * and map entry points to shop tiles, shop details and the product finder. They also test
 * ImageFetcher, including a download that is cut short. @Before resets the static flags these
 * screens share, so one test's mode cannot carry over: the coupon and food-and-drink flags, the
 * map's flashed and popped shop, and the list's scroll state. Navigation goes through click, which
 * clicks a view and opens the activity that click started. ALL lists the fake data's eight shops
 * in the order the A–Z list must show them.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hu.renrivik.common.adapters.ShopListAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.MoreTabItem.MoreTabType;
import hu.renrivik.westend.model.Shop;
import hu.renrivik.westend.opengl.MyGLRenderer;

/** issue 5: shop finder (A–Z, categories, food and drink, coupon shops, map), shop tiles and details, product finder */
@RunWith(RobolectricTestRunner.class)
public class ShopFinderTest {
	private static final List<String> ALL = Arrays.asList("Adagio Kávézó", "Bella Pizzéria", "Csillag Divat",
			"Delta Cipő", "Elektro Pont", "Fénysugár Optika", "Gyöngy Parfüméria", "Hétpecsét Könyvesbolt");

	@Before
	public void fresh() {
		AppRunner.reset();
		GlobalVars.onlyCoupon = false;
		GlobalVars.isFoodAndDrink = false;
		MapActivity.selectedShopFlash = 0;
		MyGLRenderer.PopShop = 0;
		ShopAbcListFragment.scrollState = -1;
	}

	/** the screen the view's click starts */
	private static <T extends Activity> T click(Activity a, View v) {
		v.performClick();
		// AppRunner.nextStarted yields the intent the click started, which AppRunner.open then
		// builds into the next screen.
		return AppRunner.open(AppRunner.nextStarted(a));
	}

	/** the app's start, then the More tab's item */
	private static <T extends Activity> T more(MoreTabType item) {
		Activity first = AppRunner.start();
		Activity more = click(first, first.findViewById(R.id.menu_info));
		ListView l = (ListView) more.findViewById(R.id.moreListView);
		// Searches each More row's direct children for the one tagged with the item itself,
		// compared by identity, and opens the screen its click starts. When no child matches, the
		// test fails with the item's name.
		for (int r = 0; r < l.getAdapter().getCount(); r++) {
			ViewGroup row = (ViewGroup) l.getAdapter().getView(r, null, l);
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i).getTag() == item)
					return click(more, row.getChildAt(i));
		}
		throw new AssertionError(item);
	}

	/** the row (card, category, tile row) the list shows at a position */
	private static View row(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> names(Activity a) {
		List<String> l = new ArrayList<String>();
		ListView lv = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(text(row(a, i), R.id.shop_cim));
		return l;
	}

	private static List<String> tiles(Activity a) {
		List<String> l = new ArrayList<String>();
		ListView lv = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ViewGroup r = (ViewGroup) row(a, i);
			for (int j = 0; j < r.getChildCount(); j++)
				l.add(text(r.getChildAt(j), R.id.tilelabel));
		}
		return l;
	}

	/**
	 * Polls until every given ImageView has a drawable, because images load asynchronously.
	 */
	private static void waitForImages(View v, int... ids) {
		AppRunner.waitFor(() -> {
			for (int id : ids)
				if (((ImageView) v.findViewById(id)).getDrawable() == null)
					return false;
			return true;
		});
	}

	@Test
	public void abcListShowsEveryShopAsACardWithIndexSearchAndMapButton() {
		Activity first = AppRunner.start();
		ShopFinderActivity sf = click(first, first.findViewById(R.id.menu_shopfinder));
		// The first card shows the first shop's category, subcategory, address and hours. Its icon
		// and lead image must load, and the card must not contain a menu_news view.
		assertEquals(ALL, names(sf));
		View c = row(sf, 0);
		assertEquals("Vendéglátás, élelmiszer", text(c, R.id.shop_cat));
		assertEquals("Kávézó, cukrászda", text(c, R.id.shop_alcat));
		assertEquals("Földszint, A12", text(c, R.id.shop_addr));
		assertEquals("H–Szo 8–21, V 9–19", text(c, R.id.shop_nyitva));
		waitForImages(c, R.id.shop_ikon, R.id.shop_leadkep);
		assertEquals(null, c.findViewById(R.id.menu_news));

		ShopListAdapter a = (ShopListAdapter) ((ListView) sf.findViewById(R.id.list)).getAdapter();
		// Looks up section E through getSections and getPositionForSection, which must land on the
		// first shop under E.
		int e = a.getPositionForSection(Arrays.asList(a.getSections()).indexOf("E"));
		assertEquals("Elektro Pont", text(row(sf, e), R.id.shop_cim));

		EditText search = (EditText) sf.findViewById(R.id.search_str);
		// Clicking the search box must leave it empty. Typing G then leaves the one matching shop.
		search.performClick();
		assertEquals("", search.getText().toString());
		search.append("G");
		assertEquals(Arrays.asList("Gyöngy Parfüméria"), names(sf));

		click(sf, row(sf, 0).findViewById(R.id.terkepgomb));
		// The map button on the filtered first card sets MyGLRenderer.PopShop to that shop's id,
		// 16.
		assertEquals(16, MyGLRenderer.PopShop);
	}

	@Test
	public void categoryOpensItsSubcategoriesWhoseShopsShowAsTilesThatOpenTheDetails() {
		Activity first = AppRunner.start();
		// The news tab's kat button opens the finder in category mode. Opening row 0 must make the
		// subcategory container's parent visible, with the two subcategories in this order.
		Activity main = click(first, first.findViewById(R.id.menu_news));
		ShopFinderActivity sf = click(main, main.findViewById(R.id.kat));
		View divat = row(sf, 0);
		assertEquals("Divat", text(divat, R.id.openertv));
		divat.findViewById(R.id.opener).performClick();
		ViewGroup subcats = (ViewGroup) divat.findViewById(R.id.subcats);
		assertEquals(View.VISIBLE, ((View) subcats.getParent()).getVisibility());
		assertEquals("Cipő, táska", text(subcats.getChildAt(0), R.id.subcat_label));
		assertEquals("Női divat", text(subcats.getChildAt(1), R.id.subcat_label));

		// The first subcategory opens ShopTilesActivity with a single shop. Tiles are children of
		// a tile row, and clicking one opens that shop's details.
		ShopTilesActivity tiles = click(sf, subcats.getChildAt(0));
		assertEquals(Arrays.asList("Delta Cipő"), tiles(tiles));
		ShopDetailsActivity d = click(tiles, ((ViewGroup) row(tiles, 0)).getChildAt(0));
		assertEquals("Delta Cipő", text(d.getWindow().getDecorView(), R.id.shop_cim));
	}

	@Test
	public void foodAndDrinkOpensTheCategoryListAtVendeglatas() {
		ShopFinderActivity sf = more(MoreTabType.FoodAndDrink);
		assertTrue(sf.findViewById(R.id.kat).isSelected());
		ListView lv = (ListView) sf.findViewById(R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(sf, i);
			// Only the food and drink category row is expanded; every other category's content
			// stays GONE.
			boolean food = text(r, R.id.openertv).equals("Vendéglátás, élelmiszer");
			assertEquals(food ? View.VISIBLE : View.GONE, r.findViewById(R.id.content).getVisibility());
		}
	}

	@Test
	public void couponShopsFromTheVoucherPageKeepToCouponShopsUntilTheShopTab() {
		Activity voucher = more(MoreTabType.Voucher);
		ArrayList<View> btn = new ArrayList<View>();
		voucher.getWindow().getDecorView().findViewsWithText(btn, "Elfogadóhelyek", View.FIND_VIEWS_WITH_TEXT);
		ShopFinderActivity sf = click(voucher, btn.get(0));
		// The coupon mode's title ends in a space. Search keeps the coupon filter, so D matches
		// none of the four coupon shops even though Delta Cipő exists.
		assertEquals("UTALVÁNY ELFOGADÓ ÜZLETEK ", text(sf.getWindow().getDecorView(), R.id.titletext));
		List<String> coupons = Arrays.asList("Adagio Kávézó", "Csillag Divat", "Elektro Pont", "Gyöngy Parfüméria");
		assertEquals(coupons, names(sf));
		EditText search = (EditText) sf.findViewById(R.id.search_str);
		search.performClick();
		assertEquals(coupons, names(sf));
		search.append("D");
		assertEquals(Arrays.asList(), names(sf));

		// The shop finder tab finishes the coupon-mode screen and opens a plain finder that lists
		// all eight shops.
		ShopFinderActivity plain = click(sf, sf.findViewById(R.id.menu_shopfinder));
		assertTrue(sf.isFinishing());
		assertEquals(ALL, names(plain));
	}

	@Test
	public void mapModeOpensTheMap() {
		Activity first = AppRunner.start();
		Activity main = click(first, first.findViewById(R.id.menu_news));
		main.findViewById(R.id.terkep).performClick();
		Intent i = AppRunner.nextStarted(main);
		// The map button passes its own view id as the mode extra. The finder opened with it
		// finishes at once and starts MapActivity.
		assertEquals(R.id.terkep, i.getIntExtra("mode", 0));
		ShopFinderActivity sf = AppRunner.open(i);
		assertTrue(sf.isFinishing());
		assertTrue(AppRunner.open(AppRunner.nextStarted(sf)) instanceof MapActivity);
	}

	@Test
	public void shopDetailsShowTheShopAndItsMapButtonSelectsIt() {
		AppRunner.start();
		// Shop id 10 shows its fields from local data and a link built on the fake server's base
		// URL. Its description goes into a web view, the category icons are set at once and the
		// shop icon loads later.
		ShopDetailsActivity d = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class)
				.putExtra("shopid", 10));
		View v = d.getWindow().getDecorView();
		assertEquals("Adagio Kávézó", text(v, R.id.shop_cim));
		assertEquals("Vendéglátás, élelmiszer", text(v, R.id.shop_cat));
		assertEquals("Kávézó, cukrászda", text(v, R.id.shop_alcat));
		assertEquals("Földszint, A12", text(v, R.id.shop_addr));
		assertEquals("H–Szo 8–21, V 9–19", text(v, R.id.shop_nyitva));
		assertEquals("+36 1 555 0110", text(v, R.id.shop_telszam));
		assertEquals(AppRunner.server().baseUrl() + "web/adagio-kavezo.html", text(v, R.id.shop_link));
		assertTrue(AppRunner.shownHtml(d.findViewById(R.id.shop_desc_html)).contains("Frissen pörkölt kávé"));
		assertTrue(((ImageView) d.findViewById(R.id.kategoria_ikon)).getDrawable() != null);
		assertTrue(((ImageView) d.findViewById(R.id.alkategoria_ikon)).getDrawable() != null);
		waitForImages(v, R.id.shop_ikon);

		click(d, d.findViewById(R.id.terkepgomb));
		// The details screen's map button puts this shop's id, 10, on the renderer.
		assertEquals(10, MyGLRenderer.PopShop);
	}

	@Test
	public void aShopDescriptionWithAColourAndAPercentShowsWhole() {
		AppRunner.start();
		String html = "<p style=\"color:#c00\">-20% minden ruhára</p><p>Csak ma!</p>";
		// The description is written straight into the local shop table through Shop's database.
		// desc is double-quoted because it is an SQL keyword, and the bound parameter keeps the
		// quotes and percent sign unchanged.
		new Shop(RuntimeEnvironment.getApplication()).open().getDbref().execSQL("update shop set \"desc\"=? where id=10", new Object[] { html });
		ShopDetailsActivity d = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class)
				.putExtra("shopid", 10));
		assertTrue(AppRunner.shownHtml(d.findViewById(R.id.shop_desc_html)).contains(html + "</body>"));
	}

	@Test
	public void anUnknownShopShowsTheErrorScreen() {
		ShopDetailsActivity d = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class)
				.putExtra("shopid", 99));
		// Id 99 is not in the data, so the details screen finishes and starts ErrorActivity with
		// the not-found message in its msg extra.
		assertTrue(d.isFinishing());
		Intent err = shadowOf(d).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), err.getComponent().getClassName());
		assertEquals("A megadott üzlet nem található!", err.getStringExtra("msg"));
	}

	@Test
	public void productFinderShowsShopsByKeywordAsTilesThatOpenTheDetails() {
		ProductFinderActivity pf = more(MoreTabType.ProductFinder);
		// With no keyword the finder shows a tile for each of the eight shops, and the keyword
		// táska leaves only Delta Cipő.
		assertEquals(ALL.size(), tiles(pf).size());
		((TextView) pf.findViewById(R.id.product_text)).setText("táska");
		ArrayList<View> btn = new ArrayList<View>();
		pf.getWindow().getDecorView().findViewsWithText(btn, "Keresés", View.FIND_VIEWS_WITH_TEXT);
		btn.get(0).performClick();
		assertEquals(Arrays.asList("Delta Cipő"), tiles(pf));
		ShopDetailsActivity d = click(pf, ((ViewGroup) row(pf, 0)).getChildAt(0));
		assertEquals("Delta Cipő", text(d.getWindow().getDecorView(), R.id.shop_cim));
	}

	@Test
	public void searchOverThePlaceholderUsesTheTypedTextAndRowsBoundAfterAScrollGetImages() {
		Activity first = AppRunner.start();
		ShopFinderActivity sf = click(first, first.findViewById(R.id.menu_shopfinder));
		// the list has scrolled and come to rest
		ShopAbcListFragment.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		EditText search = (EditText) sf.findViewById(R.id.search_str);
		search.append("B");
		// A newline appended as an enter key press must not remain in the field. Filtering then
		// uses the typed B.
		search.append("\n");
		assertEquals("B", search.getText().toString());
		assertEquals(Arrays.asList("Bella Pizzéria"), names(sf));
		waitForImages(row(sf, 0), R.id.shop_ikon, R.id.shop_leadkep);
	}

	@Test
	public void oneFetcherFillsEachOfItsViewsAndACutDownloadIsFetchedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ImageView a = new ImageView(app), b = new ImageView(app);
		// A single fetcher with the shopfragment cache fills both views, and each view must get
		// its own image.
		ImageFetcher f = new ImageFetcher(app, "shopfragment");
		f.setImage(a, AppRunner.server().baseUrl() + "img/a.png?w=20&h=20", 0);
		f.setImage(b, AppRunner.server().baseUrl() + "img/b.png?w=30&h=30", 0);
		AppRunner.waitFor(() -> a.getDrawable() != null && b.getDrawable() != null);

		// the connection drops after the first two bytes; the second answer is whole
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Serves two connections in turn, each read up to the blank line that ends the request
			// headers. The first sends a 2-byte chunk and closes without the final zero chunk. The
			// second sends a whole 4-byte body ending in the zero chunk.
			for (String body : new String[] { "2\r\nPN\r\n", "4\r\nPNG!\r\n0\r\n\r\n" })
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty());
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + body).getBytes());
				} catch (Exception e) {
				}
		});
		// As a daemon, the thread cannot keep the JVM alive if a connection never arrives.
		t.setDaemon(true);
		t.start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/img/cut.png";
		// The cut download must give null. The next call fetches again and returns the whole
		// 4-byte body, whose length() is 4.
		assertNull(ImageFetcher.downloadBitmap(app, url, "shopfragment"));
		assertEquals(4, ImageFetcher.downloadBitmap(app, url, "shopfragment").length());
		server.close();
	}
}
