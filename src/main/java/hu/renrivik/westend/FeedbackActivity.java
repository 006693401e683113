package hu.renrivik.westend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Feedback form: the message goes to the platform's mail app (ACTION_SEND); no server is called.
 */
public class FeedbackActivity extends TabActivitySample {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void onResume() {
		GlobalVars.selectedTab = R.id.menu_info;
		super.onResume();
		GlobalVars.selectedTab = 0;
	}

	public void onFeedbackSendClick(View item) {
		String message = ((EditText) findViewById(R.id.feedbackMessage)).getText().toString();
		if (message.length() < 1) {
			new AlertDialog.Builder(this)
			.setMessage("Írja be az üzenetét!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setTitle("Hiányos adatok:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create().show();
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_SUBJECT, "Visszajelzés");
		send.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(send, "Visszajelzés küldése"));
	}
}
