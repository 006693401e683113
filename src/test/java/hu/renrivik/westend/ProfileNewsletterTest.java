/*
 * Robolectric tests of the newsletter screens. One test subscribes through the More tab's item,
 * first with a bad address and then with a good one, and follows on to the archive list the
 * subscription leads to. The other shows an archived newsletter whose HTML holds a colour and a
 * percent sign. Each test starts from AppRunner.reset(), and the type, text and waitDialog helpers
 * come from ProfileTest.
 */
package hu.renrivik.westend;

import static hu.renrivik.westend.ProfileTest.type;
import static hu.renrivik.westend.ProfileTest.text;
import static hu.renrivik.westend.ProfileTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import hu.renrivik.westend.model.MoreTabItem.MoreTabType;

import java.util.HashMap;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileNewsletterTest {
	@Before
	public void fresh() {
		AppRunner.reset();
	}

	@Test
	public void subscribingLeadsToTheArchiveWhichShowsEachNewsletter() {
		NewsletterSubsActivity s = AppRunner.open(ProfileWishlistTest.fromMoreTab(AppRunner.start(), MoreTabType.NewsLetter));
		type(s, R.id.newsletterName, "Kiss Ida");
		// An address with no at sign must produce the error dialog before the valid address is
		// tried.
		type(s, R.id.newsletterMail, "nem-cim");
		s.onNewsletterSubsClick(null);
		waitDialog("Hiba a feliratkozás során!");

		type(s, R.id.newsletterMail, "ida@example.hu");
		s.onNewsletterSubsClick(null);
		// Confirming the success dialog clears the mail field and starts the archive activity, and
		// the fake server records the subscribed address.
		waitDialog("Sikeres feliratkozás!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", text(s, R.id.newsletterMail));
		assertEquals("ida@example.hu", AppRunner.server().subscriptions().get(0).get("email"));
		AppRunner.waitFor(() -> true);

		NewsletterArchActivity a = AppRunner.open(shadowOf(s).getNextStartedActivity());
		ListView lv = (ListView) a.findViewById(R.id.list);
		// The archive shows two rows, and row 0 is labelled with the date of
		// GlobalVars.GetAllNewsletter's entry 1, so the list order is the reverse of the array's.
		assertEquals(2, lv.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		HashMap<String, Object> newest = (HashMap<String, Object>) lv.getAdapter().getItem(0);
		assertEquals(GlobalVars.GetAllNewsletter.optJSONObject(1).optString("date"), newest.get("name"));
		View row = lv.getAdapter().getView(0, null, lv);
		// Opening the row makes its content visible and loads that newsletter's HTML into the
		// row's own web view.
		row.findViewById(R.id.opener).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.content).getVisibility());
		WebView web = (WebView) row.findViewById(R.id.news_arch_web);
		assertTrue(AppRunner.shownHtml(web).contains("Elektro Pont"));
	}

	@Test
	public void anArchivedNewsletterWithAColourAndAPercentShowsWhole() throws Exception {
		// The check needs this exact HTML, including its # and %, to end right before </body>, so
		// neither character may be altered or cut the page short.
		String html = "<p style=\"color:#c00\">-20% minden ruhára</p><p>Csak ma!</p>";
		JSONArray all = GlobalVars.GetAllNewsletter;
		// The shared archive array and the id 9 map entry are swapped in for this test and put
		// back at its end, so other tests see the original data.
		GlobalVars.GetAllNewsletter = new JSONArray("[{\"id\":\"9\",\"date\":\"2024-05-01\"}]");
		GlobalVars.NewsletterMap.put("9", html);
		NewsletterArchActivity a = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), NewsletterArchActivity.class));
		ListView lv = (ListView) a.findViewById(R.id.list);
		assertTrue(AppRunner.shownHtml(lv.getAdapter().getView(0, null, lv).findViewById(R.id.news_arch_web)).contains(html + "</body>"));
		GlobalVars.GetAllNewsletter = all;
		GlobalVars.NewsletterMap.remove("9");
	}
}
