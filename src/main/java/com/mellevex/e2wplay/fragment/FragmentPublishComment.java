/*
 * Posts a comment, or a reply to one, on a topic. onStart reads the topic and parent comment ids
 * from the arguments. The OK button calls publishComment, which hides the keyboard and refuses
 * empty text. Otherwise it shows a progress dialog and sends the request as path segments.
 * responseListener normalises the reply, and mHandler closes the dialog and either toasts a
 * failure or hands the JSON to parseJson.
 */
package com.mellevex.e2wplay.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FragmentPublishComment extends BaseFragment implements HttpUtils.HttpCallback {
	protected View mView;
	protected EditText mEditText;
	protected int mTopicId;
	/**
	 * Sent as the parent segment; it is 0 when no "commentId" argument was given.
	 */
	protected int mParentCommentId;
	private ProgressDialog mDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_publish_comment, container, false);
		mEditText = (EditText) mView.findViewById(R.id.e2wplay_issue_comment_edittext);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves the editor action to the default handling; the listener
				// does nothing else.
				return false;
			}
		});
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			Bundle bundle = getArguments();
			mTopicId = bundle.getInt("topicId", 0);
			mParentCommentId = bundle.getInt("commentId", 0);
		} catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClicked(int id, View view) {
		switch(id){
		case R.id.e2wplay_issue_comment_ok:
			publishComment();
			break;
		}
	}

	public void publishComment(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// The keyboard is hidden before the emptiness check, so it closes whether or not a request
		// goes out.
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),0);
		
		String strConnect = mEditText.getText().toString();
		// Only an empty string is refused; text made only of spaces passes and is sent.
		if(null != strConnect && !strConnect.isEmpty()){
			
			if(null == mDialog || !mDialog.isShowing()){
				mDialog = ProgressDialog.show(getActivity(), "加载中...", "请稍候！");
			}
			
			// For topic 12 and parent 0, this builds
			// "commet/Comments/add_comment/appid/A/appkey/K/id/12/userid/U/content/" followed by
			// the encoded text and "/parent/0".
			String param = "commet/Comments/add_comment/appid/" + Const.appid
					+ "/appkey/" + Const.appkey +
					"/id/" + mTopicId +
					"/userid/" + Const.user.userid +
					"/content/" + HttpUtils
							.getInstance().getURLEncoderString(strConnect) +
					"/parent/" + mParentCommentId;
			HttpUtils.getInstance().httpRequest(param, this);
		}
		else{
			Toast.makeText(getActivity(), "回复内容不能为空！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void responseListener(String data) {	
		// Null or empty responses reach mHandler as "error", so the dialog is dismissed for them too.
		Message msg = new Message();
		msg.what = Const.REFRESH_COMPLETE;
		msg.obj = (data != null && !data.isEmpty()) ? data : "error";
		mHandler.sendMessage(msg);
	}

	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Const.REFRESH_COMPLETE:
				// Every REFRESH_COMPLETE follows a request made by publishComment, which shows the
				// dialog before sending.
				mDialog.dismiss();
				if(((String)msg.obj).contentEquals("error")){
					Toast.makeText(getActivity(), "数据错误，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
				else{
					parseJson((String)msg.obj);
				}
				break;
			}
		}
		
	};
	
	public void parseJson(String json){
		JsonParser parse = new JsonParser();
		try{
			JsonObject jsonObj = (JsonObject)parse.parse(json);
			if(jsonObj == null){
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			}
			else{
				// The server's msg is toasted for every reply before the code is checked. A
				// missing or non-numeric code then throws, and the error toast follows it.
				Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				// Only code 0, a kept comment, closes the screen after 500 ms, the text cleared
				// first. Any other code leaves the reply on the screen to send again.
				if (Integer.valueOf(jsonObj.get("code").getAsString()) == 0) {
					mHandler.postDelayed(new Runnable(){

						@Override
						public void run() {	
							// The field is cleared just before popping, so the sent text is not
							// left in the editor.
							mEditText.setText("");
							getActivity().getSupportFragmentManager().popBackStack();
						}
						
					}, 500);
				}
			}
		} catch(Exception e){
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
