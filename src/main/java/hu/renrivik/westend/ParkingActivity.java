/*
 * Parking timer screen that displays and controls a counter kept in static fields of TimerService:
 * isPaused, mTimeCount and mTimerTask. A receiver registered in onCreate, and unregistered in
 * onDestroy, shows each broadcast's "time" extra as hh:mm:ss. The start, stop and restart buttons
 * flip TimerService.isPaused; restart also zeroes mTimeCount. The level buttons record the chosen
 * parking level in the static selectedLevel, but only while the counter is paused.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.renrivik.common.service.TimerService;

public class ParkingActivity extends Activity {
	/**
	 * Holds the view id of the chosen level button. Being static, it survives recreation of the
	 * activity within the same process. At 0 it matches no level button, so none is highlighted.
	 */
	public static int selectedLevel = 0;
	private TextView display;
	private TimerServiceReceiver tsReceiver = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver never outlives the
		// activity.
		unregisterReceiver(tsReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking);
		TextView titleText = (TextView)findViewById(R.id.titletext);
		titleText.setText("PARKOLÁS");
		
		display = (TextView) findViewById(R.id.parking_display);
		
		// Create a filter for the broadcast receiver
		IntentFilter timerFilter = new IntentFilter("hu.renrivik.westend.timerservice");
		// Instanciate a broadcast receiver
		tsReceiver = new TimerServiceReceiver();
		// Register the broadcast receiver with the intent filter object
		registerReceiver(tsReceiver, timerFilter);
		// The service counts and broadcasts; started once, as a second start would reset the count.
		if (TimerService.mTimerTask == null) startService(new Intent(this, TimerService.class));

		final Button plevel_p1 = (Button) findViewById(R.id.plevel_p1);
		final Button plevel_p2 = (Button) findViewById(R.id.plevel_p2);
		final Button plevel_p3 = (Button) findViewById(R.id.plevel_p3);
		final Button plevel_a = (Button) findViewById(R.id.plevel_a);
		final Button plevel_b = (Button) findViewById(R.id.plevel_b);
		final Button plevel_c = (Button) findViewById(R.id.plevel_c);
		View.OnClickListener levelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The level may change only while paused. All six buttons are cleared before the
				// tapped one is marked, so exactly one stays selected.
				if(TimerService.isPaused) {
					ParkingActivity.selectedLevel = v.getId();
					plevel_p1.setSelected(false);
					plevel_p2.setSelected(false);
					plevel_p3.setSelected(false);
					plevel_a.setSelected(false);
					plevel_b.setSelected(false);
					plevel_c.setSelected(false);
					v.setSelected(true);
				} else {
    				Toast.makeText(ParkingActivity.this, "Futó számlálóval nem választhat szintet!", Toast.LENGTH_LONG).show();
				}
			}
		};
		plevel_p1.setOnClickListener(levelClickListener);
		plevel_p2.setOnClickListener(levelClickListener);
		plevel_p3.setOnClickListener(levelClickListener);
		plevel_a.setOnClickListener(levelClickListener);
		plevel_b.setOnClickListener(levelClickListener);
		plevel_c.setOnClickListener(levelClickListener);
		
		// Re-highlights the level chosen before the activity was recreated; findViewById returns
		// null when the id is not in this layout.
		Button selected = (Button) findViewById(ParkingActivity.selectedLevel);
		if(selected != null) {
			selected.setSelected(true);
		}

		final Button start = (Button) findViewById(R.id.parking_start); 
		final Button stop = (Button) findViewById(R.id.parking_stop);
		final Button restart = (Button) findViewById(R.id.parking_restart);

		// Restores the buttons from the service state. If it is running, stop is shown. If it is
		// paused with a count, restart is shown and the last time is displayed. If it is paused at
		// 0, the layout default is kept. Example: 3725 s gives 3725/3600 = 1, 3725/60 % 60 = 2 and
		// 3725 % 60 = 5, shown as "01:02:05".
		if(!TimerService.isPaused) {
			start.setVisibility(View.GONE);
			stop.setVisibility(View.VISIBLE);
		} else {
			if(TimerService.mTimeCount > 0) {
				start.setVisibility(View.GONE);
				restart.setVisibility(View.VISIBLE);
				int currentTime = TimerService.mTimeCount;
				int h = currentTime / 3600;
				int m = (currentTime / 60 % 60);
				int s = (currentTime % 60);
				String time = String.format("%02d:%02d:%02d", h, m, s);
				display.setText(time);
			}
		}

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start only unpauses and keeps the existing count; restart is the path that
				// zeroes it.
				TimerService.isPaused = false;
				start.setVisibility(View.GONE);
				stop.setVisibility(View.VISIBLE);
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop pauses without clearing the count, so the display keeps the elapsed time
				// and restart becomes the next action.
				TimerService.isPaused = true;
				stop.setVisibility(View.GONE);
				restart.setVisibility(View.VISIBLE);
			}
		});
		restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimerService.isPaused = false;
				TimerService.mTimeCount = 0;
				restart.setVisibility(View.GONE);
				stop.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("westend","Menu opened!!!");
		// Returning false means no options menu is shown.
		return false;
	}
	
	/**
	 * Tab bar handler: each known tab id starts its activity, and other ids do nothing. It always
	 * returns false.
	 */
	public boolean menuSelected(View item) {
		switch(item.getId()) {
			case R.id.menu_news:
	    		startActivity(new Intent(this, MainActivity.class));
				break;
	
			case R.id.menu_shopfinder:
	    		startActivity(new Intent(this, ShopFinderActivity.class));
				break;
	
			case R.id.menu_profil:
	    		startActivity(new Intent(this, CouponsActivity.class));
				break;
	
			case R.id.menu_info:
	    		startActivity(new Intent(this, InfoActivityOld.class));
				break;
		}
		return false;
	}
	
	
	private class TimerServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "time" falls back to 0, which shows "00:00:00".
			int currentTime = intent.getIntExtra("time", 0);
			int h = currentTime / 3600;
			int m = (currentTime / 60 % 60);
			int s = (currentTime % 60);
			String time = String.format("%02d:%02d:%02d", h, m, s);
			// As an inner class, the receiver writes straight into this activity's display view.
			ParkingActivity.this.display.setText(time);
		}
	}
	
}
