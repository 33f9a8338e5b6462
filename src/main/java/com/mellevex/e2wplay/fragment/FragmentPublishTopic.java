/*
 * Builds a form for publishing a topic with a title, body text and up to nine images, and posts it
 * to the server as a multipart request. Image pickers are revealed one at a time. Each picker's
 * tag encodes its slot, so activity results and close events can be routed back to the right
 * picker by position. A successful send hands the server reply from the HTTP callback to mHandler,
 * which dismisses the progress dialog, shows the server message, then clears the form and pops the
 * fragment off the back stack.
 */
package com.mellevex.e2wplay.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.util.SDCardUtils;
import com.mellevex.e2wplay.widget.ImagePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Acts as the HTTP callback for its own post and as the close callback for every picker it owns.
 */
public class FragmentPublishTopic extends BaseFragment implements
		HttpUtils.HttpCallback, ImagePicker.CloseCallback {
	protected View mView;

	protected EditText mEditTextTitle;
	protected EditText mEditTextContent;

	/**
	 * Slot i holds the picker tagged 10 + i, so tag % 10 indexes this list; the add order in
	 * onCreateView must follow the tag order.
	 */
	protected ArrayList<ImagePicker> mImagePickerArray = new ArrayList<ImagePicker>();

	/**
	 * Tags run from 10 to 18, so tag % 10 gives list index 0 to 8; IMAGE_TAG_9 is the last slot
	 * and has no next picker.
	 */
	private static final int IMAGE_TAG_1 = 10;
	private static final int IMAGE_TAG_2 = 11;
	private static final int IMAGE_TAG_3 = 12;
	private static final int IMAGE_TAG_4 = 13;
	private static final int IMAGE_TAG_5 = 14;
	private static final int IMAGE_TAG_6 = 15;
	private static final int IMAGE_TAG_7 = 16;
	private static final int IMAGE_TAG_8 = 17;
	private static final int IMAGE_TAG_9 = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_publish_topic,
				container, false);
		mEditTextTitle = (EditText) mView
				.findViewById(R.id.e2wplay_issue_topic_title_edittext);
		// Returning false leaves the editor action to the default handling.
		mEditTextTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return false;
			}
		});
		mEditTextContent = (EditText) mView
				.findViewById(R.id.e2wplay_issue_topic_content_edittext);

		// The list is a field that outlives the view, so a recreated view would otherwise append a
		// second set of pickers after stale ones.
		mImagePickerArray.clear();
		ImagePicker image1 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker);
		image1.setTag(IMAGE_TAG_1);
		image1.setCallback(this);
		mImagePickerArray.add(image1);

		ImagePicker image2 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker2);
		image2.setTag(IMAGE_TAG_2);
		// Only the first picker starts visible; later ones appear as earlier ones receive images.
		image2.setVisibility(View.GONE);
		image2.setCallback(this);
		mImagePickerArray.add(image2);

		ImagePicker image3 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker3);
		image3.setTag(IMAGE_TAG_3);
		image3.setVisibility(View.GONE);
		image3.setCallback(this);
		mImagePickerArray.add(image3);

		ImagePicker image4 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker4);
		image4.setTag(IMAGE_TAG_4);
		image4.setVisibility(View.GONE);
		image4.setCallback(this);
		mImagePickerArray.add(image4);

		ImagePicker image5 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker5);
		image5.setTag(IMAGE_TAG_5);
		image5.setVisibility(View.GONE);
		image5.setCallback(this);
		mImagePickerArray.add(image5);

		ImagePicker image6 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker6);
		image6.setTag(IMAGE_TAG_6);
		image6.setVisibility(View.GONE);
		image6.setCallback(this);
		mImagePickerArray.add(image6);

		ImagePicker image7 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker7);
		image7.setTag(IMAGE_TAG_7);
		image7.setVisibility(View.GONE);
		image7.setCallback(this);
		mImagePickerArray.add(image7);

		ImagePicker image8 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker8);
		image8.setTag(IMAGE_TAG_8);
		image8.setVisibility(View.GONE);
		image8.setCallback(this);
		mImagePickerArray.add(image8);

		ImagePicker image9 = (ImagePicker) mView
				.findViewById(R.id.e2wplay_issue_topic_imagepicker9);
		image9.setTag(IMAGE_TAG_9);
		image9.setVisibility(View.GONE);
		image9.setCallback(this);
		mImagePickerArray.add(image9);

		return mView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult 参数决定tag，tag决定ImageArray

		ImagePicker image = mImagePickerArray.get(requestCode % 10);

		image.onActivityResult(requestCode, resultCode, data);

		// The bound keeps index + 1 within the nine slots: request code 17 reveals slot 8, while
		// 18 reveals nothing.
		if (requestCode < IMAGE_TAG_9 && image.hasImage()) {
			// show next one
			mImagePickerArray.get((requestCode % 10) + 1).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClicked(int id, View view) {
		switch (id) {
		case R.id.e2wplay_top_issue_topic_ok: {
			Log.e("000", "发表");

			// Dismiss soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getActivity().getWindow().getDecorView().getWindowToken(),
					0);

			// Parameters checking
			String strTitle = mEditTextTitle.getText().toString();
			// An empty title or body shows a toast and leaves the switch without showing the
			// dialog or sending anything.
			if (strTitle == null || strTitle.isEmpty()) {
				Toast.makeText(getActivity(), "标题不能为空！", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			String strContent = mEditTextContent.getText().toString();
			if (strContent == null || strContent.isEmpty()) {
				Toast.makeText(getActivity(), "内容不能为空！", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// Reuses a dialog that is already showing, so repeated taps don't stack dialogs;
			// handleMessage dismisses it.
			if (mDialog == null || !mDialog.isShowing()) {
				mDialog = ProgressDialog.show(getActivity(), "加载中...",
						"请稍候！");
			}

			// post the topic data
			String url = "topic/Topic/add_topic/";
			Map<String, String> params = new HashMap<String, String>();

			// Credentials and the current user id go in as plain form fields; only title and
			// content are URL-encoded below.
			params.put("appid", Const.appid);
			params.put("appkey", Const.appkey);
			params.put("userid", Const.user.userid);

			// 可以使用URLEncoder.encode方法
			strTitle = HttpUtils.getInstance().getURLEncoderString(strTitle);
			strContent = HttpUtils.getInstance().getURLEncoderString(strContent);

			params.put("title", strTitle);
			params.put("content", strContent);

			// 获取file...
			// 获取sdcard的imagePath...
			// IdentityHashMap with distinct key instances allows repeated "image[]" keys
			Map<String, File> files = new IdentityHashMap<String, File>();

			for (int i = 0; i < mImagePickerArray.size(); ++i) {
				if (mImagePickerArray.get(i).hasImage()) {
					// Each picker's image is read from the shared image directory under the name
					// the picker reports.
					File file = new File(
							SDCardUtils.getImageDir(getActivity()),
							mImagePickerArray.get(i).getName());
					// "image" + "[]" is a compile-time constant and would be one interned
					// instance, so new String makes each key a distinct object; three pickers with
					// images give three entries.
					files.put(new String("image" + "[]"), file);
				}
			}

			// Passing this routes the server reply to responseListener.
			HttpUtils.getInstance().httpPostRequest(url, params, files, this);

		}
			break;
		default:
			break;
		}
	}

	public void parseJson(String json) {
		JsonParser parse = new JsonParser();

		try {
			// Non-JSON input, a non-object root, or a missing "msg" throws. The catch shows a
			// toast, and the page stays as it is.
			JsonObject jsonObj = (JsonObject) parse.parse(json);

			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The root must have a "msg" field; its text is shown as is, whatever the outcome
				// it reports.
				Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(),
						Toast.LENGTH_SHORT).show();
				// After 500 ms the form is emptied and the fragment is popped, so the toast shows
				// before the page closes.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// 清空内容以及界面
						// 初始化页面
						mEditTextTitle.setText("");
						mEditTextContent.setText("");

						getActivity().getSupportFragmentManager()
								.popBackStack();
					}
				}, 500);
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Set only in onClicked; handleMessage dismisses it when the reply arrives.
	 */
	private ProgressDialog mDialog;

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// response data received
			case Const.REFRESH_COMPLETE: {
				// Dismissed before the result is checked, so both error and success paths close
				// the dialog.
				mDialog.dismiss();

				// get the result...
				if (((String) msg.obj).contentEquals("error")) {
					Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// parse the data...
				parseJson((String) msg.obj);
			}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void responseListener(String data) {
		// A null or empty response is posted as "error", so the dialog is dismissed either way.
		if (data == null || data.isEmpty()) {
			data = "error";
		}
		Log.e("000", "data[" + data + "]");
		// The response is handed to mHandler, so the dialog, toasts and parsing run on the looper
		// of the thread that created the fragment. The what set here must match the case in
		// handleMessage.
		Message msg = new Message();
		msg.what = Const.REFRESH_COMPLETE;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	@Override
	public void CloseImageListener(ImagePicker image) {
		// hide the next image picker
		int id = (Integer) image.getTag();
		// Closing a picker hides the one after it, e.g. tag 13 hides slot 4; the last picker has
		// no successor.
		if (id < IMAGE_TAG_9) {
			mImagePickerArray.get((id % 10) + 1).setVisibility(View.GONE);
		}
	}
}
