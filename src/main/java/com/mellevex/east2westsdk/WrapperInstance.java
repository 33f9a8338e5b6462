package com.mellevex.east2westsdk;

import android.app.Activity;

import com.mellevex.east2westsdk.platform.ExternalParam;

public class WrapperInstance {
	/**
	 * The channel's wrapper, once the channel keys of the "parameter" asset are read.
	 */
	public static BaseWrapper getWrapperInstance(Activity activity, CallbackListener listener) {
		ExternalParam.getInstance(activity);
		return new ChannelWrapper(activity, listener);
	}
}
