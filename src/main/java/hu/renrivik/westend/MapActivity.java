/*
 * Shows the 3D floor map and runs route planning over it: an OpenGL surface view is put into a
 * layout container, and this activity drives it by setting static fields on MyGLSurfaceView
 * (LEVEL, DIRTYLEVEL, fromShopId, toShopId, askForWays) and then calling requestRender. A route
 * needs a start and a target. The start comes from a shop list or a QR scan. The target comes from
 * a second shop list, or from the static mTargetShopId when AskForStart is set. Shop names and
 * details are read from the Shop database through cursors that each call opens and closes. The
 * static CONTEXT and SELF always point at the most recently created instance.
 */
package hu.renrivik.westend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import hu.renrivik.common.adapters.SectionedListAdapter;
import hu.renrivik.westend.model.Shop;
import hu.renrivik.westend.opengl.MyGLRenderer;
import hu.renrivik.westend.opengl.MyGLSurfaceView;

import net.sourceforge.zbar.Symbol;

public class MapActivity extends Activity {

    /**
     * Set in onCreate and used as the context for the "please wait" dialogs and for the shop
     * lookup inside the UI-thread runnable.
     */
    private static Context CONTEXT;

    /**
     * The level handlers call the detail show and hide methods through this reference, not through
     * this.
     */
    public static MapActivity SELF;

    /**
     * Matched in onActivityResult to recognise the scanner's result.
     */
    private static final int ZBAR_QR_SCANNER_REQUEST = 100;

    private MyGLSurfaceView mGLView;

    private LinearLayout mContainer;

    private Animation animation;

    /**
     * Holds the start location as text: either a shop id formatted from the database or the raw
     * scan text. It is parsed with Integer.valueOf whenever a route request is built.
     */
    private String mMyLocationId = null;

    /**
     * Null until the first showShopListDialog call. While it is null, that call also builds the
     * shared adapter. Each later call replaces it with a new dialog.
     */
    private Dialog mShopListDialog = null;

    private static String NAV_FROM_TEXT = "Indulási hely";

    private static String NAV_TO_TEXT = "Cél";

    /**
     * Static so the runnables posted by ShowSelectedShopDetails and HideShopDetails can reach
     * them; assigned in onCreate after setContentView.
     */
    private static TextView ShopDetailName;
    private static TextView ShopDetailAddress;
    private static LinearLayout ShopDetail;

    /**
     * When positive at onCreate, the value is handed to the renderer's PopShop and cleared, so
     * it selects the shop only once.
     */
    public static int selectedShopFlash = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent(); // gets the previously created intent

        if (null != intent) {
            // The extra is consumed: it is read, removed from the intent, and a value of 1 opens
            // the scanner at once, even before the map views are set up.
            int qr = intent.getIntExtra("startQr", 0);
            Log.v("QR", String.valueOf(qr));
            intent.removeExtra("startQr");
            if (qr == 1) {
                this.launchQRScanner(null);
            }
        }

        CONTEXT = this;
        SELF = this;

        // The GL view is built in code and placed into the myGLSurfaceView LinearLayout. The
        // lookup only works after setContentView has inflated the layout.
        mGLView = new MyGLSurfaceView(this);
        setContentView(R.layout.activity_map_gl);

        mContainer = (LinearLayout) this.findViewById(R.id.myGLSurfaceView);

        mContainer.addView(mGLView);

        // Fades alpha from 1.0 to 0.3 over 500 ms and then back, repeating forever, so one full
        // pulse takes 1 s. setLabels applies it to the level button that points toward the
        // selected shop's floor.
        animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        // Runs before the shop detail views are looked up; setLabels only touches the level
        // controls, so this order works.
        this.setLabels(MyGLSurfaceView.LEVEL);

        // Hands the debug TextView to MyGLSurfaceView through its static field.
        MyGLSurfaceView.debugText = (TextView) this.findViewById(R.id.debugText);

        ShopDetailName = (TextView) this.findViewById(R.id.shopDetailsName);
        ShopDetailAddress = (TextView) this.findViewById(R.id.shopDetailsAddress);
        ShopDetail = (LinearLayout) this.findViewById(R.id.shopDetails);

