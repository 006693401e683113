/*
 * Lists magazines by id, reading each one's title, cover, description, date and download URL from
 * the Ikon database. Each row's button either opens a local file or downloads it, depending on
 * whether the file exists, is readable and is larger than 1,000,000 bytes. Opening first checks
 * free space and then unpacks the file with Dh5UnpackTask behind a spinner. Downloading shows a
 * dialog and runs Dh5DownloadFile, which is handed the row's button and the open listener. When
 * the storage directory cannot be read, an error screen is started instead.
 */
package hu.renrivik.common.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.common.utils.Filetools;
import hu.renrivik.common.utils.FreeMemory;
import hu.renrivik.dh5.Dh5UnpackTask;
import hu.renrivik.westend.Dh5DownloadFile;
import hu.renrivik.westend.ErrorActivity;
import hu.renrivik.westend.IkonListActivity;
import hu.renrivik.westend.R;
import hu.renrivik.westend.model.Ikon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IkonListAdapter extends ArrayAdapter<String> {

	private ArrayList<String> mData = new ArrayList<String>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * The most recently created download dialog; the cancel button reads it when clicked.
	 */
	private AlertDialog dlalert = null;
	private boolean storageErrorShown = false;

	public IkonListAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
		mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String ikonid = mData.get(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_content_ikon,
					null);
		}
		if (position < getCount()) {

			// A new Ikon helper is opened for every bound row. In the cursor, column 1 is the
			// title, 2 the cover URL, 3 the download URL, 5 the description and 6 the date. The id
			// must have a row, because the result of moveToFirst is not checked.
			final Ikon ikon = new Ikon(mContext);
			ikon.open();
			Cursor c = ikon.get(ikonid);
			c.moveToFirst();

			ImageView cover = (ImageView) convertView.findViewById(R.id.ikon_cover);
			Log.i("westend-ikon", "Cover is: " + c.getString(2));
			// A cover is loaded only when the value is neither null nor the text "null".
			if (c.getString(2) != null && !c.getString(2).equals("null")) {
				ImageFetcher imgf = new ImageFetcher(mContext, "ikoncover");
				imgf.setImage(cover, c.getString(2),0);
			}

			TextView title = (TextView) convertView
					.findViewById(R.id.ikon_title);
			title.setText(c.getString(1));
			TextView desc = (TextView) convertView.findViewById(R.id.ikon_desc);
			desc.setText(c.getString(5));

			// downloadok
			final Button dlbtn = (Button) convertView
					.findViewById(R.id.ikon_dlbtn);
			// The local file name is the last path segment of the download URL, e.g. "a/b/12.dh5"
			// gives "12.dh5" inside the files directory.
			String[] urlParts = c.getString(3).split("/");
			String filename = urlParts[urlParts.length - 1];

			File filesdir = Filetools.getFilesDir(mContext);
			if (filesdir != null && filesdir.canRead()) {
				final String efd = filesdir.getAbsolutePath();

				final File dh5file = new File(efd + "/" + filename);

				Log.i("westend", "dh5 file should be at: " + efd + "/"
						+ filename);

				final View.OnClickListener openListener = new View.OnClickListener() {
					public void onClick(View v) {

						// avail is multiplied by 1024 * 1024 to compare it with bytes, so it is
						// taken as megabytes, and unpacking needs 1.5 times the file size free. A
						// 200 MB file (209,715,200 bytes) needs 314,572,800 bytes. With 250 MB
						// free, the check fails and the message asks for 300 MB.
						long avail = FreeMemory.getAvailableExternalMemory();
						if ((avail * 1024 * 1024) < (dh5file.length() * 1.5f)) {
							Toast.makeText(
									mContext,
									"Nincs elegendő szabad hely az eszközön! Szabadítson fel legalább "
											+ Math.round(((dh5file.length()
													/ 1024 / 1024) * 1.5))
											+ " MB helyet, majd próbálja újra!",
									Toast.LENGTH_LONG).show();
						} else {

							final ProgressDialog mProgressDialog = new ProgressDialog(
									mContext);
							mProgressDialog.setMessage("Magazin kibontása");
							mProgressDialog.setIndeterminate(true);
							mProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mProgressDialog.show();
							mProgressDialog.setCancelable(false);

							Dh5UnpackTask unpackTask = new Dh5UnpackTask();

							unpackTask.setContext(mContext);
							unpackTask.setPd(mProgressDialog);
							unpackTask.setTarget(dh5file);
							unpackTask.execute();

						}
					}
				};

				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						mContext);

				final View.OnClickListener downloadListener = new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// File.canWrite is false for a missing file, so an empty one is created
						// first; if creation fails, the check below fails and a toast is shown.
						if (!dh5file.exists()) {
							try {
								dh5file.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}

						if (dh5file != null && dh5file.canWrite()) {

							// set content
							View content = View.inflate(mContext,
									R.layout.dialog_download_fancy, null);
							dialogBuilder.setCancelable(true);

							Cursor c = ikon.get(ikonid);
							c.moveToFirst();

							ImageView cover = (ImageView) content
									.findViewById(R.id.download_coverimg);
							ImageFetcher imgf = new ImageFetcher(mContext,
									"ikoncover");
							imgf.setImage(cover, c.getString(2), 0);
							TextView datum = (TextView) content
									.findViewById(R.id.download_date);
							datum.setText(c.getString(6));

							ProgressBar pb = (ProgressBar) content
									.findViewById(R.id.download_progress);
							TextView bytes = (TextView) content
									.findViewById(R.id.download_bytes);

							TextView desc = (TextView) content
									.findViewById(R.id.download_desc);
							desc.setText(c.getString(5));

							final Dh5DownloadFile dl = new Dh5DownloadFile();

							// cancel download
							Button cancelButton = (Button) content
									.findViewById(R.id.download_cancel);
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlalert.cancel();
									if (!dl.isCancelled()) {
										dl.cancel(true);
									}
								}
							});

							dialogBuilder.setView(content);
							dlalert = dialogBuilder.create();
							dlalert.setCancelable(true);
							// Once shown, the dialog is sized to 66% of the width and 88% of the
							// height in IkonListActivity.metrics, e.g. 1280 by 800 pixels gives
							// 845 by 704.
							dlalert.show();
							// set dialog window size
							dlalert.getWindow().setLayout(
									Math.round(IkonListActivity.metrics.widthPixels * 0.66f),
									Math.round(IkonListActivity.metrics.heightPixels * 0.88f));

							// The task also gets the progress views, the target file and the
							// dialog, and it is started with the download URL from column 3.
							dl.setContext(mContext);
							dl.setPb(pb);
							dl.setPt(bytes);
							dl.setTarget(dh5file);
							dl.setButtons(dlbtn, openListener);
							dl.setAlertDialog(dlalert);
							dl.execute(c.getString(3));
							// This closes the cursor queried in this click, not the one from
							// getView.
							c.close();
						} else {
							Toast.makeText(
									mContext,
									"Nem sikerült létrehozni a magazinfájlt! Ellenőrizze a memóriát!",
									Toast.LENGTH_LONG).show();
						}

					} // end onClick
				};

				// A file under 1,000,000 bytes, including the empty file left by the download
				// listener, still counts as not downloaded.
				if (dh5file.exists() && dh5file.canRead()
						&& dh5file.length() > (1000 * 1000)) {
					dlbtn.setText("MEGNYITÁS");
					dlbtn.setOnClickListener(openListener);
				} else {
					dlbtn.setText("LETÖLTÉS");
					dlbtn.setOnClickListener(downloadListener);
				}

				// Both listeners query again when clicked, so closing getView's cursor here does
				// not affect them.
				c.close();
			} else {
				c.close();
				// When storage is not readable, an error screen is started from inside getView,
				// once for this list rather than once for each row bound in that state.
				if (!storageErrorShown) {
					storageErrorShown = true;
					Intent errorIntent = new Intent(mContext,
							ErrorActivity.class);
					errorIntent.putExtra("msg",
							"A küldő tároló/SD kártya nem elérhető. Ellenőrizze, nincs-e csatolva az eszköze számítógépéhez USB tároló eszközként!");
					mContext.startActivity(errorIntent);
				}
			}
		}
		return convertView;
	}
}
