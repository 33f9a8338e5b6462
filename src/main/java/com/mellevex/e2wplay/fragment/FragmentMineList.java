/*
 * Shows a pageable list for Const.user whose source is picked by the "id" argument: one frame id
 * selects the infolist endpoint, parsed into MineListInfo entries, and the other selects the
 * commentlist endpoint, parsed into MineListComment entries; any other id sends no request.
 * onActivityCreated sends the first request, the RefreshLayout's refresh callback runs onRefresh
 * and its load callback runs onLoad, each through HttpUtils with this fragment as callback.
 * Replies reach responseListener, are queued to mHandler and are parsed there into mList, the list
 * the adapter draws from. mIsLoading, set by the last request sent, tells the handler whether the
 * reply replaces mList or is appended to it.
 */
package com.mellevex.e2wplay.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.DataStruct;
import com.mellevex.e2wplay.MineListAdapter;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.util.HttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class FragmentMineList extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, HttpUtils.HttpCallback,
		AdapterView.OnItemClickListener {

	private final int MAX_COUNT = 5;

	public View mView;
	public ListView mListview;
	public RefreshLayout mSwipeRefreshLayout;

	/**
	 * mAdapter is built on this very mList object, so parsers add to it and notifyDataSetChanged
	 * redraws; assigning a new list would leave the adapter drawing the old one.
	 */
	protected MineListAdapter mAdapter;
	protected ArrayList<DataStruct.DataBase> mList;

	protected TextView mTextViewTitle;
	/**
	 * Holds the "id" argument, a frame id compared against two R.id values to pick the endpoint in
	 * every request method and the parser in the handler.
	 */
	protected int mId;

	/**
	 * True after onLoad sent a page request, false after the first request or a refresh; the
	 * handler clears mList only while it is false.
	 */
	protected boolean mIsLoading = false;

	public FragmentMineList() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_mine_list, container, false);
		mSwipeRefreshLayout = (RefreshLayout) mView.findViewById(R.id.e2wplay_fragment_mine_list_swipe);
		mListview = (ListView) mView.findViewById(R.id.e2wplay_fragment_mine_list_listview);
		// The RefreshLayout is given the list and, below, the footer view, which starts hidden.
		mSwipeRefreshLayout.setListView(mListview);

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setOnLoadListener(this);
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.e2wplay_listview_footer, null, false);
		mListview.addFooterView(footerView);
		mSwipeRefreshLayout.setListViewFooter(footerView);
		footerView.setVisibility(View.GONE);
		mListview.setOnItemClickListener(this);
		mList = new ArrayList<DataStruct.DataBase>();
		mAdapter = new MineListAdapter(getActivity(), mList);
		mListview.setAdapter(mAdapter);
		mTextViewTitle = (TextView) mView.findViewById(R.id.e2wplay_fragment_mine_list_title);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String url = "";
		Bundle bundle = getArguments();
		// getArguments() must hold the arguments: a missing "id" falls back to 0, which matches
		// neither frame id, so no URL is built and no request is sent; "titleid" is passed to
		// setText(int) as a string resource id.
		mId = bundle.getInt("id", 0);
		mTextViewTitle.setText(bundle.getInt("titleid"));
		switch (mId) {
		case R.id.e2wplay_mine_line2_frame:
			url = "login/Index/infolist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
			break;
		case R.id.e2wplay_mine_line4_frame:
			url = "login/Index/commentlist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
			break;
		}

		if (!url.isEmpty()) {
			HttpUtils.getInstance().httpRequest(url, this);
		}
		// The first reply is handled like a refresh, so it replaces the list.
		mIsLoading = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message inputMsg) {
			// A reply that arrives after the user has left this screen has nothing to show on.
			if (getActivity() == null) {
				return;
			}
			switch (inputMsg.what) {
			case Const.REFRESH_COMPLETE: {
				// Both spinners stop before the reply is checked, so an "error" reply still ends a
				// refresh or a load.
				mSwipeRefreshLayout.setRefreshing(false);
				mSwipeRefreshLayout.setLoading(false);
				String jsonString = (String) inputMsg.obj;

				// A reply equal to the literal "error" leaves mList untouched and only shows a
				// toast.
				if (!jsonString.contentEquals("error")) {
					// a refresh replaces the list, a load appends to it
					if (!mIsLoading) {
						mList.clear();
					}

					switch (mId) {

					case R.id.e2wplay_mine_line2_frame:
						parseJsonInfo(jsonString);
						break;
					case R.id.e2wplay_mine_line4_frame:
						parseJsonComment(jsonString);
						break;

					}

					mAdapter.notifyDataSetChanged();
				} else
					Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！", Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public void responseListener(String response) {
		// Null or empty replies post nothing, so the handler never runs for them; other replies
		// are queued so parsing and view updates run on mHandler's thread rather than inside this
		// callback.
		if (response != null && !response.isEmpty()) {
			Message msg = new Message();
			msg.what = Const.REFRESH_COMPLETE;
			msg.obj = response;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		String url = "";
		switch (mId) {
		case R.id.e2wplay_mine_line2_frame:
			url = "login/Index/infolist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
			break;
		case R.id.e2wplay_mine_line4_frame:
			url = "login/Index/commentlist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
			break;
		}

		if (!url.isEmpty()) {
			HttpUtils.getInstance().httpRequest(url, this);
		}
		// Set after the request is sent; when the reply arrives on the same thread it is read in
		// handleMessage, which runs only after this method returns, so the flag is already set by
		// then.
		mIsLoading = false;
	}

	@Override
	public void onLoad() {
		String url = "";
		switch (mId) {
		case R.id.e2wplay_mine_line2_frame:
			// The number segment is the count already held, used as the offset of the next page:
			// with 10 entries the URL ends in "/number/10", and the reply is appended.
			url = "login/Index/infolist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid
					+ "/number/" + mList.size();
			break;
		case R.id.e2wplay_mine_line4_frame:
			url = "login/Index/commentlist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid
					+ "/number/" + mList.size();
			break;
		}

		if (!url.isEmpty()) {
			HttpUtils.getInstance().httpRequest(url, this);
		}
		mIsLoading = true;
	}

	/**
	 * Expects an object whose "code" reads as an integer; 0 means "msg" is an array of entries to
	 * append, and any other code shows "msg" as a toast. Clearing mList is left to the handler.
	 */
	public void parseJsonInfo(String jsonString) {
		JsonParser parser = new JsonParser();
		JsonObject jsonObj = null;
		try {
			// A top-level value that is not an object throws ClassCastException here, and a
			// non-numeric "code" throws NumberFormatException in the next step; the catch below
			// handles both.
			jsonObj = (JsonObject) parser.parse(jsonString);
			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			} else {
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					JsonArray msgObjArr = (JsonArray) jsonObj.get("msg");
					if (msgObjArr != null) {
						int listSize = msgObjArr.size();
						for (int i = 0; i < listSize; i++) {
							DataStruct ds = new DataStruct();
							// MineListInfo is a non-static inner class of DataStruct, so each
							// entry is created through an enclosing DataStruct instance.
							DataStruct.MineListInfo minelist = ds.new MineListInfo();
							JsonObject msgObj = (JsonObject) msgObjArr.get(i);
							// Reply keys differ from field names: "com_content" fills
							// comment_content, "p_name" fills parent_name and "p_content" fills
							// parent_content.
							minelist.name = msgObj.get("name").getAsString();
							minelist.head = msgObj.get("head").getAsString();
							minelist.commentid = msgObj.get("commentid").getAsInt();
							minelist.comment_content = msgObj.get("com_content").getAsString();
							minelist.parent_name = msgObj.get("p_name").getAsString();
							minelist.time = msgObj.get("time").getAsString();
							minelist.state = msgObj.get("state").getAsInt();
							String content = msgObj.get("p_content").getAsString();
							// Only text of five or more characters is cut to its first five plus
							// "...", so "abcdefg" becomes "abcde...". Shorter text is shown whole.
							if (content.length() >= 5) {
								minelist.parent_content = content.substring(0, 5) + "...";
							} else {
								minelist.parent_content = content;
							}
							mList.add(minelist);
						}
					}
				} else {
					Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			// A parse failure, such as a missing key or a non-object element, ends the loop here.
			// Entries added before it stay in mList and are still shown, under a toast.
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Reads the same reply shape as parseJsonInfo but builds MineListComment entries, taking the
	 * comment text from "comm_content"; a nonzero code adds nothing and shows no toast.
	 */
	public void parseJsonComment(String jsonString) {
		JsonParser parser = new JsonParser();
		JsonObject jsonObj = null;
		try {
			jsonObj = (JsonObject) parser.parse(jsonString);
			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			} else {
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					JsonArray msgObjArr = (JsonArray) jsonObj.get("msg");
					if (msgObjArr != null) {
						int listSize = msgObjArr.size();
						for (int i = 0; i < listSize; i++) {

							DataStruct ds = new DataStruct();
							DataStruct.MineListComment comment = ds.new MineListComment();

							JsonObject msgObj = (JsonObject) msgObjArr.get(i);
							comment.commentid = msgObj.get("commentid").getAsInt();
							comment.comment_content = msgObj.get("comm_content").getAsString();
							comment.time = msgObj.get("time").getAsString();
							String tmpString = msgObj.get("p_content").getAsString();
							// The same five-character cut as in parseJsonInfo: "abcdefg" becomes
							// "abcde...".
							if (tmpString.length() >= 5)
								comment.parent_content = tmpString.substring(0, 5) + "...";
							else
								comment.parent_content = tmpString;
							comment.parent_userhead = msgObj.get("p_userhead").getAsString();
							comment.parent_name = msgObj.get("p_name").getAsString();

							mList.add(comment);
						}
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
