/*
 * Hosts the community's screens as fragments in one container and routes navigation and clicks
 * between them. Each screen is created once and kept in a name-keyed map. The default screen is
 * added first. Each later switch removes the current fragment, adds the named one and records that
 * swap on the back stack, so a back button just pops it. Clicks wired from layout XML arrive at
 * onClicked, which handles back and close itself and forwards every other id to mCurrentFragment.
 */
package com.mellevex.e2wplay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.fragment.BaseFragment;
import com.mellevex.e2wplay.fragment.FragmentDefault;
import com.mellevex.e2wplay.fragment.FragmentMine;
import com.mellevex.e2wplay.fragment.FragmentMineList;
import com.mellevex.e2wplay.fragment.FragmentMineListTopic;
import com.mellevex.e2wplay.fragment.FragmentMineOptions;
import com.mellevex.e2wplay.fragment.FragmentMineOptionsSetname;
import com.mellevex.e2wplay.fragment.FragmentMineOptionsSetphone;
import com.mellevex.e2wplay.fragment.FragmentPublishComment;
import com.mellevex.e2wplay.fragment.FragmentPublishTopic;
import com.mellevex.e2wplay.fragment.FragmentTopicInfo;

import java.util.HashMap;

public class E2WStartActivity extends FragmentActivity implements BaseFragment.OnDateGetListener {

	/**
	 * Receives forwarded clicks and activity results. It changes only in onOpenTopicInfo and
	 * setCurrentFragment; popBackStack alone does not update it.
	 */
	protected BaseFragment mCurrentFragment;
	/**
	 * One instance per screen, keyed by the exact name string onOpenTopicInfo receives, so
	 * reopening a screen reuses the same object and its fields.
	 */
	protected HashMap<String, BaseFragment> mFragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.e2wplay_activity_start);
		// Must run before initView, which reads the default screen from the map.
		registerFragment();
		initView();
	}

	/**
	 * A name not registered here gives null from the map in onOpenTopicInfo.
	 */
	protected void registerFragment() {
		mFragments = new HashMap<String, BaseFragment>();
		mFragments.put("FragmentDefault", new FragmentDefault());
		mFragments.put("FragmentTopicInfo", new FragmentTopicInfo());
		mFragments.put("FragmentPublishTopic", new FragmentPublishTopic());
		mFragments.put("FragmentMine", new FragmentMine());
		mFragments.put("FragmentMineOptions", new FragmentMineOptions());
		mFragments.put("FragmentMineOptionsSetname", new FragmentMineOptionsSetname());
		mFragments.put("FragmentMineOptionsSetphone", new FragmentMineOptionsSetphone());
		mFragments.put("FragmentPublishComment", new FragmentPublishComment());
		mFragments.put("FragmentMineList", new FragmentMineList());
		mFragments.put("FragmentMineListTopic", new FragmentMineListTopic());

	}

	protected void initView() {

		mCurrentFragment = mFragments.get("FragmentDefault");
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		// The first screen is added without addToBackStack, so no back press pops below it.
		trx.add(R.id.ew2play_start_fragment_container, mCurrentFragment);
		trx.show(mCurrentFragment).commit();
	}

	/**
	 * Each tapped view is disabled for two seconds to absorb repeated taps. Back buttons pop the
	 * last screen swap, the close button ends the activity, and any other id goes to the current
	 * fragment.
	 */
	public void onClicked(final View view) {
		view.setEnabled(false);
		int id = view.getId();

		switch (id) {
		case R.id.e2wplay_default_top_back_btn:
		case R.id.e2wplay_mine_top_back_btn:
		case R.id.e2wplay_fragment_mine_list_back_btn:
		case R.id.e2wplay_options_top_back_btn:
		case R.id.e2wplay_options_setname_top_back_btn:
		case R.id.e2wplay_setphone_top_back_btn:
		case R.id.e2wplay_top_issue_comment_back:
		case R.id.e2wplay_top_issue_topic_back:
		case R.id.e2wplay_topic_info_back_btn:

			// Reverses the last remove-and-add made by onOpenTopicInfo, bringing the previous
			// screen back.
			getSupportFragmentManager().popBackStack();
			break;
		case R.id.e2wplay_top_close_btn:
			Log.e("000", "关闭");
			finish();
			break;
		default:
			if (mCurrentFragment != null) {
				mCurrentFragment.onClicked(id, view);
			}
			break;
		}

		// The re-enable is posted on the main looper whichever branch ran, including after
		// finish().
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				view.setEnabled(true);

			}
		}, 2000);
	}

	@Override
	public void setCurrentFragment(BaseFragment fragment) {
		mCurrentFragment = fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go only to the current fragment, not to others in the map.
		mCurrentFragment.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Swaps the container to the fragment registered under fragmentName, for example
	 * "FragmentTopicInfo" with a topicId bundle from the topic list. Removal and addition share
	 * one back-stack transaction, so a single pop undoes both.
	 */
	@Override
	public void onOpenTopicInfo(String fragmentName, Bundle bundle) {

		try {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.remove(mCurrentFragment);

			mCurrentFragment = mFragments.get(fragmentName);
			// A null bundle leaves the reused instance's earlier arguments in place.
			if (bundle != null)
				mCurrentFragment.setArguments(bundle);

			trx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trx.add(R.id.ew2play_start_fragment_container, mCurrentFragment);
			trx.addToBackStack(null).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
