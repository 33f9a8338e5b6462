/*
 * Entry points for a host app: init registers the device with the server, and show opens the SDK
 * screen. Both pass their work to a static Handler. init posts INITSDK with a request path; the
 * handler sends it through HttpUtils and, on a JSON reply with code 0, stores the returned user id
 * and marks the SDK ready. show posts SHOWSDK if that flag is set and INITING otherwise, which
 * only shows a toast. init must succeed first before show can ever open the screen.
 */
package com.mellevex.e2wplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.mellevex.e2wplay.activity.E2WStartActivity;
import com.mellevex.e2wplay.util.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class E2WPlay {
	
	protected static final int INITSDK 		= 0x101;
	protected static final int INITING 		= 0x102;
	protected static final int SHOWSDK 		= 0x103;
	
	/**
	 * Overwritten by every init and show call, so the handler uses whichever context was set last.
	 */
	static Context context=null;
	/**
	* 需要从开发者后台获取到appid和appkey
	*/
	public static void init (Context context,String appid,String appkey)
	{
		E2WPlay.context=context;
		// 用户唯一标识
		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 // The telephony device ID is used as the deviceid path segment.
		 String imei= tm.getDeviceId();
		 Const.appid = appid;
		 Const.appkey = appkey;
		 String url = Const.Login.contr + Const.Login.classes + Const.Login.init + Const.Universal.appid + appid + "/" + Const.Universal.appkey + appkey + "/" +
				 	  Const.Login.deviceid + imei;
		 Message msg = new Message();
		 msg.what = INITSDK;
		 msg.obj = url;
		 mHandler.sendMessage(msg);
	
	}
	
	public static void show(final Context context)
	{
		E2WPlay.context = context;
		if (Const.isInitSuccess == true) {
			mHandler.sendEmptyMessage(SHOWSDK);
			Log.e(Const.TAG, "show");
		} else {
			mHandler.sendEmptyMessage(INITING);
			Log.e(Const.TAG, "initing...");
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that first loads
	 * this class.
	 */
	protected static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case INITSDK:
				{
					final String param = (String) msg.obj;
					HttpUtils.getInstance().httpRequest(param, new HttpUtils.HttpCallback(){
	
						@Override
						public void responseListener(String data) {
							JsonParser parse = new JsonParser();
							try {
								JsonObject jsonObj = (JsonObject) parse.parse(data);
								// The code is read as a string and then parsed, so both "0" and 0
								// give 0; a missing field throws and goes to the retry path.
								int code = Integer.valueOf(jsonObj.get("code").getAsString());
								if (code == 0) {
									// Example: the reply {"code":"0","msg":42} sets userid to
									// "42".
									Const.user.userid = "" + jsonObj.get("msg").getAsInt();
									Log.d(Const.TAG, "初始化成功！");
									Const.isInitSuccess = true;
								} else {
									// Other codes are only logged, and no retry is scheduled for
									// them.
									Log.e(Const.TAG, data);
								}
							} catch (Exception e) {
								// Parse or field errors resend the same path after 5000 ms, and
								// this repeats until a reply parses.
								mHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										Message msg = new Message();
										msg.what = INITSDK;
										msg.obj = param;
										mHandler.sendMessage(msg);
									}
								}, 5000);
								
								e.printStackTrace();
								Log.d(Const.TAG, "初始化失败！5秒后重试");
							}
							
						}
						
					});
					
					break;
				}
				
				// Casts the stored context to Activity, so show must be given an Activity.
				case INITING:
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context, "sdk初始化中，请检查网络或稍后再试！", Toast.LENGTH_SHORT).show();
						}
					});
					break;
				
				case SHOWSDK:
					Intent intent = new Intent(context, E2WStartActivity.class);
					context.startActivity(intent);
					break;
					
				
			}
		}
		
	};
}
