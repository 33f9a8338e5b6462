/*
 * Reads the JSON text of the app asset named "parameter" once and keeps its string values in
 * public fields for other platform code. getInstance builds the single instance on its first call
 * and returns it afterwards, ignoring the activity passed to later calls. The constructor fetches
 * the text, parses one top-level object and copies one key into each field. On a missing asset or
 * a failed read the instance is still returned, with the fields it did not reach left null.
 */
package com.mellevex.east2westsdk.platform;

import android.app.Activity;
import android.util.Log;

import com.mellevex.east2westsdk.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternalParam {
	/**
	 * Set by the first getInstance call and never cleared, so the asset is read only once.
	 */
	private static ExternalParam sInstance;
	
	public String AdDaoyoudao;
	
	public String KTPlayKey;
	public String KTPlaySecret;
	
	public String MZAppId;
	public String MZAppKey;
	public String MZAppSecret;
	
	public String E2WAppid;
	public String E2WMchId;
	public String E2WApiKey;
	
	public String E2WAliPartner;
	public String E2WAliSeller;
	public String E2WAliRsaPrivate;
	
	public String LSAppId;
	public String LSAppKey;
	public String LSSecterKey;
	
	public String M4399AppKey;
	
	public String XMAppId;
	public String XMAppKey;
	public String XMAppSecret;
	
	public String OppoAppId;
	public String OppoAppKey;
	public String OppoAppSecret;
	
	public String HWAppId;
	public String HWPayId;
	public String HWBuoSecret;
	public String HWPublic;
	public String HWPrivate;
	
	public String MSDKKey;

	public String QAppId;
	public String QAppKey;
	public String WAppId;
	public String WAppKey;
	public String Appkey;
	public String MidasId;
	
	public String YYHAppid;
	public String YYHPrivateKey;
	public String YYHPublicKey;
	public String YYHCPPrivateinfo;

	public String KKAppid;
	public String KKAppSecret;

	public static ExternalParam getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new ExternalParam(activity);
		}
		return  sInstance;
	}
	
	private ExternalParam(Activity activity) {
		String JSONText = Util.getAssers(activity, "parameter");
		// When the asset is missing, log and return, leaving every field null; getInstance still
		// caches this instance.
		if (JSONText == null) {
			Util.LOGE("Please check the file [parameter]", true);
			return;
		}
		JSONTokener jsonTokener = new JSONTokener(JSONText);

		try {
			// The top-level value must be a JSON object for this cast to hold.
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

			// getString throws on a missing key and the reads run in this order, so one absent key
			// leaves its field and all later ones null. A missing "LSAppKey" also leaves
			// LSSecterKey and every field from M4399AppKey on null.
			AdDaoyoudao = jsonObject.getString("AdDaoyoudao");

			KTPlayKey = jsonObject.getString("KTPlayKey");
			KTPlaySecret = jsonObject.getString("KTPlaySecret");

			MZAppId = jsonObject.getString("MZAppId");
			// The key spelling differs from the field name here: "MZAPPKey" and "MZAPPSecret".
			MZAppKey = jsonObject.getString("MZAPPKey");
			MZAppSecret = jsonObject.getString("MZAPPSecret");

			E2WAppid = jsonObject.getString("E2WAppId");
			E2WMchId = jsonObject.getString("E2WMchId");
			E2WApiKey = jsonObject.getString("E2WApiKey");

			E2WAliPartner = jsonObject.getString("E2WAliPartner");
			E2WAliSeller = jsonObject.getString("E2WAliSeller");
			E2WAliRsaPrivate = jsonObject.getString("E2WAliRsaPrivate");

			LSAppId = jsonObject.getString("LSAppId");
			LSAppKey = jsonObject.getString("LSAppKey");
			LSSecterKey = jsonObject.getString("LSSecterKey");

			M4399AppKey = jsonObject.getString("M4399AppKey");

			XMAppId = jsonObject.getString("XMAppId");
			XMAppKey = jsonObject.getString("XMAppKey");
			XMAppSecret = jsonObject.getString("XMAppSecret");

			OppoAppId = jsonObject.getString("OPPOAppId");
			OppoAppKey = jsonObject.getString("OPPOAppKey");
			OppoAppSecret = jsonObject.getString("OPPOAppSecret");

			HWAppId = jsonObject.getString("HWAppId");
			HWPayId = jsonObject.getString("HWPayId");
			HWBuoSecret = jsonObject.getString("HWBuoSecret");
			HWPublic = jsonObject.getString("HWPublic");
			HWPrivate = jsonObject.getString("HWPrivate");

			// This field and the six below read keys with a "TX" prefix, for example QAppId from
			// "TXQQAppId".
			MSDKKey = jsonObject.getString("TXMSDKKey");

			QAppId  = jsonObject.getString("TXQQAppId");
			QAppKey = jsonObject.getString("TXQQAppKey");
			WAppId  = jsonObject.getString("TXWCAppId");
			WAppKey = jsonObject.getString("TXWCAppKey");
			Appkey = jsonObject.getString("TXAppKey");
			MidasId = jsonObject.getString("TXMidasId");

			YYHAppid = jsonObject.getString("YYHAppid");
			YYHPrivateKey = jsonObject.getString("YYHPrivateKey");
			YYHPublicKey = jsonObject.getString("YYHPublicKey");
			YYHCPPrivateinfo = jsonObject.getString("YYHCPPrivateinfo");

			KKAppid = jsonObject.getString("KKAppid");
			KKAppSecret = jsonObject.getString("KKAppSecret");

		} catch (JSONException e) {
			// Parse errors are only logged, so fields set before the failure keep their values.
			Log.e("ExternalParam", "app param error[" + e.toString() + "]");
			e.printStackTrace();
		}
	}
}
