/*
 * Sends the typed value to the server as path segments, then parses the reply on mHandler. After
 * the reply arrives, mHandler hides the keyboard and passes the JSON to parseJson. On success,
 * keep() stores the value, and a POP_BACK_STACK message closes the screen 700 ms later. The
 * protected layout, view ids, request, field and keep() let another screen reuse this flow by
 * changing only those values.
 */
package com.mellevex.e2wplay.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.util.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Edits the display name. Only a reply with code 0 stores it in Const.user and goes back. The
 * phone's screen edits its field the same way, with its own layout, request and field.
 */
public class FragmentMineOptionsSetname extends BaseFragment implements HttpUtils.HttpCallback {
	
	/**
	 * This value shares the handler switch with Const.REFRESH_COMPLETE, so the two must stay
	 * different.
	 */
	public final int POP_BACK_STACK = 1;
	public View mView;
	protected EditText mEditTextSetname;
	/**
	 * Captured at the click, so the value stored on success is the one that was sent, even if the
	 * field is edited while waiting.
	 */
	public String mName;
	protected int mLayoutId = R.layout.e2wplay_fragment_mine_options_setname;
	protected int mEditTextId = R.id.e2wplay_options_setname_edittext;
	protected int mOkId = R.id.e2wplay_options_setname_ok;
	protected String mRequest = "reg/set/set_name/";
	/**
	 * Path segment written between the userid and the encoded value, with slashes on both sides.
	 */
	protected String mField = "/name/";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(mLayoutId, container, false);
		mEditTextSetname = (EditText) mView.findViewById(mEditTextId);
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClicked(int id, View view) {
		if (id == mOkId) {
			mName = mEditTextSetname.getText().toString();
			// With appid A, appkey K and userid U, this builds
			// "reg/set/set_name/appid/A/appkey/K/userid/U/name/" followed by the encoded name.
			String param = mRequest + "appid/" + Const.appid + "/appkey/"
					+ Const.appkey + "/userid/" + Const.user.userid
					+ mField + HttpUtils.getInstance().getURLEncoderString(mName);
			// An empty field is not checked here; it is sent as it is, and the server's reply
			// decides.
			HttpUtils.getInstance().httpRequest(param, this);
		}
	}

	@Override
	public void responseListener(String data) {
		Message msg = new Message();
		msg.what = Const.REFRESH_COMPLETE;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the user has left this screen has nothing to show on.
			if (getActivity() == null) {
				return;
			}
			switch(msg.what){
			case POP_BACK_STACK:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case Const.REFRESH_COMPLETE:
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				// The keyboard is hidden before parsing, because a successful reply leads to this
				// screen being popped.
				imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),0);
				parseJson((String)msg.obj);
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
				// The code is read before anything is toasted, so a missing or non-numeric code
				// ends in the catch and only the error toast shows.
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) { 
					keep(mName);
					// The pop is not done here: it waits 700 ms and goes through mHandler's
					// POP_BACK_STACK case, so the activity check there also covers the delayed
					// pop.
					mHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							mHandler.sendEmptyMessage(POP_BACK_STACK);
						}
						
					}, 700);
				}
				Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e){
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Called only on code 0. The options screen reads Const.user.name in its onStart, so the new
	 * name shows when that screen is shown again.
	 */
	protected void keep(String value) {
		Const.user.name = value;
	}
}
