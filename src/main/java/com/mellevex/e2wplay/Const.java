/*
 * Holds process-wide constants and mutable state for the SDK: handler message codes, the log tag,
 * server base URLs, path segments for REST-style requests, fragment names, and the shared current
 * user and init flag. Each nested class groups the segments for one server controller. Every
 * segment ends in a slash so the segments can be joined directly, as E2WPlay.init does to build
 * login/Index/init/appid/<appid>/appkey/<appkey>/deviceid/<imei>. The static fields appid, appkey,
 * user and isInitSuccess are written by E2WPlay.init and its response handler.
 */
package com.mellevex.e2wplay;

import android.graphics.Bitmap;

import java.util.HashMap;

//有一些东西是常用的，放在这里
public class Const {
	// 当前刷新完成
	public final static int REFRESH_COMPLETE = 0x101;
	// 所有数据加载完成
	public final static int COMPLETE 		 = 0x103;
	/**
	 * Distinct from the other codes here, so a handler can switch on any of them.
	 */
	public static final int BACK_PRANT 		 = 0x102;
	
	public static final int MSG_ADD_TOPIC_SUCCESS = 0x12F;

	/**
	 * Log tag that E2WPlay uses for its init and show messages.
	 */
	public static final String TAG = "E2WPLAY";
	
	// 通用
	public static final String url = "http://203.0.113.15/wk/e2wbbsserver/public/index.php/";
	public static final String urlImage = "http://203.0.113.15/wk/e2wbbsserver/public/";
	
	public static class Universal {
		public static final String appid 		= "appid/";
		public static final String appkey 		= "appkey/";
	}
	/**
	 * Null until E2WPlay.init stores the values passed in by the host app.
	 */
	public static String appid = null;
	public static String appkey = null;
	
	public static class Login {
		public static final String contr 		= "login/";
		public static final String classes 		= "Index/";
		public static final String init 		= "init/";
		public static final String id 		 	= "id/";
		public static final String infolist 	= "infolist/";
		public static final String commentlist 	= "commentlist/";
		public static final String deviceid 	= "deviceid/";
		public static final String userid 		= "userid/";
		public static final String user 		= "user/";
		public static final String number 		= "number/";
		public static final String topic 		= "topic/";
		public static final String refresh 		= "refresh/";
		public static final String head 		= "head/";
		public static final String publiclist 	= "publiclist/";
	}
	
	public static class Reg {
		public static final String contr 		= "reg/";
		public static final String classes 		= "set/";
		public static final String setuserhead 	= "set_userhead/";
		public static final String userid 		= "userid/";
		public static final String name 		= "name/";
		public static final String setname 		= "set_name/";
	}
	
	public static class Praise {
		public static final String contr 		= "praise/";
		public static final String classes 		= "Praise/";
		public static final String userid 	 	= "userid/";

		public static final String praise 		= "praise/";
	}
	
	/**
	 * topicid maps to the id/ segment, the same text as Common.topicid and Common.id.
	 */
	public static class Topic {
		public static final String contr 		= "topic/";
		public static final String classes 		= "Topic/";
		public static final String picture 		= "picture/";
		public static final String addtopic 	= "add_topic/";
		public static final String deletetopic 	= "delete_topic/";
		public static final String content 		= "content/";
		public static final String userid 		= "userid/";
		public static final String title 		= "title/";
		public static final String topicid 		= "id/";
	}
	
	public static class Common {
		public static final String contr 		= "commet/";
		public static final String classes 		= "Comments/";
		public static final String topicid	 	= "id/";
		public static final String userid 	 	= "userid/";
		public static final String parent 		= "parent/";
		public static final String content 		= "content/";
		public static final String id 			= "id/";
		public static final String addcomment 	= "add_comment/";
	}
	
	/**
	 * String keys that name each fragment screen of the SDK.
	 */
	public static final String sFragmentDefault 		= "FragmentDefault";
	public static final String sFragmentMine 			= "FragmentMine";
	public static final String sFragmentMineList 		= "FragmentMineList";
	public static final String sFragmentMineListTopic 	= "FragmentMineListTopic";
	public static final String sFragmentMineOptions		= "FragmentMineOptions";
	public static final String sFragmentMineOptionsSetname		= "FragmentMineOptionsSetname";
	public static final String sFragmentMineOptionsSetphone		= "FragmentMineOptionsSetphone";
	public static final String sFragmentTopicInfo 		= "FragmentTopicInfo";
	public static final String sFragmentPublishTopic 	= "FragmentPublishTopic";
	public static final String sFragmentPublishComment 	= "FragmentPublishComment";
	
	/**
	 * User is an inner, non-static class of DataStruct, so a throwaway DataStruct instance is
	 * needed to construct it; its userid is filled in from a successful init response.
	 */
	public static DataStruct.User user = (new DataStruct()).new User();
	
	/**
	 * Set to true only after the init request returns code 0; E2WPlay.show checks it to choose
	 * between opening the SDK screen and showing a please-wait toast.
	 */
	public static boolean isInitSuccess = false;
	
	/**
	 * Static map from string keys to decoded Bitmaps, kept for the life of the process.
	 */
	public static HashMap<String, Bitmap> httpImage = new HashMap<String, Bitmap>();
	
	
}
