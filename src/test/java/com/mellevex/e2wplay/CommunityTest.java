package com.mellevex.e2wplay;

import static com.mellevex.e2wplay.Host.call;
import static com.mellevex.e2wplay.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mellevex.e2wplay.activity.E2WStartActivity;
import com.mellevex.e2wplay.fragment.BaseFragment;
import com.mellevex.e2wplay.fragment.FragmentDefault;
import com.mellevex.e2wplay.fragment.FragmentTopicInfo;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.stub.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	private CommunityServer server;
	private E2WStartActivity activity;
	private String me, other;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		me = Host.signIn();
		other = JsonParser.parseString(call("login/Index/init/appid/1000/appkey/k/deviceid/device-2"))
				.getAsJsonObject().get("msg").getAsString();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Sends what user's app would send, and answers the server's msg. */
	private JsonElement as(String user, String action, String... params) throws Exception {
		StringBuilder request = new StringBuilder(action + "/appid/1000/appkey/" + Host.KEY + "/userid/" + user);
		for (String param : params) {
			request.append('/').append(URLEncoder.encode(param, "UTF-8"));
		}
		return JsonParser.parseString(call(request.toString())).getAsJsonObject().get("msg");
	}

	private int topic(String user, String title) throws Exception {
		as(user, "topic/Topic/add_topic", "title", title, "content", "content of " + title);
		return ((JsonArray) as(user, "login/Index/publiclist")).get(0).getAsJsonObject().get("id").getAsInt();
	}

	private int comment(String user, int topic, int parent, String content) throws Exception {
		as(user, "commet/Comments/add_comment", "id", "" + topic, "content", content, "parent", "" + parent);
		JsonArray comments = as(me, "login/Index/topic", "id", "" + topic).getAsJsonObject().getAsJsonArray("comment");
		return comments.get(comments.size() - 1).getAsJsonObject().get("commentid").getAsInt();
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(E2WStartActivity.class).setup().get();
		waitFor(() -> items(R.id.e2wplay_fragment_topic_default_listview) != null);
	}

	private BaseFragment current() {
		return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container);
	}

	private View view(int id) {
		return current().getView().findViewById(id);
	}

	private void click(int id) throws Exception {
		View v = view(id);
		waitFor(v::isEnabled);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BaseAdapter adapter(int listId) {
		ListAdapter adapter = ((ListView) view(listId)).getAdapter();
		return (BaseAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	private List<DataStruct.DataBase> items(int listId) {
		BaseAdapter adapter = adapter(listId);
		return adapter instanceof MyAdapter ? ((MyAdapter) adapter).list : ((MineListAdapter) adapter).list;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private View row(int listId, int position) {
		return adapter(listId).getView(position, null, (ListView) view(listId));
	}

	/** A finger moved on the view from one height to another. */
	private void pull(View view, float from, float to) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void topicListShowsPinnedFirstRefreshesLoadsMoreAndOpensATopic() throws Exception {
		for (int i = 1; i <= 12; i++) {
			topic(other, "topic " + i);
		}
		server.setTop(topic(other, "rules"), true);
		open();
		int list = R.id.e2wplay_fragment_topic_default_listview;
		waitFor(() -> items(list).size() == 10);
		assertEquals("rules", text(row(list, 0), R.id.e2wplay_topic_listview_item_top_title));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.e2wplay_topic_listview_item_top_layout).getVisibility());
		assertEquals("topic 12", text(row(list, 1), R.id.e2wplay_topic_listview_item_title));

		topic(other, "topic 13");
		RefreshLayout swipe = (RefreshLayout) view(R.id.e2wplay_fragment_topic_default_swipe);
		pull(swipe, 100, 600);
		assertTrue(swipe.isRefreshing());
		((FragmentDefault) current()).onRefresh(); // what the spinner's animation calls when it ends
		waitFor(() -> items(list).size() == 10 && ((DataStruct.Topic) items(list).get(1)).title.equals("topic 13"));

		ListView listView = (ListView) view(list);
		listView.setSelection(listView.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		pull(swipe, 300, 100);
		waitFor(() -> items(list).size() == 14);
		assertEquals("topic 1", ((DataStruct.Topic) items(list).get(13)).title);

		listView.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof FragmentTopicInfo);
		waitFor(() -> text(current().getView(), R.id.e2wplay_topic_info_top_name).equals("topic 13"));
	}
}
