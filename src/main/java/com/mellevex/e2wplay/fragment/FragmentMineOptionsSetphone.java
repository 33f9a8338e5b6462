package com.mellevex.e2wplay.fragment;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.R;

/**
 * Edits the phone number, as its sibling edits the name. Only a reply with code 0 stores it in
 * Const.user and goes back.
 */
public class FragmentMineOptionsSetphone extends FragmentMineOptionsSetname {

	public FragmentMineOptionsSetphone() {
		mLayoutId = R.layout.e2wplay_fragment_mine_options_setphone;
		mEditTextId = R.id.e2wplay_setphone_phone_edittext;
		mOkId = R.id.e2wplay_setphone_ok;
		mRequest = "reg/set/set_phone/";
		mField = "/phone/";
	}

	@Override
	protected void keep(String value) {
		Const.user.phone = value;
	}
}
