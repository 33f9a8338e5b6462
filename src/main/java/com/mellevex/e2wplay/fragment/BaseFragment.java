package com.mellevex.e2wplay.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen of E2WStartActivity. Its host hands it the clicks it doesn't handle itself, and opens
 * other screens for it through onDateGetListener.
 */
public class BaseFragment extends Fragment {

	public interface OnDateGetListener {
		void onOpenTopicInfo(String fragmentName, Bundle bundle);

		void setCurrentFragment(BaseFragment fragment);
	}

	protected OnDateGetListener onDateGetListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onDateGetListener = (OnDateGetListener) context;
	}

	/**
	 * A screen whose view is made, also when the back stack brings it back, is the one that gets
	 * the clicks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onDateGetListener.setCurrentFragment(this);
		return null;
	}

	public void onClicked(int id, View view) {
	}
}
