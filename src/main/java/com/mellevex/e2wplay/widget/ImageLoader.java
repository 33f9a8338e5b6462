/*
 * Looks the url up in the shared Const.httpImage map, locking on that map for every read and
 * write. A hit is shown at once. A miss shows the default resource and asks HttpUtils for the
 * image. The callback decodes the bytes, stores the bitmap under the key the response carries, and
 * posts setImageBitmap to the main thread.
 */
package com.mellevex.e2wplay.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.util.HttpUtils;

/**
 * Shows a picture from the server in an ImageView: the default image at once, then the picture,
 * which is kept in Const.httpImage for the next time.
 */
public class ImageLoader {
	protected Context mContext;
	/**
	 * Shown while a picture loads, so set it before calling DisplayImage.
	 */
	protected int mDefaultResId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void setDefaultImage(int resId) {
		mDefaultResId = resId;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap bitmap;
		synchronized (Const.httpImage) {
			bitmap = Const.httpImage.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mDefaultResId);
		// The url is also passed as the request key, so the response's "key" matches what later
		// DisplayImage calls look up.
		HttpUtils.getInstance().httpGetImage(url, 0, url, new HttpUtils.HttpImageCallback() {
			@Override
			public void responseListener(Bundle data) {
				byte[] bytes = data.getByteArray("data");
				final Bitmap loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// Bytes that don't decode leave the default image in place and cache nothing, so
				// the next call asks again.
				if (loaded == null) {
					return;
				}
				synchronized (Const.httpImage) {
					Const.httpImage.put(data.getString("key"), loaded);
				}
				// The view is touched only through the main-looper handler, whatever thread the
				// callback runs on.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}
}