        if (this.selectedShopFlash > 0) {
            MyGLRenderer renderer = mGLView.getRenderer();
            renderer.PopShop = this.selectedShopFlash;
            selectedShopFlash = 0;
            this.setLabels(MyGLSurfaceView.LEVEL);

        }
        // AskForStart is a static flag that can be set before this activity starts; the start
        // selector then opens at once, and the target is taken from mTargetShopId instead of being
        // asked for.
        if (AskForStart) {
            onSelectStartShop(null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The following call pauses the rendering thread.
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The following call resumes a paused rendering thread.
        mGLView.onResume();
    }

    /**
     * Moves one floor up, capped at 3. At level 3 the value stays 3, but the map is still marked
     * dirty and redrawn. The detail panel is shown only when a shop is selected (selectedShopLevel
     * above -1) and it lies on the new floor; otherwise the panel is hidden.
     */
    public void onLevelUp(View v) {
        MyGLSurfaceView.LEVEL++;
        if (MyGLSurfaceView.LEVEL > 3)
            MyGLSurfaceView.LEVEL = 3;
        this.setLabels(MyGLSurfaceView.LEVEL);
        MyGLSurfaceView.DIRTYLEVEL = true;

        if (MyGLSurfaceView.selectedShopLevel > -1
                && MyGLSurfaceView.selectedShopLevel == MyGLSurfaceView.LEVEL) {
            SELF.ShowSelectedShopDetails(MyGLSurfaceView.toShopId);
        } else {
            SELF.HideShopDetails();
        }

        mGLView.requestRender();

    }

    /**
     * Mirror of onLevelUp with a lower limit of 1. At level 1 a tap keeps level 1 but still
     * refreshes the labels and redraws.
     */
    public void onLevelDown(View v) {
        MyGLSurfaceView.LEVEL--;
        if (MyGLSurfaceView.LEVEL < 1)
            MyGLSurfaceView.LEVEL = 1;
        this.setLabels(MyGLSurfaceView.LEVEL);
        MyGLSurfaceView.DIRTYLEVEL = true;

        if (MyGLSurfaceView.selectedShopLevel > -1
                && MyGLSurfaceView.selectedShopLevel == MyGLSurfaceView.LEVEL) {
            SELF.ShowSelectedShopDetails(MyGLSurfaceView.toShopId);
        } else {
            SELF.HideShopDetails();
        }

        mGLView.requestRender();
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread. Each case hides the
     * button that would leave the range 1..3. A level outside that range leaves the background and
     * button visibility unchanged.
     */
    public void setLabels(final int level) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView levelButton = (TextView) MapActivity.this
                        .findViewById(R.id.map_level);
                Button levelUp = (Button) MapActivity.this
                        .findViewById(R.id.map_level_up);
                Button levelDown = (Button) MapActivity.this
                        .findViewById(R.id.map_level_down);
                switch (level) {
                    case 1:
                        levelButton.setBackgroundResource(R.drawable.maplevel1vert);
                        levelDown.setVisibility(View.GONE);
                        levelUp.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        levelButton.setBackgroundResource(R.drawable.maplevel2vert);
                        levelDown.setVisibility(View.VISIBLE);
                        levelUp.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        levelButton.setBackgroundResource(R.drawable.maplevel3vert);
                        levelDown.setVisibility(View.VISIBLE);
                        levelUp.setVisibility(View.GONE);
                        break;
                }
                // Both pulses are cleared first so that at most one button pulses. Example: level
                // 3 with the selected shop on level 1 pulses the down button; when both are on the
                // same level, neither button pulses.
                levelDown.clearAnimation();
                levelUp.clearAnimation();

                if ((MyGLSurfaceView.selectedShopLevel > -1) && (level > MyGLSurfaceView.selectedShopLevel)) {
                    levelDown.startAnimation(animation);
                }
                if ((MyGLSurfaceView.selectedShopLevel > -1) && (level < MyGLSurfaceView.selectedShopLevel)) {
                    levelUp.startAnimation(animation);
                }
            }
        });
    }

    public void onZoomIn(View v) {
        // 0.77 is close to 1/1.3 (1.3 × 0.77 = 1.001), so the zoom-in and zoom-out factors are
        // near inverses.
        mGLView.setScaleFactor(1.3f);
        mGLView.requestRender();
    }

    public void onZoomOut(View v) {
        mGLView.setScaleFactor(0.77f);
        mGLView.requestRender();
    }

    /**
     * Shown when a route request is handed to the renderer. It is public static and never
     * dismissed in this class.
     */
    public static ProgressDialog pd;

    /**
     * Handles the target chosen from the shop list. It turns the clicked name into an id by
     * reading column 0 of the getByName cursor and closes the cursor and database before the
     * dialog is dismissed. It then writes the start and target ids and sets askForWays, which the
     * GL view acts on at the next render.
     */
    private AdapterView.OnItemClickListener mTargetShopClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("DefaultLocale")
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {

            String shopName = String.valueOf(parent.getItemAtPosition(pos));

            final Shop shop = new Shop(MapActivity.this);
            shop.open();
            Cursor cur = shop.getByName(shopName);
            final int shopId = cur.getInt(0);
            cur.close();
            shop.close();
            mShopListDialog.dismiss();

            pd = ProgressDialog.show(CONTEXT, "", "Kérem várjon", false);

            // A scanned start that is not a number is no shop id, so it is taken as an unknown
            // shop and the route fails as for any id not on the map.
            try {
                MyGLSurfaceView.fromShopId = Integer.valueOf(mMyLocationId);
            } catch (NumberFormatException e) {
                MyGLSurfaceView.fromShopId = -1;
            }
            MyGLSurfaceView.toShopId = shopId;
            MyGLSurfaceView.askForWays = true;

            mGLView.requestRender();

        }
    };

    public void SetStartLocation(String id) {
        this.mMyLocationId = id;
    }

    /**
     * Reads column 1 as the name and column 5 as the address of the shop with this id. An empty
     * cursor hides the panel instead. INVISIBLE keeps the panel's space in the layout.
     */
    public void ShowSelectedShopDetails(final int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                Shop shop = new Shop(MapActivity.CONTEXT);
                shop.open();
                Cursor cur = shop.get(id);

                if (cur.moveToFirst()) {
                    String shopName = cur.getString(1);
                    String shopAddress = cur.getString(5);
                    ShopDetailName.setText(shopName);
                    ShopDetailAddress.setText(shopAddress);
                    ShopDetail.setVisibility(View.VISIBLE);
                } else {
                    ShopDetail.setVisibility(View.INVISIBLE);
                }
                cur.close();
                shop.close();
            }
        });
    }

    public void HideShopDetails() {
        runOnUiThread(new Runnable() {
            public void run() {
                ShopDetail.setVisibility(View.INVISIBLE);
            }
        });

    }


    /**
     * Builds the alert with MyGLSurfaceView.CONTEXT, not this activity, and shows it from the UI
     * thread.
     */
    public void ShowFailedWayAlert() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(MyGLSurfaceView.CONTEXT)
                        .setMessage("A megadott boltokhoz nem áll rendelkezésre elég információ az útvonaltervezéshez!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle("Sikertelen útvonaltervezés!")
                        .setIcon(android.R.drawable.ic_dialog_alert).create();

                alertDialog.show();

            }
        });

    }

    /**
     * Returns true for the two items handled here and leaves every other item to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_settings:
                Toast.makeText(this, "Kiválasztva", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_qrscan:
                launchQRScanner(item);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * The item argument is never read, so callers pass null. The camera check uses the generic
     * FEATURE_CAMERA flag.
     */
    public void launchQRScanner(MenuItem item) {
        if (isCameraAvailable()) {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            intent.putExtra("SCAN_MODES", new int[]{Symbol.QRCODE});

            this.startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
        } else {
            Toast.makeText(this, R.string.error_no_rear_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static and shared by all instances, while mShopListDialog belongs to one instance, so a new
     * instance rebuilds the adapter the first time it opens the list.
     */
    private static SectionedListAdapter sShopAdapter = null;

    /**
     * Each call builds a fresh ListView and dialog around the cached adapter, using the caller's
     * listener and title, so the same names serve both the start and the target choice. If the
     * shop table is empty, it logs, closes the database and returns without showing anything.
     */
    public void showShopListDialog(AdapterView.OnItemClickListener itemClickListener,
                                   String title) {
        if (mShopListDialog == null) {
            Shop shop = new Shop(this.getApplicationContext());
            shop.open();

            Cursor cur = shop.getAll();

            if (cur.moveToFirst()) {
                String[] shopNames = new String[cur.getCount()];

                // Names come from the "nev" column. The array is sized from getCount, so the loop
                // fills exactly one slot per row.
                int nameColumn = cur.getColumnIndex("nev");

                int i = 0;
                while (cur.isAfterLast() == false) {
                    shopNames[i] = cur.getString(nameColumn);
                    i++;
                    cur.moveToNext();
                }

                cur.close();
                shop.close();

                sShopAdapter = new SectionedListAdapter(this,
                        android.R.layout.simple_list_item_1, android.R.id.text1,
                        shopNames);
            } else {
                cur.close();
                shop.close();
                Log.i("westend", "Nincs shop :(");
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView shopList = new ListView(this);
        shopList.setBackgroundColor(Color.WHITE);
        shopList.setCacheColorHint(Color.WHITE);
        shopList.setOnItemClickListener(itemClickListener);
        shopList.setFastScrollEnabled(true);
        shopList.setAdapter(sShopAdapter);

        builder.setView(shopList);
        mShopListDialog = builder.create();
        mShopListDialog.setTitle(title);
        mShopListDialog.show();
    }

    /**
     * Handles the start chosen from the shop list. It stores the shop id as text. Without
     * AskForStart it chains straight to the target list. With AskForStart it routes to
     * mTargetShopId and clears the flag, so later flows ask for a target again.
     */
    private AdapterView.OnItemClickListener mStartShopClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("DefaultLocale")
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            String shopName = String.valueOf(parent.getItemAtPosition(pos));

            final Shop shop = new Shop(MapActivity.this);
            shop.open();
            Cursor cur = shop.getByName(shopName);
            int shopId = cur.getInt(0);
            mMyLocationId = String.valueOf(shopId);
            cur.close();
            shop.close();

            mShopListDialog.dismiss();

            if (!AskForStart) {
                showShopListDialog(mTargetShopClickListener, NAV_TO_TEXT);
            } else {
                pd = ProgressDialog.show(CONTEXT, "", "Kérem várjon", false);

                MyGLSurfaceView.fromShopId = Integer.valueOf(mMyLocationId);
                MyGLSurfaceView.toShopId = Integer.valueOf((mTargetShopId));
                MyGLSurfaceView.askForWays = true;

                mGLView.requestRender();
                AskForStart = false;
            }

        }
    };
    /**
     * Set from outside together with mTargetShopId. It switches both start paths, the list and the
     * scan, to route directly.
     */
    public static boolean AskForStart = false;
    /**
     * Parsed with Integer.valueOf, so it must hold a numeric id when AskForStart is true.
     */
    public static String mTargetShopId = "0";

    /**
     * Offers two ways to choose the start: the positive button opens the shop list and the
     * negative button opens the scanner. Both end in the same branching on AskForStart.
     */
    public void onSelectStartShop(View view) {
        Dialog startSelector;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(NAV_FROM_TEXT);
        builder.setMessage("Kérjük, hogy válassza ki az indulási hely megadásának módját.");
        builder.setPositiveButton("Boltok listája",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        showShopListDialog(mStartShopClickListener,
                                NAV_FROM_TEXT);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("QR-kód beolvasása",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        launchQRScanner(null);

                        dialog.dismiss();
                    }
                }

        );
        startSelector = builder.create();
        startSelector.show();
    }

    public void onBackClick(View view) {
        this.finish();
    }

    /**
     * A successful scan stores the SCAN_RESULT text as the start id and follows the same branch as
     * mStartShopClickListener. A cancel with no data is ignored. A cancel with data shows
     * ERROR_INFO only if it is non-empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ZBAR_QR_SCANNER_REQUEST:
                if (resultCode == RESULT_OK) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    mMyLocationId = barcode;
                    Log.i("barcode:", barcode);

                    if (!AskForStart) {
                        showShopListDialog(mTargetShopClickListener, "Végcél");
                    } else {
                        pd = ProgressDialog.show(CONTEXT, "", "Kérem várjon", false);

                        try {
                            MyGLSurfaceView.fromShopId = Integer.valueOf(mMyLocationId);
                        } catch (NumberFormatException e) {
                            MyGLSurfaceView.fromShopId = -1;
                        }
                        MyGLSurfaceView.toShopId = Integer.valueOf((mTargetShopId));
                        MyGLSurfaceView.askForWays = true;

                        mGLView.requestRender();
                        AskForStart = false;
                    }

                } else if (resultCode == RESULT_CANCELED && data != null) {
                    String error = data.getStringExtra("ERROR_INFO");
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

}
