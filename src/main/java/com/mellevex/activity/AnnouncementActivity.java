/*
 * Shows an announcement screen sized to part of the display and fills its text view with an HTML
 * page fetched in the background. onCreate sizes the window, builds a non-cancelable spinner and
 * starts MyTask. The task shows the spinner, downloads the page off the UI thread, then renders it
 * with Html.fromHtml and dismisses the spinner. Images in the page are resolved during rendering
 * by an ImageGetter that starts a helper thread for each image and waits up to three seconds for
 * it.
 */
package com.mellevex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellevex.e2wplay.R;
import com.mellevex.east2westsdk.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AnnouncementActivity extends Activity
{
	protected ProgressDialog mProgressDialog;
	protected TextView mTopName;	// 标题
	protected TextView mAnnouncementText;	// 公告内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e2wplay_activity_start);
		
		mTopName = (TextView) findViewById(R.id.e2wplay_top_name);
		mAnnouncementText = (TextView) findViewById(R.id.e2wplay_fragment_topic_default_swipe);
		
		WindowManager m = this.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		ViewGroup.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Example: on a 1080×1920 display the window becomes 1344 px high and 972 px wide; the int
		// cast drops any fraction.
		p.height = (int) (d.getHeight() * 0.7); // 高度设置为屏幕的0.7
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		getWindow().setGravity(Gravity.CENTER);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("loading......");
		
		/* true表示点击返回键时取消dialog,但false表示不会被取消 */
		mProgressDialog.setCancelable(false);
		
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The task fetches one fixed page, and its HTML becomes the announcement body.
		new MyTask().execute("http://203.0.113.15/wk/wiki/index.php/Android使用Html.fromHtml怎么加载Html中的图片");
	}

	/**
	 * Only the view with the user-message-number id closes the screen; any other id falls through
	 * and does nothing.
	 */
	public void onTopClicked(View v)
	{
		switch (v.getId())
		{
			case R.id.e2wplay_top_user_msg_number:
				this.finish();
				break;
		}
	}
	
	public class MyTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Created in doInBackground and read in onPostExecute, so it is set before rendering
		 * starts.
		 */
		Html.ImageGetter mImageGetter = null;
		/**
		 * Shared with the helper thread in getDrawable, and reset to null for each image so the
		 * wait loop waits for that image and not the previous one.
		 */
		InputStream mInputStream = null;
		Drawable mDrawable = null;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String s = Util.httpGet(params[0], new ArrayList());
			mImageGetter = new Html.ImageGetter()
			{

				@Override
				public Drawable getDrawable(final String source)
				{
					Drawable drawable = null;
					Util.LOGE(source, true);
					
					mInputStream = null;
					mDrawable = null;
					try
					{

						Thread thread = new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									// The img src is appended to the fixed host, so only
									// site-relative paths such as /a.png form a usable URL.
									mInputStream = (InputStream) new URL("http://203.0.113.15" + source).getContent();
									mDrawable = Drawable.createFromStream(mInputStream, "src");
								} catch (MalformedURLException e)
								{
									e.printStackTrace();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						});
						
						thread.start();
						
						long nowTime = System.currentTimeMillis();
						long endTime ;
						
						// 等待图片加载，最多3秒
						while(mInputStream == null || mDrawable == null)
						{
							// Spins until both fields are set or 3000 ms have passed since the
							// thread started.
							endTime = System.currentTimeMillis();
							if (endTime - nowTime >= 3000){
								break;
							}
						}

						// If the image has not arrived in time, mDrawable is still null, so this
						// throws and the catch leads to a null return.
						mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
						mInputStream.close();
						Util.LOGE("ok", true);
						return mDrawable;

					} catch (Exception e)
					{
						e.printStackTrace();
					}
					return drawable;
				}

			};
			return s;
		}
		
		@Override
		protected void onPostExecute(String s)
		{
			// Html.fromHtml calls the ImageGetter for each img tag here on the UI thread, so each
			// image can hold up rendering for about three seconds.
			Spanned spanned = Html.fromHtml(s, mImageGetter, null);
			mAnnouncementText.setText(spanned);
			// LinkMovementMethod makes links in the rendered HTML clickable.
			mAnnouncementText.setMovementMethod(new LinkMovementMethod());
			mProgressDialog.dismiss();
		}
	}
}
