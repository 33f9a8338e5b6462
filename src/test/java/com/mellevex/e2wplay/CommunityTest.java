/*
 * Robolectric tests that drive E2WStartActivity and its fragments against a local CommunityServer.
 * setUp starts the server, signs in the app's own user and a second player, and tests seed topics
 * and comments straight through server requests. Each test then opens screens, clicks their views,
 * idles the main looper and waits for the lists and texts that the replies produce. Helpers find
 * the current fragment in the activity's container, unwrap list adapters to reach their items,
 * fake touch drags, and write small JPEG files to external storage for the pickers and uploads.
 */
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
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.mellevex.activity.AnnouncementActivity;
import com.mellevex.e2wplay.fragment.FragmentDefault;
import com.mellevex.e2wplay.fragment.FragmentMine;
import com.mellevex.e2wplay.fragment.FragmentMineList;
import com.mellevex.e2wplay.fragment.FragmentMineListTopic;
import com.mellevex.e2wplay.fragment.FragmentMineOptions;
import com.mellevex.e2wplay.fragment.FragmentMineOptionsSetphone;
import com.mellevex.e2wplay.fragment.FragmentTopicInfo;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.stub.CommunityServer;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.fragment.FragmentPublishComment;
import com.mellevex.e2wplay.fragment.FragmentPublishTopic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.util.ArrayList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	private CommunityServer server;
	private E2WStartActivity activity;
	/**
	 * me is the id Host.signIn returns for the app's user; other is the msg of an init sent with a
	 * second device id, and it acts as another player.
	 */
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
		// Stopped after every test, including the tests that already stopped it to make requests
		// fail.
		server.stop();
	}

	/** Sends what user's app would send, and answers the server's msg. */
	private JsonElement as(String user, String action, String... params) throws Exception {
		// Every request carries the app id, the key and the user as path pairs. Each extra param
		// is URL-encoded and appended as one more segment, so names and values alternate. Example:
		// as(me, "login/Index/topic", "id", "7") sends
		// login/Index/topic/appid/1000/appkey/Host.KEY/userid/me/id/7.
		StringBuilder request = new StringBuilder(action + "/appid/1000/appkey/" + Host.KEY + "/userid/" + user);
		for (String param : params) {
			request.append('/').append(URLEncoder.encode(param, "UTF-8"));
		}
		return JsonParser.parseString(call(request.toString())).getAsJsonObject().get("msg");
	}

	private int topic(String user, String title) throws Exception {
		as(user, "topic/Topic/add_topic", "title", title, "content", "content of " + title);
		// The id of the topic just added, read as the first entry of publiclist.
		return ((JsonArray) as(user, "login/Index/publiclist")).get(0).getAsJsonObject().get("id").getAsInt();
	}

	private int comment(String user, int topic, int parent, String content) throws Exception {
		as(user, "commet/Comments/add_comment", "id", "" + topic, "content", content, "parent", "" + parent);
		JsonArray comments = as(me, "login/Index/topic", "id", "" + topic).getAsJsonObject().getAsJsonArray("comment");
		// The new comment is taken to be the last one in the topic's comment array, read back as
		// the app's user.
		return comments.get(comments.size() - 1).getAsJsonObject().get("commentid").getAsInt();
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(E2WStartActivity.class).setup().get();
		// Done once the default screen's list adapter exposes its item list.
		waitFor(() -> items(R.id.e2wplay_fragment_topic_default_listview) != null);
	}

	private BaseFragment current() {
		// Every helper below reads or clicks through whichever fragment sits in the container at
		// that moment.
		return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container);
	}

	private View view(int id) {
		return current().getView().findViewById(id);
	}

	private void click(int id) throws Exception {
		View v = view(id);
		// Waits for the view to be enabled, then idles the main looper so that whatever the click
		// posted has run.
		waitFor(v::isEnabled);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BaseAdapter adapter(int listId) {
		ListAdapter adapter = ((ListView) view(listId)).getAdapter();
		// A list with a header or footer wraps its adapter in HeaderViewListAdapter, so the
		// wrapper is removed to reach the app's own adapter.
		return (BaseAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	private List<DataStruct.DataBase> items(int listId) {
		BaseAdapter adapter = adapter(listId);
		// Both adapter types keep their rows in a public list field.
		return adapter instanceof MyAdapter ? ((MyAdapter) adapter).list : ((MineListAdapter) adapter).list;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private View row(int listId, int position) {
		// Builds a fresh row view for any position, even one that is not on screen, so the test
		// reads what the adapter would show.
		return adapter(listId).getView(position, null, (ListView) view(listId));
	}

	private File picture(String name, int color, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A single-colour JPEG of the given size gives the pickers and uploads a real file to
			// decode.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** A topic with photos, posted by another player's app. */
	private int topic(String user, String title, File... photos) throws Exception {
		Map<String, String> params = new HashMap<>(Map.of("appid", "1000", "appkey", Host.KEY, "userid", user, "title", title, "content", title));
		Map<String, File> files = new IdentityHashMap<>();
		for (File photo : photos) {
			// Fresh String objects in an IdentityHashMap let several photos share the name
			// image[]; equal literals would collapse into one entry.
			files.put(new String("image[]"), photo);
		}
		// One-element array so that the lambda can hand back the reply.
		String[] answer = new String[1];
		// Posts through the app's own HttpUtils with the files attached, as another player's app
		// would.
		HttpUtils.getInstance().httpPostRequest("topic/Topic/add_topic/", params, files, data -> answer[0] = data);
		waitFor(() -> answer[0] != null);
		return ((JsonArray) as(user, "login/Index/publiclist")).get(0).getAsJsonObject().get("id").getAsInt();
	}

	private Bitmap bitmap(ImageView image) {
		// Null when the view's drawable is not a BitmapDrawable, including when it has none.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private void openTopic(int position) throws Exception {
		open();
		// position 0 is the list's header, so the row clicked is item position - 1
		waitFor(() -> items(R.id.e2wplay_fragment_topic_default_listview).size() >= position);
		((ListView) view(R.id.e2wplay_fragment_topic_default_listview)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a reply on the screen that is open, sends it, and waits to be back. */
	private void reply(String content) throws Exception {
		((EditText) view(R.id.e2wplay_issue_comment_edittext)).setText(content);
		click(R.id.e2wplay_issue_comment_ok);
		waitFor(() -> current() instanceof FragmentTopicInfo);
	}

	/** A finger moved on the view from one height to another. */
	private void pull(View view, float from, float to) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves from one height to the other, all at x = 100. Going from 100
			// to 600 drags down to refresh, and going from 300 to 100 drags up for RefreshLayout's
			// load-more.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void topicListShowsPinnedFirstRefreshesLoadsMoreAndOpensATopic() throws Exception {
		// Thirteen topics, one of them pinned, fill more than a page. The first load shows 10
		// rows, with the pinned topic in row 0 above the newest, topic 12.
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

		// Added after the list loaded, so only a refresh can bring it in.
		topic(other, "topic 13");
		RefreshLayout swipe = (RefreshLayout) view(R.id.e2wplay_fragment_topic_default_swipe);
		pull(swipe, 100, 600);
		// The spinner must be running before onRefresh is driven by hand.
		assertTrue(swipe.isRefreshing());
		((FragmentDefault) current()).onRefresh(); // what the spinner's animation calls when it ends
		// After the refresh the page is still 10 long, and topic 13 now sits right below the
		// pinned topic.
		waitFor(() -> items(list).size() == 10 && ((DataStruct.Topic) items(list).get(1)).title.equals("topic 13"));

		ListView listView = (ListView) view(list);
		// Showing the last row makes RefreshLayout's bottom check pass, so the upward drag loads
		// the next page.
		listView.setSelection(listView.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		pull(swipe, 300, 100);
		// 14 topics in all: the first page held the pinned topic and topics 13 to 5, and the next
		// page adds topics 4 down to 1, so topic 1 is at index 13.
		waitFor(() -> items(list).size() == 14);
		assertEquals("topic 1", ((DataStruct.Topic) items(list).get(13)).title);

		// Because of the header, position 2 is item 1, which is topic 13.
		listView.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof FragmentTopicInfo);
		waitFor(() -> text(current().getView(), R.id.e2wplay_topic_info_top_name).equals("topic 13"));
	}

	@Test
	public void aFailedRefreshEmptiesTheListAndItsView() throws Exception {
		topic(other, "one");
		open();
		int list = R.id.e2wplay_fragment_topic_default_listview;
		waitFor(() -> items(list).size() == 1);
		// With the server down the refresh fails and shows the error toast.
		server.stop();
		((FragmentDefault) current()).onRefresh();
		waitFor(() -> "数据错误，请检测网络或稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		ListView listView = (ListView) view(list);
		// The list view's count must match its adapter's count, so the view keeps no stale rows.
		assertEquals(listView.getAdapter().getCount(), listView.getCount());
	}

	@Test
	public void repliesThatArriveAfterTheirScreenIsLeftAreDropped() throws Exception {
		topic(me, "mine");
		openMine();
		click(R.id.e2wplay_mine_line3_frame);
		// The my-topics fragment is kept as its HttpCallback so a reply can be delivered to it
		// after it is left.
		HttpUtils.HttpCallback topics = (HttpUtils.HttpCallback) current();
		click(R.id.e2wplay_default_top_back_btn);
		// This late reply must not move any screen.
		topics.responseListener("error");
		click(R.id.e2wplay_mine_top_back_btn);
		((ListView) view(R.id.e2wplay_fragment_topic_default_listview)).performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The same is done with a topic page: it is kept, left, and then given a late reply.
		HttpUtils.HttpCallback info = (HttpUtils.HttpCallback) current();
		click(R.id.e2wplay_topic_info_back_btn);
		info.responseListener("error");
		shadowOf(Looper.getMainLooper()).idle();
		// Both late replies are dropped, and the default screen stays current.
		assertTrue(current() instanceof FragmentDefault);
	}
	@Test
	public void topicPageShowsPhotosAndNestedCommentsLikesOnceAndReplies() throws Exception {
		// The photos are 40x30 and 30x60, so their shown widths add up to 70 once both have
		// loaded.
		int id = topic(other, "photos", picture("red.jpg", Color.RED, 40, 30), picture("blue.jpg", Color.BLUE, 30, 60));
		int answered = comment(other, id, 0, "first");
		// Builds a thread: "first" from other at top level, "second" from me answering it, and
		// "third" from other answering "second".
		comment(other, id, comment(me, id, answered, "second"), "third");
		openTopic(1);
		View page = current().getView();
		waitFor(() -> text(page, R.id.e2wplay_listview_topicinfo_title_text).equals("photos"));
		assertEquals(other, text(page, R.id.e2wplay_listview_topicinfo_name_text));
		assertEquals("photos", text(page, R.id.e2wplay_listview_topicinfo_content_text));

		ImageView first = page.findViewById(33), second = page.findViewById(34);
		waitFor(() -> bitmap(first) != null && bitmap(second) != null && bitmap(first).getWidth() + bitmap(second).getWidth() == 70);
		int firstWidth = bitmap(first).getWidth(), secondWidth = bitmap(second).getWidth();
		// A click enlarges a photo to 320 px wide, and a second click gives it back its loaded
		// width.
		second.performClick();
		assertEquals(320, bitmap(second).getWidth());
		first.performClick();
		assertEquals(320, bitmap(first).getWidth());
		second.performClick();
		assertEquals(secondWidth, bitmap(second).getWidth());
		first.performClick();
		assertEquals(firstWidth, bitmap(first).getWidth());

		int list = R.id.e2wplay_fragment_topic_info_listview;
		waitFor(() -> items(list).size() == 1);
		// Replies to a comment are nested under it as text rows. A direct reply reads as name plus
		// text, and a reply to a reply also names the person it answers.
		LinearLayout replies = row(list, 0).findViewById(R.id.e2wplay_comment_comment_listview_item_text_layout);
		assertEquals("first", text(row(list, 0), R.id.e2wplay_comment_listview_item_content_text));
		assertEquals(me + "：second", ((TextView) replies.getChildAt(0)).getText().toString());
		assertEquals(other + "回复" + me + "：third", ((TextView) replies.getChildAt(1)).getText().toString());

		page.findViewById(R.id.e2wplay_listview_topicinfo_link_img).performClick();
		waitFor(() -> text(page, R.id.e2wplay_listview_topicinfo_link_text).equals("1"));
		page.findViewById(R.id.e2wplay_listview_topicinfo_link_img).performClick();
		// The second like is given a second of looper time and a short sleep for any answer to
		// land, and the counter still reads 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(page, R.id.e2wplay_listview_topicinfo_link_text));

		click(R.id.e2wplay_common_pub_comment_btn);
		// A reply to the topic adds a second top-level comment.
		reply("to the topic");
		waitFor(() -> items(list).size() == 2);
		row(list, 0).findViewById(R.id.e2wplay_comment_comment_listview_item_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A reply through the first comment's button nests under it, making three rows there while
		// the top level stays at 2.
		reply("to the first");
		waitFor(() -> items(list).size() == 2
				&& ((LinearLayout) row(list, 0).findViewById(R.id.e2wplay_comment_comment_listview_item_text_layout)).getChildCount() == 3);
		assertEquals("to the topic", text(row(list, 1), R.id.e2wplay_comment_listview_item_content_text));
	}

	@Test
	public void publishesATopicWithTwoPhotos() throws Exception {
		open();
		click(R.id.e2wplay_bommon_pub_btn);
		assertTrue(current() instanceof FragmentPublishTopic);
		click(R.id.e2wplay_top_issue_topic_ok);
		// Sending an empty title is refused with a toast, and the screen stays.
		assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());

		((EditText) view(R.id.e2wplay_issue_topic_title_edittext)).setText("my trip");
		((EditText) view(R.id.e2wplay_issue_topic_content_edittext)).setText("two photos & more");
		View second = view(R.id.e2wplay_issue_topic_imagepicker2);
		// The second picker shows only after the first one holds a picture.
		assertEquals(View.GONE, second.getVisibility());
		view(R.id.e2wplay_issue_topic_imagepicker).findViewById(R.id.e2wplay_ImagePicker_ImageView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.e2wplay_ImagePicker_PhotoBtn).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery answers with a file: URI to a 50x40 JPEG.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("a.jpg", Color.GREEN, 50, 40))));
		assertEquals(View.VISIBLE, second.getVisibility());

		second.findViewById(R.id.e2wplay_ImagePicker_ImageView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.e2wplay_ImagePicker_CameraBtn).performClick();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture decodes to null
		// A camera result with nothing written to its output uri does not decode, and gives the
		// compression-failure toast.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("压缩图片失败", ShadowToast.getTextOfLatestToast());
		second.findViewById(R.id.e2wplay_ImagePicker_ImageView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.e2wplay_ImagePicker_CameraBtn).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// Writes a 60x40 photo where the camera intent's EXTRA_OUTPUT uri points, as a camera app
		// would.
		try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(Files.readAllBytes(picture("b.jpg", Color.YELLOW, 60, 40).toPath()));
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// A third picker appears once the second one holds a picture.
		assertEquals(View.VISIBLE, view(R.id.e2wplay_issue_topic_imagepicker3).getVisibility());

		click(R.id.e2wplay_top_issue_topic_ok);
		waitFor(() -> current() instanceof FragmentDefault);
		waitFor(() -> items(R.id.e2wplay_fragment_topic_default_listview).size() == 1);
		DataStruct.Topic topic = (DataStruct.Topic) items(R.id.e2wplay_fragment_topic_default_listview).get(0);
		assertEquals("my trip", topic.title);
		assertEquals("two photos & more", topic.content);
		assertEquals(2, topic.img.length);
		row(R.id.e2wplay_fragment_topic_default_listview, 0);
		// Building row 0 loads both uploaded photos into the shared cache, and their widths add up
		// to the 50 + 60 that were written.
		waitFor(() -> Const.httpImage.size() == 2);
		int widths = 0;
		for (Bitmap photo : Const.httpImage.values()) {
			widths += photo.getWidth();
		}
		assertEquals(50 + 60, widths);
	}

	@Test
	public void aPostWithoutFilesIsSentAsAForm() throws Exception {
		Map<String, String> params = new HashMap<>(Map.of("appid", "1000", "appkey", Host.KEY, "userid", me, "title", "plain", "content", "text"));
		String[] answer = new String[1];
		// With null files the post still reaches the server and creates the topic.
		HttpUtils.getInstance().httpPostRequest("topic/Topic/add_topic/", params, null, data -> answer[0] = data);
		waitFor(() -> answer[0] != null);
		assertEquals("plain", ((JsonArray) as(me, "login/Index/publiclist")).get(0).getAsJsonObject().get("title").getAsString());
	}

	@Test
	public void aReplyIsSentAndAnEmptyOneRefused() throws Exception {
		int id = topic(other, "question");
		openTopic(1);
		click(R.id.e2wplay_common_pub_comment_btn);
		assertTrue(current() instanceof FragmentPublishComment);
		click(R.id.e2wplay_issue_comment_ok);
		// An empty reply is refused with a toast before anything is sent.
		assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());
		reply("an answer");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		waitFor(() -> items(R.id.e2wplay_fragment_topic_info_listview).size() == 1);

		click(R.id.e2wplay_common_pub_comment_btn);
		EditText edit = (EditText) view(R.id.e2wplay_issue_comment_edittext);
		edit.setText("too late");
		// The topic is deleted behind the open reply screen, so the send gets the server's error
		// toast. After a second of looper time the screen and the typed text are still there.
		as(other, "topic/Topic/delete_topic", "id", "" + id);
		click(R.id.e2wplay_issue_comment_ok);
		waitFor(() -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(current() instanceof FragmentPublishComment);
		assertEquals("too late", edit.getText().toString());
	}

	@Test
	public void aTopicSentWhileTheServerIsDownEndsItsDialog() throws Exception {
		open();
		click(R.id.e2wplay_bommon_pub_btn);
		((EditText) view(R.id.e2wplay_issue_topic_title_edittext)).setText("title");
		((EditText) view(R.id.e2wplay_issue_topic_content_edittext)).setText("content");
		server.stop();
		click(R.id.e2wplay_top_issue_topic_ok);
		// With the server down the progress dialog still closes, and the publish screen stays
		// current.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(current() instanceof FragmentPublishTopic);
	}

	@Test
	public void deletesOnlyOnesOwnTopic() throws Exception {
		topic(other, "theirs");
		topic(me, "mine");
		open();
		int list = R.id.e2wplay_fragment_topic_default_listview;
		waitFor(() -> items(list).size() == 2);
		// The delete button shows only on the app user's own topics. Rows are newest first, so
		// mine is row 0.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.e2wplay_topic_listview_item_delete_btn).getVisibility());
		View delete = row(list, 0).findViewById(R.id.e2wplay_topic_listview_item_delete_btn);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting removes the row from the list without a reload by hand.
		waitFor(() -> items(list).size() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("theirs", ((DataStruct.Topic) items(list).get(0)).title);
	}
	private void openMine() throws Exception {
		open();
		click(R.id.e2wplay_top_user_btn);
		waitFor(() -> current() instanceof FragmentMine);
	}

	@Test
	public void mineShowsTheNameAndCountersAndItsRowsOpenTheirScreens() throws Exception {
		int mine = topic(me, "one");
		topic(me, "two");
		// Two topics of mine, one comment of mine and one reply to me set the counters that are
		// checked below.
		comment(me, topic(other, "theirs"), 0, "hello");
		comment(other, mine, 0, "hi");
		openMine();
		// The comments counter is the one waited for, since it is the last one needed.
		waitFor(() -> text(current().getView(), R.id.e2wplay_mine_line4_user_msg_number).equals("1"));
		assertEquals("我", text(current().getView(), R.id.e2wplay_mine_line1_name_text));
		assertEquals("1", text(current().getView(), R.id.e2wplay_mine_line2_user_msg_number));
		assertEquals("2", text(current().getView(), R.id.e2wplay_mine_line3_user_msg_number));

		// Each row of the mine screen opens its own screen, and that screen's back button returns
		// to mine before the next row is tried.
		click(R.id.e2wplay_mine_line1_frame);
		assertTrue(current() instanceof FragmentMineOptions);
		click(R.id.e2wplay_options_top_back_btn);
		click(R.id.e2wplay_mine_line2_frame);
		assertEquals("消息通知", text(current().getView(), R.id.e2wplay_fragment_mine_list_title));
		click(R.id.e2wplay_fragment_mine_list_back_btn);
		click(R.id.e2wplay_mine_line3_frame);
		assertTrue(current() instanceof FragmentMineListTopic);
		click(R.id.e2wplay_default_top_back_btn);
		click(R.id.e2wplay_mine_line4_frame);
		assertEquals("我的评论", text(current().getView(), R.id.e2wplay_fragment_mine_list_title));
	}

	@Test
	public void noticesShowRepliesWithTimeAndStatePageByPageAndMyCommentsShowMine() throws Exception {
		int mine = topic(me, "my topic"), theirs = topic(other, "sky");
		comment(other, theirs, comment(me, theirs, 0, "mine"), "an answer to you");
		for (int i = 1; i <= 11; i++) {
			// Eleven replies to my topic plus the reply to my comment make 12 notices: a first
			// page of the 10 newest, then 2 more.
			comment(other, mine, 0, "reply " + i);
		}
		openMine();
		click(R.id.e2wplay_mine_line2_frame);
		int list = R.id.e2wplay_fragment_mine_list_listview;
		waitFor(() -> items(list).size() == 10);
		View newest = row(list, 0);
		assertEquals("reply 11", text(newest, R.id.e2wplay_mine_list_listview_item_content_comment_text));
		assertEquals("回复了我的帖子", text(newest, R.id.e2wplay_comment_comment_listview_item_text));
		assertTrue(text(newest, R.id.e2wplay_mine_list_listview_item_time_text).endsWith("秒前"));
		// The topic title is cut to its first five characters plus an ellipsis, after the author's
		// name.
		assertEquals(me + ":my to...", text(newest, R.id.e2wplay_mine_list_listview_item_content_text));

		ListView listView = (ListView) view(list);
		listView.setSelection(listView.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		RefreshLayout swipe = (RefreshLayout) view(R.id.e2wplay_fragment_mine_list_swipe);
		pull(swipe, 300, 100);
		waitFor(() -> items(list).size() == 12);
		// The reply to my comment is the oldest notice, so it lands last, at index 11.
		assertEquals("an answer to you", text(row(list, 11), R.id.e2wplay_mine_list_listview_item_content_comment_text));
		assertEquals("回复了我的评论", text(row(list, 11), R.id.e2wplay_comment_comment_listview_item_text));
		assertEquals(me + ":mine", text(row(list, 11), R.id.e2wplay_mine_list_listview_item_content_text));
		listView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(swipe, 100, 600);
		assertTrue(swipe.isRefreshing());
		((FragmentMineList) current()).onRefresh(); // what the spinner's animation calls when it ends
		// Refreshing goes back to a single page of 10.
		waitFor(() -> items(list).size() == 10);

		click(R.id.e2wplay_fragment_mine_list_back_btn);
		click(R.id.e2wplay_mine_line4_frame);
		waitFor(() -> items(list).size() == 1);
		assertEquals("mine", text(row(list, 0), R.id.e2wplay_mine_list_listview_item_content_comment_text));
		assertEquals(other, text(row(list, 0), R.id.e2wplay_mine_list_listview_item_user_text));
		assertEquals("sky", text(row(list, 0), R.id.e2wplay_mine_list_listview_item_content_text));
	}

	@Test
	public void myTopicsListsMineAndOpensOne() throws Exception {
		topic(me, "a");
		topic(other, "b");
		topic(me, "c");
		openMine();
		click(R.id.e2wplay_mine_line3_frame);
		int list = R.id.e2wplay_fragment_topic_default_listview;
		waitFor(() -> items(list).size() == 2);
		// Only my two topics are listed, newest first, so "a" is item 1.
		assertEquals("a", ((DataStruct.Topic) items(list).get(1)).title);
		((ListView) view(list)).performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> text(current().getView(), R.id.e2wplay_topic_info_top_name).equals("c"));
	}

	private void openOptions() throws Exception {
		openMine();
		click(R.id.e2wplay_mine_line1_frame);
	}

	@Test
	public void aPickedAvatarIsUploadedKeptAndShown() throws Exception {
		openOptions();
		click(R.id.e2wplay_options_line2_frame);
		ShadowDialog.getLatestDialog().findViewById(R.id.e2wplay_ImagePicker_PhotoBtn).performClick();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File notAPicture = new File(Environment.getExternalStorageDirectory(), "note.jpg");
		Files.write(notAPicture.toPath(), "text".getBytes());
		// A file that does not decode as a picture gives the picture-error toast.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		assertEquals("图片错误，请重新选择图片！", ShadowToast.getTextOfLatestToast());
		click(R.id.e2wplay_options_line2_frame);
		ShadowDialog.getLatestDialog().findViewById(R.id.e2wplay_ImagePicker_PhotoBtn).performClick();
		// A 200x200 picture is uploaded, the server then records a .jpg head for me, and the
		// options row shows it 100 px wide.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("me.jpg", Color.MAGENTA, 200, 200))));
		waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String head = as(me, "login/Index/head").getAsJsonObject().get("userhead").getAsString();
		assertTrue(head.endsWith(".jpg"));
		ImageView shown = (ImageView) view(R.id.e2wplay_options_line2_msg);
		assertEquals(100, bitmap(shown).getWidth());
	}

	@Test
	public void aNewNameIsKeptAndShownOnMineAndTheList() throws Exception {
		topic(me, "mine");
		openOptions();
		click(R.id.e2wplay_options_line3_frame);
		((EditText) view(R.id.e2wplay_options_setname_edittext)).setText("玩家甲");
		// The new name shows on the options screen, then on mine after going back, then as the
		// author of my topic in the list.
		click(R.id.e2wplay_options_setname_ok);
		waitFor(() -> current() instanceof FragmentMineOptions);
		assertEquals("玩家甲", text(current().getView(), R.id.e2wplay_options_line3_msg));
		click(R.id.e2wplay_options_top_back_btn);
		waitFor(() -> text(current().getView(), R.id.e2wplay_mine_line1_name_text).equals("玩家甲"));
		click(R.id.e2wplay_mine_top_back_btn);
		int list = R.id.e2wplay_fragment_topic_default_listview;
		waitFor(() -> items(list).size() == 1);
		assertEquals("玩家甲", text(row(list, 0), R.id.e2wplay_topic_listview_item_name));
	}

	@Test
	public void aPhoneIsKeptAndTheScreenGoesBack() throws Exception {
		openOptions();
		click(R.id.e2wplay_options_line4_frame);
		assertTrue(current() instanceof FragmentMineOptionsSetphone);
		((EditText) view(R.id.e2wplay_setphone_phone_edittext)).setText("13800138000");
		// Only a reply with code 0 stores the phone in Const.user and goes back to the options
		// screen.
		click(R.id.e2wplay_setphone_ok);
		waitFor(() -> current() instanceof FragmentMineOptions);
		assertEquals("手机绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000", Const.user.phone);
	}

	@Test
	public void theAnnouncementShowsTheServersPageWithItsImage() throws Exception {
		// The uploaded 20x20 photo is the image whose span width is checked on the announcement
		// page.
		topic(other, "picture", picture("kept.jpg", Color.CYAN, 20, 20));
		AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
		TextView text = announcement.findViewById(R.id.e2wplay_fragment_topic_default_swipe);
		waitFor(() -> text.getText().toString().contains("社区公告"));
		ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
		assertEquals(20, images[0].getDrawable().getIntrinsicWidth());
		// The click finishes the announcement activity.
		announcement.findViewById(R.id.e2wplay_top_user_msg_number).performClick();
		assertTrue(announcement.isFinishing());
	}

	@Test
	public void closeEndsTheCommunity() throws Exception {
		open();
		// Close finishes the whole activity.
		click(R.id.e2wplay_top_close_btn);
		assertTrue(activity.isFinishing());
	}
}
