/*
 * Checks the information screens: the web pages that show HTML from GlobalVars fields or, when
 * these are null, from the JSON cache written at start, the voucher page's buttons and the
 * coupon-mode shop finder, the coupon and children lists, the feedback form, the error screen and
 * the old info list. Tests set or null GlobalVars fields directly before opening a screen to pick
 * its data source. Shown WebView content is read through AppRunner.shownHtml, and screens are
 * found by text where no id is used.
 */
package hu.renrivik.westend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.nio.file.*;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.renrivik.westend.model.SimpleWebContent;

/** issue 4, jobs 4, 5, 7, 8 and 9 (and the shop tab in coupon mode, job 2) */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	/**
	 * The application context builds intents without a started activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		AppRunner.reset();
	}

	private static View withText(View v, String text) {
		// Depth-first search for the first TextView whose text matches exactly; null when none
		// does.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String shown(Activity page) {
		TextView title = page.findViewById(R.id.titletext);
		// Pages without a titletext view yield just the HTML, which is why the voucher page's
		// expected text has no title prefix.
		return (title == null ? "" : title.getText() + ": ")
				+ AppRunner.shownHtml(page.findViewById(R.id.webContainer));
	}

	/** checks a list screen's rows, opens the first and gives what it shows */
	private static View openFirst(Activity a, int rows, String firstTitle) {
		ListView lv = a.findViewById(R.id.list);
		// Child count equals the row count here, so all rows must be on screen.
		assertEquals(rows, lv.getChildCount());
		assertEquals(firstTitle, ((TextView) lv.getChildAt(0).findViewById(R.id.openertv)).getText());
		lv.getChildAt(0).findViewById(R.id.opener).performClick();
		// After the opener click, the first child of the row's content must be visible; it is
		// returned for the caller to cast.
		View shown = ((ViewGroup) lv.getChildAt(0).findViewById(R.id.content)).getChildAt(0);
		assertTrue(shown.isShown());
		return shown;
	}

	private static String startedClass(Activity a) {
		// The short class name is relative to the package, so it starts with a dot.
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void webPagesShowTheStartsDataOrElseTheCache() {
		AppRunner.start();
		Class<?>[] pages = { WebInfoActivity.class, WebOpeningHoursActivity.class, WebLocationActivity.class,
				WebContactActivity.class, WebParkActivity.class, WebVoucherActivity.class, WebRulesActivity.class };
		String[] expected = { "INFORMÁCIÓ: <h2>Üdvözöljük!</h2>", "NYITVA TARTÁS: <p>Hétfő–szombat",
				"MEGKÖZELÍTÉS: <p>Villamossal", "KAPCSOLAT: <p>Ügyfélszolgálat", "PARKOLÁS: <p>Mélygarázs",
				"<p>Ajándékutalvány", "SZABÁLYZAT: <p>Az utalvány" };
		// The first round reads the globals the start filled; nulling them at the end makes the
		// second round show the same starts from the JSON cache.
		for (int round = 0; round < 2; round++) {
			for (int p = 0; p < pages.length; p++)
				assertTrue(shown(AppRunner.open(new Intent(app, pages[p]))).startsWith(expected[p]));
			// the second round reads the start's JSON cache
			GlobalVars.infoHtml = GlobalVars.openingHoursHtml = GlobalVars.locationHtml = GlobalVars.contactHtml = null;
			GlobalVars.parkingHtml = GlobalVars.voucherHtml = GlobalVars.rulesHtml = null;
		}
	}

	@Test
	public void webPagesShowHtmlWithAColourAndAPercentWhole() {
		// A '#' and a '%' in the HTML could cut or alter the text if it were read as a URL, so
		// each page must show the HTML exactly as given.
		String html = "<p style=\"color:#c00\">-20% minden ruhára</p><p>Csak ma!</p>";
		GlobalVars.infoHtml = GlobalVars.openingHoursHtml = GlobalVars.locationHtml = GlobalVars.contactHtml = GlobalVars.parkingHtml
				= new SimpleWebContent("T", html);
		for (Class<?> page : new Class<?>[] { WebInfoActivity.class, WebOpeningHoursActivity.class, WebLocationActivity.class,
				WebContactActivity.class, WebParkActivity.class })
			assertEquals(html, AppRunner.shownHtml(AppRunner.open(new Intent(app, page)).findViewById(R.id.webContainer)));
		// The globals are nulled again after the check.
		GlobalVars.infoHtml = GlobalVars.openingHoursHtml = GlobalVars.locationHtml = GlobalVars.contactHtml = GlobalVars.parkingHtml = null;
	}

	@Test
	public void voucherButtonsOpenTheRulesAndTheCouponShopsWhoseShopTabLeavesCouponMode() {
		AppRunner.start();
		// Starting outside coupon mode makes the later check prove that the shops button switched
		// it on.
		GlobalVars.onlyCoupon = false;
		Activity voucher = AppRunner.open(new Intent(app, WebVoucherActivity.class));
		withText(voucher.getWindow().getDecorView(), "Szabályzat").performClick();
		assertEquals(".WebRulesActivity", startedClass(voucher));
		withText(voucher.getWindow().getDecorView(), "Elfogadóhelyek").performClick();
		Intent shops = shadowOf(voucher).getNextStartedActivity();
		// The extra carries the R.id.onlyCoupons value itself, not a boolean.
		assertEquals(R.id.onlyCoupons, shops.getIntExtra("onlyCoupons", 0));
		Activity finder = AppRunner.open(shops);
		assertEquals("UTALVÁNY ELFOGADÓ ÜZLETEK ", ((TextView) finder.findViewById(R.id.titletext)).getText().toString());
		assertTrue(GlobalVars.onlyCoupon);
		// The shop tab in coupon mode finishes this finder, clears the flag and starts a plain
		// finder without the extra.
		finder.findViewById(R.id.menu_shopfinder).performClick();
		assertTrue(finder.isFinishing());
		assertFalse(GlobalVars.onlyCoupon);
		Intent plain = shadowOf(finder).getNextStartedActivity();
		assertEquals(".ShopFinderActivity", plain.getComponent().getShortClassName());
		assertFalse(plain.hasExtra("onlyCoupons"));
	}

	@Test
	public void couponsListTheServersCouponsAndLeadOnToTheMainScreen() {
		Activity coupons = AppRunner.start();
		// After the start the first screen is the coupon list, whose images load in the
		// background.
		assertEquals(CouponsActivity.class, coupons.getClass());
		ImageView image = (ImageView) openFirst(coupons, 3, "Második kávé fél áron");
		AppRunner.waitFor(() -> image.getDrawable() != null);

		// The news tab is marked selected on the coupon screen and leads to the main screen.
		assertTrue(coupons.findViewById(R.id.menu_news).isSelected());
		coupons.findViewById(R.id.menu_news).performClick();
		assertEquals(".MainActivity", startedClass(coupons));
	}

	@Test
	public void childrensMenuShowsEachItemsText() {
		AppRunner.start();
		Activity children = AppRunner.open(new Intent(app, ChildrenActivity.class));
		// On the children screen the info tab is the selected one.
		assertTrue(children.findViewById(R.id.menu_info).isSelected());
		WebView text = (WebView) openFirst(children, 2, "Játszóház");
		assertTrue(AppRunner.shownHtml(text).contains("Felügyelt játszóház"));
	}

	@Test
	public void feedbackGoesToTheMailAppAndAnEmptyMessageIsRefused() {
		Activity feedback = AppRunner.open(new Intent(app, FeedbackActivity.class));
		View send = withText(feedback.getWindow().getDecorView(), "Küldés");
		send.performClick();
		// An empty message gets an alert dialog and starts nothing.
		assertEquals("Írja be az üzenetét!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(feedback).getNextStartedActivity());

		((EditText) feedback.findViewById(R.id.feedbackMessage)).setText("Több pad kellene.");
		send.performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, so the mail intent is read
		// from it.
		Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Több pad kellene.", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anUnknownShopOrUnreadableStorageShowsTheErrorScreenWithItsMessage() throws Exception {
		AppRunner.start();
		// No shop has id 999, so the details screen finishes at once and starts ErrorActivity.
		Activity details = AppRunner.open(new Intent(app, ShopDetailsActivity.class).putExtra("shopid", 999));
		assertTrue(details.isFinishing());
		Activity error = AppRunner.open(shadowOf(details).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A megadott üzlet nem található!", shadowOf(dialog).getMessage().toString());
		// The dialog's positive button finishes the error screen once the looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(error.isFinishing());

		// the data folder becomes unreadable
		GlobalVars.infoHtml = null;
		Path files = app.getFilesDir().toPath();
		// Reverse order sorts children before their parents, so each folder is empty when deleted.
		Files.walk(files).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		// The folder is replaced by a link pointing inside itself, which can never resolve, so
		// reading the cache fails and the page starts ErrorActivity with the storage message.
		Files.createSymbolicLink(files, files.resolve("gone"));
		Activity info = AppRunner.open(new Intent(app, WebInfoActivity.class));
		Intent errorIntent = shadowOf(info).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), errorIntent.getComponent().getClassName());
		assertTrue(errorIntent.getStringExtra("msg").startsWith("A küldő tároló/SD kártya nem elérhető."));
	}

	@Test
	public void oldInfoListShowsTheStoredTextsAndTheLastRefresh() {
		AppRunner.start();
		Activity parking = AppRunner.open(new Intent(app, ParkingActivity.class));
		// The info tab on the parking screen starts the old info list.
		parking.findViewById(R.id.menu_info).performClick();
		Activity info = AppRunner.open(shadowOf(parking).getNextStartedActivity());
		assertEquals(InfoActivityOld.class, info.getClass());
		// lastRefresh is filled by the start and shown after its label.
		assertFalse(GlobalVars.lastRefresh.isEmpty());
		assertEquals("Utolsó frissítés: " + GlobalVars.lastRefresh, ((TextView) info.findViewById(R.id.lastRefresh)).getText());
		// The old list has two rows, and the first row's content holds its stored text.
		TextView text = openFirst(info, 2, "Ügyfélszolgálat").findViewById(R.id.infotext);
		assertEquals("Nyitva a bevásárlóközpont teljes nyitvatartási ideje alatt.", text.getText().toString().trim());
	}
}
