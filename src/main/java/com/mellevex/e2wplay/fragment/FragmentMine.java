/*
 * Shows the signed-in user's profile summary (name, avatar and three counters) and routes taps on
 * its rows to the options and list screens. The view starts with the default avatar, or the one
 * cached in Const.user. Once the activity exists it requests the head endpoint, and the reply
 * passes through responseListener and mHandler to parseJson. parseJson stores name and avatar back
 * into Const.user and reveals each nonzero counter. Row taps hand the listener a screen name plus
 * a bundle with the tapped id and a title resource.
 */
package com.mellevex.e2wplay.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FragmentMine extends BaseFragment implements HttpUtils.HttpCallback {

	public View mView;

	protected ImageLoader mImageLoader;// 自定义的图片加载器
	protected CircleImageView mImageViewHead;

	protected TextView mUserMsgName;
	protected TextView mUserMsgNumberLine2;
	protected TextView mUserMsgNumberLine3;
	protected TextView mUserMsgNumberLine4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_mine, container, false);
		mUserMsgName = (TextView) mView.findViewById(R.id.e2wplay_mine_line1_name_text);
		mUserMsgNumberLine2 = (TextView) mView.findViewById(R.id.e2wplay_mine_line2_user_msg_number);
		mUserMsgNumberLine3 = (TextView) mView.findViewById(R.id.e2wplay_mine_line3_user_msg_number);
		mUserMsgNumberLine4 = (TextView) mView.findViewById(R.id.e2wplay_mine_line4_user_msg_number);
		// Counters start hidden; parseJson shows each one only when its value is nonzero.
		mUserMsgNumberLine2.setVisibility(View.GONE);
		mUserMsgNumberLine3.setVisibility(View.GONE);
		mUserMsgNumberLine4.setVisibility(View.GONE);
		mImageViewHead = (CircleImageView) mView.findViewById(R.id.e2wplay_mine_line1_image);
		mImageLoader = new ImageLoader(getActivity());
		mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);
		mImageViewHead.setImageResource(R.drawable.e2wplay_user_icon_normal);
		// A null, empty or "NULL" avatar path keeps the default image set just above.
		if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0 && !Const.user.userhead.isEmpty()) {
			mImageLoader.DisplayImage("http://203.0.113.15/bbsserver/public/" + Const.user.userhead, mImageViewHead);
		}
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs each time the fragment's view is recreated on being added, so the counts are
		// requested anew on every visit.
		String request = "login/Index/head" + "/appid/" + Const.appid + "/appkey/" + Const.appkey
				+ "/userid/" + Const.user.userid;
		HttpUtils.getInstance().httpRequest(request, this);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * The bundle always carries the tapped row id under "id". The notice and comment rows both
	 * open FragmentMineList and differ only in titleid, the message row opens
	 * FragmentMineListTopic, and the name row opens FragmentMineOptions without the bundle.
	 */
	@Override
	public void onClicked(int resId, View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", resId);
		switch (resId) {
		case R.id.e2wplay_mine_line1_frame:
			this.onDateGetListener.onOpenTopicInfo("FragmentMineOptions", null);
			break;
		case R.id.e2wplay_mine_line2_frame:
			bundle.putInt("titleid", R.string.e2wplay_top_mine_notice_string);
			this.onDateGetListener.onOpenTopicInfo("FragmentMineList", bundle);
			break;
		case R.id.e2wplay_mine_line3_frame:
			bundle.putInt("titleid", R.string.e2wplay_top_mine_message_string);
			this.onDateGetListener.onOpenTopicInfo("FragmentMineListTopic", bundle);
			break;
		case R.id.e2wplay_mine_line4_frame:
			bundle.putInt("titleid", R.string.e2wplay_top_mine_comment_string);
			this.onDateGetListener.onOpenTopicInfo("FragmentMineList", bundle);
			break;
		default:
			break;
		}
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply that arrives after the user has left this screen has nothing to show on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// response received
			case Const.REFRESH_COMPLETE:

				String result = (String) msg.obj;

				// The literal "error" marks a failed request; only a toast is shown and the
				// counters stay as they were.
				if (result.compareTo("error") == 0) {
					Toast.makeText(getActivity(), "数据错误，请稍后重试！", Toast.LENGTH_SHORT).show();
				} else {
					parseJson(result);
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void responseListener(String data) {
		// Null or empty replies are dropped without posting a message.
		if (data != null && !data.isEmpty()) {
			Message msg = new Message();
			msg.what = Const.REFRESH_COMPLETE;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * On code 0, msg must hold mytopic, myinfolist, mycommentlist, name and userhead. A missing
	 * one throws inside the try and ends in the generic toast, possibly after Const.user.name was
	 * already changed.
	 */
	public void parseJson(String json) {
		JsonParser parse = new JsonParser();
		try {
			JsonObject jsonObj = (JsonObject) parse.parse(json);
			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！", Toast.LENGTH_SHORT).show();
			} else {
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					// 成功
					JsonObject msgObj = (JsonObject) jsonObj.get("msg");
					int mytopic = msgObj.get("mytopic").getAsInt();
					int myinfolist = msgObj.get("myinfolist").getAsInt();
					int mycommentlist = msgObj.get("mycommentlist").getAsInt();
					Const.user.name = msgObj.get("name").getAsString();
					Const.user.userhead = msgObj.get("userhead").getAsString();
					// A name equal to the user id is shown as the default name string instead.
					if (!Const.user.name.contentEquals(Const.user.userid)) {
						this.mUserMsgName.setText(Const.user.name);
					} else {
						this.mUserMsgName.setText(R.string.e2wplay_top_mine_name_string);
					}
					if (myinfolist != 0) {
						mUserMsgNumberLine2.setVisibility(View.VISIBLE);
						mUserMsgNumberLine2.setText(myinfolist + "");
					}
					if (mytopic != 0) {
						mUserMsgNumberLine3.setVisibility(View.VISIBLE);
						mUserMsgNumberLine3.setText(mytopic + "");
					}
					if (mycommentlist != 0) {
						mUserMsgNumberLine4.setVisibility(View.VISIBLE);
						mUserMsgNumberLine4.setText(mycommentlist + "");
					}
					if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0
							&& !Const.user.userhead.isEmpty()) {
						Log.e("0", "[" + Const.user.userhead + "]");
						mImageLoader.DisplayImage("http://203.0.113.15/bbsserver/public/" + Const.user.userhead,
								mImageViewHead);
					}

				} else {
					Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
