/*
 * Counts seconds while unpaused and broadcasts each new count. onStartCommand creates a handler
 * and calls startTimer, which resets the count, starts paused and schedules a task once per
 * second. State is static so other components can clear isPaused and read mTimeCount. The handler
 * is only checked for presence: while it is null the task forces a pause.
 */
package hu.renrivik.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

	public static final String TIMER_UPDATE = "hu.renrivik.westend.timerservice";

	private static Timer mTimer;

	public static TimerTask mTimerTask;

	private static Handler mHandler;

	public static int mTimeCount = 0;

	public static boolean isPaused = true;

	public static TextView display = null;

	public void startTimer() {

		mTimeCount = 0;
		// Counting stays off until another component sets isPaused to false.
		isPaused = true;

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (mHandler != null) {
					if (!isPaused) {
						// Runs on the timer thread; after three unpaused ticks the broadcast
						// carries time 3.
						mTimeCount++;
						Log.i("TimerService", "time :" + mTimeCount);
						Intent broadcastIntent = new Intent(TIMER_UPDATE);
						broadcastIntent.putExtra("time", mTimeCount);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Log.i("TimerService", "Handler null, pausing at:" + mTimeCount);
					isPaused = true;
				}
			}
		};

		// A second start replaces the running timer, so only one counts.
		if (mTimer != null) mTimer.cancel();
		mTimer = new Timer();

		// First tick after 1000 ms, then every 1000 ms.
		mTimer.schedule(mTimerTask, 1000, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("westend-service", "Service BOUND");
		// Binding returns nothing, so the service is only used through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("westend-service", "Service CREATED");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("westend-service", "Service DESTROYED");
		if (mTimer != null) mTimer.cancel();
		// The parking screen starts the service again when it finds no task.
		mTimerTask = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i("westend-service", "Service STARTED");

		mHandler = new Handler();

		startTimer();

		// The service is starting, due to a call to startService()
		return Service.START_STICKY_COMPATIBILITY;
	}

}
