/*
 * Downloads a magazine pack through DownloadFile. When the download ends the download dialog is
 * closed, and if the file is now there as the list counts a downloaded issue (over 1,000,000
 * bytes), the row's button turns into "MEGNYITÁS" with the open listener.
 */
package hu.renrivik.westend;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import hu.renrivik.common.task.DownloadFile;

import java.io.File;

public class Dh5DownloadFile extends DownloadFile {

    private AlertDialog mAlertDialog;

    private Button mButton;

    private View.OnClickListener mOpenListener;

    private File target;

    public void setAlertDialog(AlertDialog ad) {
        this.mAlertDialog = ad;
    }

    public void setButtons(Button b, View.OnClickListener openListener) {
        this.mButton = b;
        this.mOpenListener = openListener;
    }

    /**
     * Passes the file on to DownloadFile and keeps its own reference for the size check.
     */
    @Override
    public void setTarget(File t) {
        super.setTarget(t);

        this.target = t;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }

        if (mButton != null && target != null && target.length() > (1000 * 1000)) {
            mButton.setText("MEGNYITÁS");
            mButton.setOnClickListener(mOpenListener);
        }
    }
}
