/*
 * Tests the brochure flow end to end: reaching the brochure list from the main screen's news tab,
 * downloading a pack file from the stub server, unpacking it and paging through it in the viewer.
 * An item's download state shows only in its button text, which switches from the download label
 * to the open label once the pack is on disk, so the helpers wait on that text. Free space is
 * faked with ShadowStatFs on the external storage directory at 256 blocks per MB, and failures are
 * read from the latest toast, the latest alert dialog or the intent that starts ErrorActivity.
 * Helpers drain the started-activity queue to skip starts a test does not care about.
 */
package hu.renrivik.westend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import hu.renrivik.common.ui.HorizontalListView;
import hu.renrivik.common.utils.Filetools;
import hu.renrivik.fivekft.dimagpremium.ui.DH5Slider;

import java.io.File;

/** Ikon magazin: brochure list, download, unpack, page viewer */
@RunWith(RobolectricTestRunner.class)
public class IkonTest {
	/**
	 * Mounts external storage and gives 100 MB free of 1000 by default, so downloads have room
	 * unless a test shrinks it.
	 */
	@Before
	public void fresh() {
		AppRunner.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage(100);
	}

	@Test
	public void theListShowsThePromotionAndOneItemPerBrochureWithItsButton() {
		IkonListActivity list = list();
		// The promotion image loads in the background, so its drawable is awaited.
		ImageView top = list.findViewById(R.id.ikon_top_img);
		AppRunner.waitFor(() -> top.getDrawable() != null);
		HorizontalListView items = list.findViewById(R.id.listview);
		// Two brochures come from the server, one list child each.
		assertEquals(2, items.getChildCount());
		assertEquals("Ikon magazin – tavasz", text(item(list, 0), R.id.ikon_title));
		assertEquals("Nyári kollekciók és gyerekprogramok.", text(item(list, 1), R.id.ikon_desc));
		assertEquals("LETÖLTÉS", text(item(list, 0), R.id.ikon_dlbtn));

		// After the second brochure is downloaded, a freshly opened list works out each button's
		// label from what is on disk: still the download label for the first, the open label for
		// the second.
		download(list, 1);
		IkonListActivity again = AppRunner.open(new Intent(list, IkonListActivity.class));
		assertEquals("LETÖLTÉS", text(item(again, 0), R.id.ikon_dlbtn));
		assertEquals("MEGNYITÁS", text(item(again, 1), R.id.ikon_dlbtn));

		// The bottom menu leads on to the shop finder.
		again.findViewById(R.id.menu_shopfinder).performClick();
		started(again, ShopFinderActivity.class);
	}

