/*
 * Measures the time between start() and stop() in seconds. While a session is active, a
 * main-looper handler saves the current duration to its own shared preferences every 30 seconds,
 * and each save reschedules the next. stop() cancels the timer and removes the saved value, so a
 * value is left behind only by a session that never stopped. The static loadDuration and
 * clearSavedDuration let a later launch read and discard that leftover.
 */
package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bradero.analytics.implementation.util.Log;

import java.lang.ref.WeakReference;

public class GameSession {

	private static final int TAG = 0;

	private static final String PREFS_NAME = "com.bradero.analytics.GameSession";
	private static final String PREFS_KEY_LAST_GAME_SESSION_DURATION = "lastGameSessionDuration";

	/**
	 * 30 × 1000 ms, i.e. a save every 30 seconds.
	 */
	private static final long UPDATE_TIMER_INTERVAL = 30 * 1000;

	private WeakReference<Context> contextRef;
	private Handler handler;
	private Runnable timerRunnable;

	private long startTimestamp;
	/**
	 * Zero means the session is active, and start() resets it to zero.
	 */
	private long stopTimestamp;

	private void cancelUpdateTimer() {
		handler.removeCallbacks(timerRunnable);

		Log.d(TAG, "Cancel game session update timer");
	}

	private void clearSavedDuration() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "Can't clear saved game session duration: context is lost");
		} else {
			clearSavedDuration(context);
		}
	}

	public static void clearSavedDuration(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}

		SharedPreferences.Editor editor = editPreferences(context);
		editor.remove(PREFS_KEY_LAST_GAME_SESSION_DURATION);
		editor.commit();
	}

	private static SharedPreferences.Editor editPreferences(Context context) {
		return getPreferences(context).edit();
	}

	private Context getContext() {
		return contextRef.get();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean isSessionActive() {
		return (stopTimestamp == 0);
	}

	public static float loadDuration(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}

		SharedPreferences prefs = getPreferences(context);
		return prefs.getFloat(PREFS_KEY_LAST_GAME_SESSION_DURATION, 0);
	}

	/**
	 * Saves the duration, then reposts itself, giving a repeating 30-second loop that ends only
	 * when cancelUpdateTimer removes the runnable.
	 */
	private void onUpdateTimer() {
		saveDuration();
		postTimerRunnable(UPDATE_TIMER_INTERVAL);
	}

	private void postTimerRunnable(long delay) {
		handler.postDelayed(timerRunnable, delay);
	}

	private void saveDuration() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "Can't save game session duration: context is lost");
		} else {
			float duration = duration();
			saveDuration(context, duration);

			Log.d(TAG, "Saved game session duration: %g", duration);
		}
	}

	private static void saveDuration(Context context, float duration) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		SharedPreferences.Editor editor = editPreferences(context);
		editor.putFloat(PREFS_KEY_LAST_GAME_SESSION_DURATION, duration);
		editor.commit();
	}

	private void scheduleUpdateTimer() {
		// Any pending runnable is removed first, so repeated start() calls never leave two save
		// loops running.
		cancelUpdateTimer();

		Log.d(TAG, "Schedule game session update timer: %s", Float.toString(UPDATE_TIMER_INTERVAL * 0.001f));

		postTimerRunnable(UPDATE_TIMER_INTERVAL);
	}

	public GameSession(Context ctx) {
		if (ctx == null) {
			throw new NullPointerException("Context is null");
		}
		// Only the application context is kept, and weakly, so the session never pins an Activity.
		// Saves are skipped and logged once it is gone.
		contextRef = new WeakReference<Context>(ctx.getApplicationContext());
		// Bound to the main looper, so timer callbacks run on the main thread whichever thread
		// created the session.
		handler = new Handler(Looper.getMainLooper());
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				onUpdateTimer();
			}
		};
	}

	/**
	 * Example: started at 10,000 ms and read at 55,500 ms while active gives 45.5 seconds. After
	 * stop() the value is fixed by stopTimestamp.
	 */
	public float duration() {
		return isSessionActive() ? (System.currentTimeMillis() - startTimestamp) * 0.001f :
			(stopTimestamp - startTimestamp) * 0.001f;
	}

	public void start() {
		startTimestamp = System.currentTimeMillis();
		stopTimestamp = 0;

		scheduleUpdateTimer();
	}

	public void stop() {
		cancelUpdateTimer();

		stopTimestamp = System.currentTimeMillis();

		// Clearing here means only sessions that never stop leave a saved duration, because a
		// stopped session's duration is reported directly by its caller.
		clearSavedDuration();
	}

}
