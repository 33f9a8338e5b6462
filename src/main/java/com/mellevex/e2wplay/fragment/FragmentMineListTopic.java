/*
 * Shows Const.user's topics from the publiclist endpoint in a list with a header and a footer. The
 * first page is requested in onActivityCreated, a fresh copy in onRefresh and the next page in
 * onLoad, and each records in mUpdateState which kind of request it sent. Replies go from
 * responseListener through mHandler, which uses that state to decide whether to clear mList and
 * which spinner to stop, then calls parseJson to turn the reply into Topic entries. Tapping a
 * topic passes its id to onDateGetListener to open its detail view.
 */
package com.mellevex.e2wplay.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.DataStruct;
import com.mellevex.e2wplay.MyAdapter;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.util.HttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class FragmentMineListTopic extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener, HttpUtils.HttpCallback, AdapterView.OnItemClickListener {

	/**
	 * The kinds of pending request kept in mUpdateState: UPDATE_OPEN for the first page, UPDATE_UP
	 * for a pull-to-refresh and UPDATE_DOWN for a load of the next page.
	 */
	public static final int UPDATE_OPEN = 0x200;
	public static final int UPDATE_UP = 0x201;
	public static final int UPDATE_DOWN = 0x202;

	public View mView;
	public ListView mListview;
	public View mListViewFooter;
	public TextView mTopNumber;
	public RefreshLayout mSwipeRefreshLayout;

	public TextView mTextViewTitle;
	public RelativeLayout mPublisherBtn;
	public ImageView mImageViewClose;
	public ImageView mImageViewHead;

	protected MyAdapter mAdapter;
	protected ArrayList<DataStruct.DataBase> mList;

	/**
	 * Read by the handler when a reply arrives, so if requests overlap it describes the last
	 * request sent rather than the one being answered.
	 */
	public int mUpdateState = UPDATE_OPEN;

	public FragmentMineListTopic() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.e2wplay_fragment_default, container, false);
		mSwipeRefreshLayout = (RefreshLayout) mView.findViewById(R.id.e2wplay_fragment_topic_default_swipe);
		mListview = (ListView) mView.findViewById(R.id.e2wplay_fragment_topic_default_listview);
		mSwipeRefreshLayout.setListView(mListview);
		mListview.setOnItemClickListener(this);
		mTopNumber = (TextView) mView.findViewById(R.id.e2wplay_top_user_msg_number);
		mTopNumber.setVisibility(View.GONE);
		mPublisherBtn = (RelativeLayout) mView.findViewById(R.id.e2wplay_bommon_pub_btn);
		mTextViewTitle = (TextView) mView.findViewById(R.id.e2wplay_top_name);
		mImageViewClose = (ImageView) mView.findViewById(R.id.e2wplay_top_close_btn);

		mImageViewHead = (ImageView) mView.findViewById(R.id.e2wplay_top_user_btn);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setOnLoadListener(this);
		mList = new ArrayList<DataStruct.DataBase>();
		mAdapter = new MyAdapter(getActivity(), mList);
		// The header and footer are added before setAdapter, which ListView requires on older
		// Android versions; the header moves every item down one position, as onItemClick allows
		// for.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.e2wplay_listview_header, null);
		mListview.addHeaderView(headerView);
		mListViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.e2wplay_listview_footer, null, false);
		mListview.addFooterView(mListViewFooter);
		mSwipeRefreshLayout.setListViewFooter(mListViewFooter);
		mListview.setAdapter(mAdapter);
		// With UPDATE_OPEN, the first reply hides the footer and clears the list.
		mUpdateState = UPDATE_OPEN;

		String url = "login/Index/user/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;

		Bundle bundle = getArguments();
		mTextViewTitle.setText(bundle.getInt("titleid"));
		// The close, head and publish controls are hidden on this screen.
		mImageViewClose.setVisibility(View.GONE);
		mImageViewHead.setVisibility(View.GONE);
		mPublisherBtn.setVisibility(View.GONE);

		url = "login/Index/publiclist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
		HttpUtils.getInstance().httpRequest(url, this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefresh() {
		String url = "login/Index/publiclist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid;
		HttpUtils.getInstance().httpRequest(url, this);
		// Set after sending; the reply is read later in the handler, which then clears the list
		// and stops the refresh spinner.
		mUpdateState = UPDATE_UP;
	}

	@Override
	public void onLoad() {
		// The offset is the count already held: with 8 topics the URL ends in "/number/8", and the
		// UPDATE_DOWN state makes the handler append the reply.
		String url = "login/Index/publiclist/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid
				+ "/number/" + mList.size();
		HttpUtils.getInstance().httpRequest(url, this);
		mUpdateState = UPDATE_DOWN;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message inputMsg) {
			// A reply that arrives after the user has left this screen has nothing to show on.
			if (getActivity() == null) {
				return;
			}
			switch (inputMsg.what) {
			case Const.REFRESH_COMPLETE: {

				// The list is cleared here, before the reply is checked, so an "error" reply on
				// open or refresh leaves an empty list; notifyDataSetChanged below runs in every
				// case.
				switch (mUpdateState) {
				case UPDATE_OPEN:
					mListViewFooter.setVisibility(View.GONE);
					// falls through: the first load also clears the list
				case UPDATE_UP:
					mList.clear();
					mSwipeRefreshLayout.setRefreshing(false);
					break;
				case UPDATE_DOWN:
					mSwipeRefreshLayout.setLoading(false);
					break;
				}

				String jsonString = (String) inputMsg.obj;

				if (!jsonString.contentEquals("error")) {
					parseJson(jsonString);
				} else
					Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！", Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public void responseListener(String response) {
		if (response != null && !response.isEmpty()) {
			Message msg = new Message();
			msg.what = Const.REFRESH_COMPLETE;
			msg.obj = response;
			mHandler.sendMessage(msg);
		}
	}

	public void parseMyTopicList(JsonArray msgObjArr) {
		if (msgObjArr != null) {
			// Each element must be an object with the keys read below; a missing key or a wrong
			// type throws, and parseJson's catch then keeps the topics added so far.
			int size = msgObjArr.size();
			for (int i = 0; i < size; i++) {
				DataStruct ds = new DataStruct();
				DataStruct.Topic topic = ds.new Topic();
				JsonObject topicObj = (JsonObject) msgObjArr.get(i);
				topic.id = topicObj.get("id").getAsInt();
				topic.title = topicObj.get("title").getAsString();
				topic.content = topicObj.get("content").getAsString();
				topic.time = topicObj.get("time").getAsString();
				// The author name comes from the logged-in user, not from the reply.
				topic.name = Const.user.name;
				topic.praiseCount = topicObj.get("praisenumber").getAsInt();
				topic.commentCount = topicObj.get("commentnumber").getAsInt();

				// A JSON-null or empty "photo" leaves img unset; otherwise it is split on a
				// literal "|", escaped because split takes a regex, so "a.jpg|b.jpg" gives two
				// image entries.
				if (!topicObj.get("photo").isJsonNull()) {
					String photo = topicObj.get("photo").getAsString();
					if (photo != null && !photo.isEmpty()) {
						topic.img = photo.split("\\|");
					}
				}
				mList.add(topic);
			}
		} else {
			// A missing "msg" array adds nothing and shows a toast instead.
			Toast.makeText(getActivity(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
		}
	}

	public void parseJson(String jsonString) {
		JsonParser parser = new JsonParser();
		JsonObject jsonObj = null;
		try {
			jsonObj = (JsonObject) parser.parse(jsonString);
			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			} else {
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					// An absent "msg" passes null, which parseMyTopicList reports with a toast; a
					// "msg" that is not an array throws ClassCastException, which the catch below
					// handles.
					JsonArray msgObjArr = jsonObj.get("msg") == null ? null : (JsonArray) jsonObj.get("msg");
					parseMyTopicList(msgObjArr);
				} else {
					Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		// the list has a header view, so list positions are shifted by one
		int index = position - 1;
		// With 3 topics, the header is at position 0, the topics at 1–3 and the footer at 4; the
		// header gives index -1 and the footer gives index 3, and both are rejected here.
		if (index < 0 || index >= mList.size()) {
			return;
		}
		DataStruct.DataBase db = mList.get(index);
		// Only entries whose GetName is "Topic" open a detail view; others are ignored.
		if (db.GetName().contentEquals("Topic")) {
			DataStruct.Topic topic = (DataStruct.Topic) db;
			Bundle bundle = new Bundle();
			bundle.putInt("topicId", topic.id);
			onDateGetListener.onOpenTopicInfo("FragmentTopicInfo", bundle);
		}

	}

	@Override
	public void onClicked(int resid, View arg1) {

		switch (resid) {
		// The head button asks the listener to open "FragmentMine" with no arguments.
		case R.id.e2wplay_top_user_btn:
			onDateGetListener.onOpenTopicInfo("FragmentMine", null);
			break;

		default:
			break;
		}

	}

}
