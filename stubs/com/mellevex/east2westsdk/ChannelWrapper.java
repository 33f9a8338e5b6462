package com.mellevex.east2westsdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the channel's billing, which can't be had here: every purchase is answered unpaid.
 * Only a test's own call to setPaid makes it pay.
 */
public class ChannelWrapper extends BaseWrapper {
	private static boolean sPaid = false;

	public ChannelWrapper(Activity activity, CallbackListener listener) {
		super(activity, listener);
	}

	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	@Override
	public void purchase(String productId, CallbackListener listener) {
		Log.i(Util.TAG, "purchase " + productId + (sPaid ? ": paid" : ": unpaid"));
		if (sPaid) {
			listener.onPurchaseSuccessCallBack(productId);
		} else {
			listener.onPurchaseFailedCallBack(productId);
		}
	}
}
