/*
 * Downloads the map archive through DownloadFile and then unpacks it. onPostExecute dismisses any
 * progress or alert dialog still on screen, then starts an UnzipMap task on the same target file
 * with a non-cancelable spinner. setTarget and setContext must be called before execute, because
 * the unzip step reads both.
 */
package hu.renrivik.westend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.renrivik.common.task.DownloadFile;
import hu.renrivik.common.task.Unzip;

import java.io.File;

public class MapDownloader extends DownloadFile {

    private Unzip unzip;

    private Context mContext;

    private File target;

    private AlertDialog mAlertDialog;

    private ProgressBar mProgressBar;

    private int fileLength;

    private ProgressDialog mProgressDialog;

    private TextView mProgressText = null;

    public void setAlertDialog(AlertDialog ad) {
        this.mAlertDialog = ad;
    }

    /**
     * Passes the file on to DownloadFile and keeps its own reference for the unzip step.
     */
    @Override
    public void setTarget(File t) {
        super.setTarget(t);

        this.target = t;
    }

    /**
     * Passed on to DownloadFile, which shows a failed download's message with it; kept here to
     * build the unzip dialog.
     */
    @Override
    public void setContext(Context c) {
        super.setContext(c);
        this.mContext = c;
    }

    /**
     * Passed on to DownloadFile and kept here, so onPostExecute can dismiss it.
     */
    @Override
    public void setPd(ProgressDialog pd) {
        super.setPd(pd);
        this.mProgressDialog = pd;
    }

    /**
     * A failed download (a result message) forgets the map date that was saved when it started, so
     * the next start downloads again. Unzipping starts after every completed download.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null) {
            mContext.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE).edit()
                    .remove("mapdate").commit();
        }

        if (mProgressDialog != null) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.cancel();
            }
        }

        ProgressDialog unzipProgressDialog = new ProgressDialog(mContext);
        unzipProgressDialog.setMessage("Térkép kibontása");
        unzipProgressDialog.setIndeterminate(true);
        unzipProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        unzipProgressDialog.setCancelable(false);

        UnzipMap um = new UnzipMap();
        um.setContext(mContext);
        um.setTarget(target);
        um.setPd(unzipProgressDialog);
        um.execute();

    }


}
