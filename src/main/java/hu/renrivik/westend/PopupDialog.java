package hu.renrivik.westend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog-themed screen for one popup: item "popNr" of GlobalVars.GetAllPopups when "popFromList"
 * is set (the weekly tip list), else of GlobalVars.GetPopup (the weekly popup after the start).
 * Without such an item it just finishes.
 */
public class PopupDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		JSONArray popups = getIntent().getBooleanExtra("popFromList", false) ? GlobalVars.GetAllPopups : GlobalVars.GetPopup;
		String title, html;
		try {
			JSONObject pop = popups.getJSONObject(getIntent().getIntExtra("popNr", 0));
			title = pop.getString("title");
			html = pop.getString("html");
		} catch (Exception e) {
			// no list, no such item, or an item without title/html
			finish();
			return;
		}

		setContentView(R.layout.popup_dialog);
		setTitle(title);
		WebView webContainer = (WebView) findViewById(R.id.webContainer);
		webContainer.getSettings().setDefaultTextEncodingName("utf-8");
		webContainer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public void onCloseClick(View item) {
		finish();
	}
}
