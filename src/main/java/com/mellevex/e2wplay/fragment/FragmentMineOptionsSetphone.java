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
 * Edits the phone number. Only a reply with code 0 stores it in Const.user and goes back.
 */
public class FragmentMineOptionsSetphone extends BaseFragment implements HttpUtils.HttpCallback {

	public final int POP_BACK_STACK = 1;
	public View mView;
	protected EditText mEditTextPhone;
	public String mPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_mine_options_setphone, container, false);
		mEditTextPhone = (EditText) mView.findViewById(R.id.e2wplay_setphone_phone_edittext);
		return mView;
	}

	@Override
	public void onClicked(int id, View view) {
		switch(id){
		case R.id.e2wplay_setphone_ok:
			mPhone = mEditTextPhone.getText().toString();
			String param = "reg/set/set_phone/appid/" + Const.appid + "/appkey/"
					+ Const.appkey + "/userid/" + Const.user.userid
					+ "/phone/" + HttpUtils.getInstance().getURLEncoderString(mPhone);
			HttpUtils.getInstance().httpRequest(param, this);
			break;
		}
	}

	@Override
	public void responseListener(String data) {
		Message msg = new Message();
		msg.what = 0x00000101;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case POP_BACK_STACK:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case 0x00000101:
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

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
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					Const.user.phone = mPhone;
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
}
