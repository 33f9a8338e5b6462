package com.mellevex.east2westsdk;

import android.app.Activity;

/**
 * A channel's wrapper: it follows the game activity's lifecycle, buys through the channel and
 * ends the game.
 */
public abstract class BaseWrapper {
	protected Activity mActivity;
	protected CallbackListener mListener;

	public BaseWrapper(Activity activity, CallbackListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onRestart() {
	}

	public void onDestroy() {
	}

	/**
	 * Buys productId through the channel; the answer reaches listener.
	 */
	public abstract void purchase(String productId, CallbackListener listener);

	public void exitGame() {
		mActivity.finish();
	}
}
