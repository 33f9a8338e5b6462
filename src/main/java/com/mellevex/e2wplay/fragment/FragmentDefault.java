/*
 * Shows the community topic list and the signed-in user's badge and avatar, all filled from one
 * server endpoint. The first load, pull-to-refresh (number 0, refresh 1) and load-more (current
 * list size as offset) each send a request and set mUpdateState, so the reply knows whether to
 * clear or append. Replies reach responseListener and go to mHandler as REFRESH_COMPLETE messages.
 * There the indicators are reset and parseJson fills mList through parseTopicList and sortTopSort.
 * Tapping a topic or a top button asks the hosting listener to open another screen by name.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.DataStruct;
import com.mellevex.e2wplay.MyAdapter;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class FragmentDefault extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener, HttpUtils.HttpCallback, AdapterView.OnItemClickListener {

	public View mView;
	public RefreshLayout mSwipeRefreshLayout;
	public ListView mListview;
	public View mListViewFooter;

	public TextView mTextViewTitle;
	public ImageView mImageViewClose;
	public ImageView mImageViewBack;
	public CircleImageView mImageViewHead;

	public TextView mTopNumber;

	/**
	 * Tells which request is outstanding (UPDATE_OPEN first load, UPDATE_UP refresh, UPDATE_DOWN
	 * load-more); mHandler reads it when the reply arrives.
	 */
	public int mUpdateState = UPDATE_OPEN;

	protected MyAdapter mAdapter;

	public static final int UPDATE_OPEN = 512, UPDATE_UP = 513, UPDATE_DOWN = 514;
	public static final int UPDATELIST = 1;
	protected ArrayList<DataStruct.DataBase> mList;
	private ImageLoader mImageLoader;// 自定义的图片加载器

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

		mTextViewTitle = (TextView) mView.findViewById(R.id.e2wplay_top_name);

		mImageViewClose = (ImageView) mView.findViewById(R.id.e2wplay_top_close_btn);
		mImageViewHead = (CircleImageView) mView.findViewById(R.id.e2wplay_top_user_btn);
		mImageViewBack = (ImageView) mView.findViewById(R.id.e2wplay_default_top_back_btn);

		mImageLoader = new ImageLoader(getActivity());
		mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);

		// An avatar path that is null, empty or the text "NULL" leaves the default image in place.
		if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0 && !Const.user.userhead.isEmpty()) {
			mImageLoader.DisplayImage("http://203.0.113.15/bbsserver/public/" + Const.user.userhead, mImageViewHead);
		}

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setOnLoadListener(this);

		mList = new ArrayList<DataStruct.DataBase>();

		mAdapter = new MyAdapter(getActivity(), mList);

		View header = LayoutInflater.from(getActivity()).inflate(R.layout.e2wplay_listview_header, null);
		// The header takes adapter position 0, so onItemClick subtracts one to index mList.
		mListview.addHeaderView(header);
		mListViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.e2wplay_listview_footer, null, false);
		mListview.addFooterView(mListViewFooter);
		mSwipeRefreshLayout.setListViewFooter(mListViewFooter);
		// The adapter can ask for a full refresh; it reuses onRefresh, so the reply clears the
		// list.
		mAdapter.setMyAdapterUpdateCallback(new MyAdapter.MyAdapterUpdateCallback() {

			@Override
			public void UpdateCallback() {
				onRefresh();
			}
		});

		mListview.setAdapter(mAdapter);
		mUpdateState = UPDATE_OPEN;
		// First load: no number or refresh segment, unlike onRefresh and onLoad.
		String request = "login/Index/user" + "/appid/" + Const.appid + "/appkey" + "/"
				+ Const.appkey + "/userid/" + Const.user.userid;

		mImageViewBack.setVisibility(View.GONE);

		mTextViewTitle.setText(R.string.e2wplay_top_name_string);

		HttpUtils.getInstance().httpRequest(request, this);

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

	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply that arrives after the community has closed has no screen to show it on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {

			case UPDATELIST:
				mList.clear();
				mAdapter.notifyDataSetChanged();
				break;

			// response received
			case Const.REFRESH_COMPLETE:

				// Resets the indicator for the outstanding request before parsing. UPDATE_OPEN
				// falls through into UPDATE_UP, so a first load both hides the footer and clears
				// the list as a refresh does. Load-more keeps existing items and only stops the
				// loading indicator.
				switch (mUpdateState) {
				case UPDATE_OPEN:

					mListViewFooter.setVisibility(View.GONE);
				case UPDATE_UP:

					mList.clear();
					mSwipeRefreshLayout.setRefreshing(false);
					break;
				case UPDATE_DOWN:
					mSwipeRefreshLayout.setLoading(false);
					break;
				default:
					break;
				}

				// responseListener posts only non-null, non-empty strings here.
				String result = (String) msg.obj;

				// The literal "error" marks a failed request. The indicators have already been
				// reset above either way, and the adapter is told of the list's change either way.
				if (result.contentEquals("error")) {
					Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！", Toast.LENGTH_SHORT).show();
				} else {
					parseJson(result);
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Offset 0 with refresh 1 asks for the first page again; the reply clears mList before
		// adding.
		String request = "login/Index/user" + "/appid/" + Const.appid + "/appkey/" + Const.appkey
				+ "/userid/" + Const.user.userid + "/number/" + 0 + "/refresh/" + 1;
		HttpUtils.getInstance().httpRequest(request, this);
		mUpdateState = UPDATE_UP;

	}

	@Override
	public void onLoad() {
		// The current count is the offset. With 20 topics shown, number/20 asks for the next page,
		// and the reply is appended without clearing.
		String request = "login/Index/user" + "/appid/" + Const.appid + "/appkey/" + Const.appkey
				+ "/userid/" + Const.user.userid + "/number/" + mList.size();

		HttpUtils.getInstance().httpRequest(request, this);
		mUpdateState = UPDATE_DOWN;
	}

	@Override
	public void responseListener(String data) {
		// Null or empty replies are dropped, so no refresh or loading indicator is reset for them.
		if (data != null && !data.isEmpty()) {
			Message msg = new Message();
			msg.what = Const.REFRESH_COMPLETE;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads the optional user block into the shared Const.user and updates badge and avatar, then
	 * turns each topic into a DataStruct.Topic and passes the batch to sortTopSort. A missing
	 * topic field makes Gson's get return null, and the exception that follows is caught in
	 * parseJson.
	 */
	public void parseTopicList(JsonObject msgObj) {
		JsonObject userObj = (JsonObject) msgObj.get("user");
		if (userObj != null) {
			Const.user.userhead = userObj.get("userhead").getAsString();
			Const.user.infoCount = userObj.get("infolist").getAsInt();
			Const.user.name = userObj.get("name").getAsString();
			// A count of 0 hides the badge; any other count, such as 3, is shown as the text "3".
			if (Const.user.infoCount != 0) {
				mTopNumber.setVisibility(View.VISIBLE);
				mTopNumber.setText(Const.user.infoCount + "");
			} else {
				mTopNumber.setVisibility(View.GONE);
			}
			if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0
					&& !Const.user.userhead.isEmpty()) {
				mImageLoader.DisplayImage("http://203.0.113.15/bbsserver/public/" + Const.user.userhead, mImageViewHead);
			}
		}
		ArrayList<DataStruct.DataBase> tmpList = new ArrayList<DataStruct.DataBase>();
		JsonArray topicObjArr = (JsonArray) msgObj.get("topic");
		if (topicObjArr != null) {
			int count = topicObjArr.size();
			for (int i = 0; i < count; i++) {
				DataStruct.Topic topic = (new DataStruct()).new Topic();
				JsonObject topicObj = (JsonObject) topicObjArr.get(i);
				topic.id = topicObj.get("id").getAsInt();
				topic.title = topicObj.get("title").getAsString();
				topic.content = topicObj.get("content").getAsString();
				topic.time = topicObj.get("time").getAsString();
				topic.name = topicObj.get("name").getAsString();
				topic.istop = topicObj.get("istop").getAsInt() != 0;
				topic.praiseCount = topicObj.get("praisenumber").getAsInt();
				topic.commentCount = topicObj.get("commentnumber").getAsInt();
				// A JSON null photo is skipped. Otherwise the string is split on '|', so
				// "a.jpg|b.jpg" gives two image paths.
				if (!topicObj.get("photo").isJsonNull()) {
					String photos = topicObj.get("photo").getAsString();
					if (!(photos == null || photos.isEmpty())) {
						topic.img = photos.split("\\|");
					}
				}

				tmpList.add(topic);

			}
			sortTopSort(tmpList);
		} else {
			// A reply without a topic array means the server had nothing more, typically after
			// load-more.
			Toast.makeText(getActivity(), "没有更多数据了！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expects an object whose code, string or number, is 0 for success with data in msg. Any other
	 * code means msg is text shown as a toast. Parse errors, a non-object reply or missing fields
	 * all end in the generic error toast.
	 */
	public void parseJson(String json) {
		JsonParser parse = new JsonParser();
		try {
			JsonObject jsonObj = (JsonObject) parse.parse(json);
			if (jsonObj == null) {
				Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			} else {
				int code = Integer.valueOf(jsonObj.get("code").getAsString());
				if (code == 0) {
					// 成功
					JsonObject msgObj = (JsonObject) jsonObj.get("msg");
					parseTopicList(msgObj);
				} else {
					Toast.makeText(getActivity(), jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * 置顶排序
	 * */
	public void sortTopSort(ArrayList<DataStruct.DataBase> list) {
		// Walks the batch backwards, inserting pinned topics at index 0 and collecting the rest,
		// then appends those reversed again. Batch [A, B*, C, D*] with * pinned inserts D*, then
		// B*, giving [B*, D*, old items, A, C]. Pinned topics go first in server order even ahead
		// of earlier pages during load-more.
		ArrayList<DataStruct.DataBase> tmpList = new ArrayList<DataStruct.DataBase>();
		for (int i = list.size() - 1; i >= 0; --i) {
			DataStruct.DataBase base = list.get(i);
			if (base.GetName().contentEquals("Topic")) {
				DataStruct.Topic topic = (DataStruct.Topic) base;
				if (topic.istop) {
					mList.add(0, topic);
				} else {
					tmpList.add(topic);
				}
			}
		}
		for (int i = tmpList.size() - 1; i >= 0; --i) {
			mList.add(tmpList.get(i));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the list header; the footer follows the last item
		if (position < 1 || position - 1 >= this.mList.size()) {
			return;
		}
		DataStruct.DataBase base = this.mList.get(position - 1);
		// Only Topic entries open a detail screen; its id travels as "topicId".
		if (base.GetName().contentEquals("Topic")) {
			DataStruct.Topic topic = (DataStruct.Topic) base;
			Bundle bundle = new Bundle();
			bundle.putInt("topicId", topic.id);
			onDateGetListener.onOpenTopicInfo("FragmentTopicInfo", bundle);
		}
	}

	/**
	 * Handles ids the activity forwards from the shared top and bottom bars. The avatar opens
	 * FragmentMine, the publish button opens FragmentPublishTopic, and other ids are ignored.
	 */
	@Override
	public void onClicked(int id, View view) {
		switch (id) {
		case R.id.e2wplay_top_user_btn:
			this.onDateGetListener.onOpenTopicInfo("FragmentMine", null);
			break;

		case R.id.e2wplay_bommon_pub_btn:
			this.onDateGetListener.onOpenTopicInfo("FragmentPublishTopic", null);
			break;
		}
	}
}
