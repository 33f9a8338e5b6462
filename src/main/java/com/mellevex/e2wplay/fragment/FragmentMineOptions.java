/*
 * Shows the signed-in user's name and avatar from Const.user, and uploads a newly picked avatar as
 * a multipart POST. onCreateView binds the views and sets the default icon. onStart fills in the
 * name and loads any stored avatar from the server. Tapping the avatar row opens the ImagePicker,
 * and its result comes back through onActivityResult. There the upload is started under a progress
 * dialog, and its reply is handed to mHandler, which closes the dialog and passes the JSON to
 * parseJson. The name and phone rows open other screens through onDateGetListener.
 */
package com.mellevex.e2wplay.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.util.ImageUtils;
import com.mellevex.e2wplay.util.SDCardUtils;
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;
import com.mellevex.e2wplay.widget.ImagePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class FragmentMineOptions extends BaseFragment {
	protected View mView;
	protected TextView mTextViewName;
	protected CircleImageView mImageViewHead;
	protected ImageLoader mImageLoader;
	protected ImagePicker mImagePicker;
	/**
	 * Holds the file last sent, so parseJson can show it once the server accepts it; it stays null
	 * until the first upload, and parseJson checks for that.
	 */
	private File mImageFile;
	/**
	 * One dialog is shared by the upload and mHandler: it is shown before the request goes out and
	 * dismissed when the reply is handled.
	 */
	private ProgressDialog mDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_mine_options, container, false);
		mTextViewName = (TextView) mView.findViewById(R.id.e2wplay_options_line3_msg);
		
		mImageViewHead = (CircleImageView) mView.findViewById(R.id.e2wplay_options_line2_msg);
		mImageLoader = new ImageLoader(getActivity());
		mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);
		mImageViewHead.setImageResource(R.drawable.e2wplay_user_icon_normal);
		mImagePicker = (ImagePicker) mView.findViewById(R.id.e2wplay_options_line2_msg_picker);
		mImagePicker.setDefaultImage(-1);
		mImagePicker.setVisibilityDeleteImage(false);
		mImagePicker.setScaleX(2);
		mImagePicker.setScaleY(2);
		// 10000 is also the request code that onActivityResult accepts.
		mImagePicker.setTag(10000);
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The name is shown only when both values are set and the name differs from userid; for
		// example name "u7" with userid "u7" shows the placeholder string instead.
		if(Const.user.name != null && Const.user.userid != null && !Const.user.name.contentEquals(Const.user.userid)){
			mTextViewName.setText(Const.user.name);
		}
		else{
			mTextViewName.setText(R.string.e2wplay_top_mine_name_string);
		}
		// Null, empty and the literal text "NULL" all mean no avatar; the default icon set in
		// onCreateView then stays.
		if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0 && !Const.user.userhead.isEmpty()) {
			// The stored userhead is a relative path, appended to the server's public folder.
			mImageLoader.DisplayImage("http://203.0.113.15/wk/e2wbbsserver/public/" + Const.user.userhead, mImageViewHead);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result, or any other request code, is ignored.
		if(Activity.RESULT_OK == resultCode && 10000 == requestCode){
			mImagePicker.onActivityResult(requestCode, resultCode, data);
			// A picture that the picker could not read is cleared there, with a toast, and not sent.
			if (!mImagePicker.hasImage()) {
				return;
			}
			// An existing dialog that is still showing is reused, so a second result does not
			// stack dialogs.
			if(null == mDialog || !mDialog.isShowing()){
				mDialog = ProgressDialog.show(getActivity(), "上传中...", "请稍候！");
			}
			String url = "reg/set/set_userhead/";
			Map<String, String> params = new HashMap<String, String>();
			params.put("appid", Const.appid);
			params.put("appkey", Const.appkey);
			params.put("userid", Const.user.userid);
			// IdentityHashMap keyed by a fresh String so several "image" entries could coexist
			Map<String, File> files = new IdentityHashMap<String, File>();
			// The file to send is looked up in the app's image directory under the name the picker
			// reports.
			mImageFile = new File(SDCardUtils.getImageDir(getActivity()), mImagePicker.getName());
			files.put(new String("image"), mImageFile);
			// The reply is not handled in the callback; it is posted to mHandler, which was
			// created with the fragment, and the dialog and toasts are touched there.
			HttpUtils.getInstance().httpPostRequest(url, params, files,new HttpUtils.HttpCallback() {
				@Override
				public void responseListener(String data) {
					Message msg = new Message();
					msg.what = Const.REFRESH_COMPLETE;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			});
		}
	}

	@Override
	public void onClicked(int id, View view) {
		switch(id){
		case R.id.e2wplay_options_line2_frame:
			mImagePicker.onClick(view);
			break;
		case R.id.e2wplay_options_line3_frame:
			onDateGetListener.onOpenTopicInfo("FragmentMineOptionsSetname", null);
			break;
		case R.id.e2wplay_options_line4_frame:
			onDateGetListener.onOpenTopicInfo("FragmentMineOptionsSetphone", null);
			break;
		}
	}
	
	public void parseJson(String json){
		JsonParser parse = new JsonParser();
		try{
			// Malformed JSON, or JSON that is not an object, throws and shows a toast. The avatar
			// is then left unchanged.
			JsonObject jsonObj = (JsonObject)parse.parse(json);
			if(jsonObj == null){
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				// The server's msg is toasted for every reply. A code that is missing or not a
				// number throws here, and the catch toasts the error text after it.
				if(null != mImageFile && Integer.valueOf(jsonObj.get("code").getAsString()) == 0){
					// Once the server has kept it, the picked local file is shown, decoded at the
					// view's current size, instead of reloading from the server.
					Bitmap bitmap = ImageUtils.getInstance().decodeSampledBitmap(mImageFile, mImageViewHead.getWidth(), mImageViewHead.getHeight());
					mImageViewHead.setImageBitmap(bitmap);
				}
			}
		} catch(Exception e){
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// Dismissing before the switch closes the dialog for every message, including a failed
			// request.
			mDialog.dismiss();
			
			switch(msg.what){
			case Const.REFRESH_COMPLETE:
				// A reply of exactly "error" is treated as a failed request and is not parsed.
				if (((String) msg.obj).compareTo("error") == 0) {
					Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！",
							Toast.LENGTH_SHORT).show();
				} else {
					parseJson((String) msg.obj);
				}
				break;
			}
		}
		
	};
}