	@Test
	public void theDownloadDialogShowsTheBrochureAndTheBytesThenTheItemOffersOpening() {
		IkonListActivity list = list();
		item(list, 0).findViewById(R.id.ikon_dlbtn).performClick();
		// The download dialog appears at once on the click, before any bytes arrive.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("2024-03-01", ((TextView) dialog.findViewById(R.id.download_date)).getText().toString());
		assertEquals("Tavaszi divat, szépség és programok.", ((TextView) dialog.findViewById(R.id.download_desc)).getText().toString());
		ImageView cover = dialog.findViewById(R.id.download_coverimg);
		Button button = item(list, 0).findViewById(R.id.ikon_dlbtn);
		// Waits for both the finished download and the cover image; by then the dialog has closed
		// itself.
		AppRunner.waitFor(() -> button.getText().toString().equals("MEGNYITÁS") && cover.getDrawable() != null);
		assertFalse(dialog.isShowing());
		// The closed dialog keeps its last progress values: 100 percent and 1 of 1 MB.
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progress)).getProgress());
		assertEquals("1 / 1 MB", ((TextView) dialog.findViewById(R.id.download_bytes)).getText().toString());
		// 1048576 bytes is the full 1 MB pack written to the files folder.
		assertEquals(1048576, pack(list, "ikon-2024-1").length());
	}

	@Test
	public void cancellingClosesTheDialogAndTheItemStillOffersTheDownload() throws Exception {
		IkonListActivity list = list();
		item(list, 0).findViewById(R.id.ikon_dlbtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.download_cancel).performClick();
		assertFalse(dialog.isShowing());
		// The cancelled transfer ends on its own thread, so the test sleeps and then runs the main
		// looper's pending posts before checking the button.
		Thread.sleep(500); // time for the transfer thread to end
		settle();
		assertEquals("LETÖLTÉS", text(item(list, 0), R.id.ikon_dlbtn));
	}

	@Test
	public void aTargetThatCannotBeWrittenShowsItsMessage() {
		IkonListActivity list = list();
		// the files folder is gone, a plain file in its place (image tasks may still be making it again)
		File dir = Filetools.getFilesDir(list);
		// The folder is deleted and a plain file created in its place, retried until createNewFile
		// succeeds, because background image tasks may recreate the folder between the two steps.
		AppRunner.waitFor(() -> {
			delete(dir);
			try {
				return dir.createNewFile();
			} catch (java.io.IOException e) {
				return false;
			}
		});
		item(list, 0).findViewById(R.id.ikon_dlbtn).performClick();
		// The failed creation of the pack file shows up only as a toast.
		assertEquals("Nem sikerült létrehozni a magazinfájlt! Ellenőrizze a memóriát!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedDownloadOrUnpackingShowsItsMessage() throws Exception {
		IkonListActivity list = list();
		// The stub server fails this one path, so the download ends with the connection toast and
		// the button keeps its download label.
		AppRunner.server().failPath("ikon-2024-1.dh5");
		item(list, 0).findViewById(R.id.ikon_dlbtn).performClick();
		AppRunner.waitFor(() -> "A letöltés nem sikerült! Ellenőrizze az internetkapcsolatot, majd próbálja újra!"
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("LETÖLTÉS", text(item(list, 0), R.id.ikon_dlbtn));

		// a damaged pack (all zeros, no header) can't be unpacked
		download(list, 1);
		// The overwrite keeps the real pack's length of 1 MB, so only its contents differ and the
		// unpack step has to reject it.
		java.nio.file.Files.write(pack(list, "ikon-2024-2").toPath(), new byte[1 << 20]);
		item(list, 1).findViewById(R.id.ikon_dlbtn).performClick();
		// An unpack failure goes to ErrorActivity with its message in the "msg" extra rather than
		// to a toast.
		assertEquals("A magazin kibontása nem sikerült!", started(list, ErrorActivity.class).getStringExtra("msg"));
	}

	@Test
	public void openingUnpacksThePackAndStartsTheViewerWithItsFolder() {
		Intent viewer = open(list(), 1);
		// The viewer's "path" extra names the unpacked folder, which must hold the meta JSON,
		// three pages and a thumbnail.
		String path = viewer.getStringExtra("path");
		for (String f : new String[] { "seat_bros_meta.json", "p1.html", "p2.html", "p3.html", "t3.png" })
			assertTrue(f, new File(path, f).isFile());
	}

	@Test
	public void theFreeSpaceNotTheSizeOfTheStorageDecidesDownloadAndOpening() {
		IkonListActivity list = list();
		download(list, 0);
		// 1000 MB storage, of which 1 MB free: the 1 MB pack can't be unpacked (it needs 1.5 times its size)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256, 256);
		item(list, 0).findViewById(R.id.ikon_dlbtn).performClick();
		assertEquals("Nincs elegendő szabad hely az eszközön! Szabadítson fel legalább 2 MB helyet, majd próbálja újra!",
				ShadowToast.getTextOfLatestToast());

		// nothing free: the download stops before it starts
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 0, 0);
		// With nothing free the toast names 1 MB, and the pack file has no bytes because the
		// download never wrote any.
		item(list, 1).findViewById(R.id.ikon_dlbtn).performClick();
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("legalább 1 MB helyet, majd próbálja újra!"));
		assertEquals(0, pack(list, "ikon-2024-2").length());
	}

	@Test
	public void theViewerPagesFromTheFirstToTheLastPageAndBack() {
		IkonActivity ikon = AppRunner.open(open(list(), 1));
		View next = ikon.findViewById(R.id.ikon_tovabb), back = ikon.findViewById(R.id.ikon_backbtn);
		// The pack has three pages, indexes 0 to 2: next goes 0 to 1 to 2 and stays at 2, back
		// goes 2 to 1 to 0 and stays at 0.
		assertPage(ikon, 0);
		next.performClick();
		assertPage(ikon, 1);
		next.performClick();
		next.performClick();
		assertPage(ikon, 2);
		back.performClick();
		back.performClick();
		assertPage(ikon, 0);
		back.performClick();
		assertPage(ikon, 0);
	}

	@Test
	public void theThumbnailStripOpensItsPageAndTheButtonsShowHideAndLeave() {
		IkonActivity ikon = AppRunner.open(open(list(), 1));
		HorizontalListView thumbs = ikon.findViewById(R.id.thumbscroller);
		View contents = ikon.findViewById(R.id.ikon_tartalom);
		// The thumbnail strip stays hidden until the contents button shows it.
		assertEquals(View.GONE, thumbs.getVisibility());
		contents.performClick();
		settle();
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		assertEquals(3, thumbs.getChildCount());
		// Each thumbnail is labelled with its page number out of the total, so the third reads 3
		// of 3.
		assertEquals("3 / 3", text(thumbs.getChildAt(2), R.id.ikon_thumb_pagenum));
		assertNotNull(((ImageView) thumbs.getChildAt(2).findViewById(R.id.ikon_thumb)).getDrawable());
		// Tapping a thumbnail jumps straight to its page, here the last, then back to the first.
		thumbs.getChildAt(2).performClick();
		assertPage(ikon, 2);
		thumbs.getChildAt(0).performClick();
		assertPage(ikon, 0);
		contents.performClick();
		assertEquals(View.GONE, thumbs.getVisibility());

		// The viewer's menu starts the profile screen, and the overview button finishes the
		// viewer.
		ikon.findViewById(R.id.menu_profil).performClick();
		started(ikon, ProfileActivity.class);
		ikon.findViewById(R.id.ikon_attekinto).performClick();
		assertTrue(ikon.isFinishing());
	}

	// ---- helpers

	/** the app's start, the main screen's news tab, its "Ikon magazin" row */
	private static IkonListActivity list() {
		Activity first = AppRunner.start();
		first.findViewById(R.id.menu_news).performClick();
		Activity main = AppRunner.open(AppRunner.nextStarted(first));
		ListView lv = main.findViewById(R.id.list);
		// Rows are built with getView rather than read from the visible children, so a row below
		// the screen can still be found and its opener clicked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView t = row.findViewById(R.id.openertv);
			if (t != null && t.getText().toString().equals("Ikon magazin"))
				row.findViewById(R.id.opener).performClick();
		}
		// started skips other starts from the main screen, such as its popup, and the looper is
		// idled so the list's items are laid out.
		IkonListActivity list = AppRunner.open(started(main, IkonListActivity.class));
		settle();
		return list;
	}

	/** downloads brochure n with its button and waits for the button to offer opening it */
	private static void download(IkonListActivity list, int n) {
		Button b = item(list, n).findViewById(R.id.ikon_dlbtn);
		b.performClick();
		AppRunner.waitFor(() -> b.getText().toString().equals("MEGNYITÁS"));
	}

	/** downloads and opens brochure n; the viewer's start intent */
	private static Intent open(IkonListActivity list, int n) {
		// A second click on a downloaded item opens it: a spinner dialog with the unpack message
		// shows while the pack is unpacked, then the viewer is started.
		download(list, n);
		item(list, n).findViewById(R.id.ikon_dlbtn).performClick();
		AlertDialog spinner = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("Magazin kibontása", shadowOf(spinner).getMessage().toString());
		return started(list, IkonActivity.class);
	}

	/** waits for a start of activity class c (the main screen may start its popup on the way) */
	private static Intent started(Activity from, Class<?> c) {
		Intent[] found = new Intent[1];
		AppRunner.waitFor(() -> {
			// Each pass drains every recorded start and keeps the last one of class c; starts of
			// other classes are dropped and can't be read later.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static void assertPage(IkonActivity ikon, int page) {
		// The looper is idled first so page changes posted by the clicks have run.
		settle();
		DH5Slider slider = ikon.findViewById(R.id.listview);
		assertEquals(page, slider.currentPage);
		WebView w = (WebView) slider.getChildAt(0);
		// The slider's first child is the page WebView, which must have loaded pN.html with N one
		// more than the page index.
		assertTrue(shadowOf(w).getLastLoadedUrl(), shadowOf(w).getLastLoadedUrl().endsWith("/p" + (page + 1) + ".html"));
	}

	private static View item(IkonListActivity list, int n) {
		return ((ViewGroup) list.findViewById(R.id.listview)).getChildAt(n);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static File pack(Activity a, String id) {
		// A pack is stored in the files folder as its id with the .dh5 extension.
		return new File(Filetools.getFilesDir(a), id + ".dh5");
	}

	/** free space on the external storage, in MB (of 1000) */
	private static void storage(int freeMb) {
		// 4096-byte blocks make 256 blocks per MB, so 256000 blocks are 1000 MB; free and
		// available blocks are set equal.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, freeMb * 256, freeMb * 256);
	}

	private static void settle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because File.delete fails on a folder that still has
		// contents.
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}
}
