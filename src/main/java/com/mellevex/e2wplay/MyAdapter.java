/*
 * Binds a mixed list of topics and comments to one shared row layout, showing one of three
 * sections per row: a pinned topic header, a full topic card, or a comment with its nested
 * replies. getView looks up the row's views into instance fields and hides them all, then
 * dispatches on the item's GetName() to showTopic or showComment. Those two methods read the
 * fields that getView just set, so they must only run after getView has set them for the same row.
 * The delete button on a topic sends a request through HttpUtils with this adapter as the
 * callback. responseListener passes the reply to mHandler, which shows a toast and fires the
 * update callback.
 */
package com.mellevex.e2wplay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevex.e2wplay.fragment.BaseFragment;
import com.mellevex.e2wplay.util.HttpUtils;
import com.mellevex.e2wplay.util.TimeUtils;
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyAdapter extends BaseAdapter implements HttpUtils.HttpCallback, android.view.View.OnClickListener {

	/**
	 * Filled by getView for the row being bound and read by showTopic and showComment, so these
	 * fields always refer to the last row bound.
	 */
	private RelativeLayout mLayoutTopic;
	private LinearLayout mLayoutTopicTop;
	private RelativeLayout mLayoutComment;

	// 上下文
	public Context context;
	int mPosition;

	// 数据
	public ArrayList<DataStruct.DataBase> list;
	public LayoutInflater mLayoutInflater;

	/**
	 * Keeps the caller's list itself, so getCount follows whatever the caller adds to or removes
	 * from it.
	 */
	public MyAdapter(Context cont, ArrayList<DataStruct.DataBase> data) {
		context = cont;
		list = data;
		mLayoutInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Rows read items straight from list inside getView, not through getItem or getItemId.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Has no fields; getView only stores it as the row tag and looks every view up again on each
	 * bind.
	 */
	static class ViewHolder {
	}

	private MyAdapterUpdateCallback mUpdateCallback;

	/**
	 * Invoked on mHandler's thread after a delete reply parses as a JSON object with a msg field,
	 * so the owner can refresh its data.
	 */
	public interface MyAdapterUpdateCallback {
		void UpdateCallback();
	}

	public void setMyAdapterUpdateCallback(MyAdapterUpdateCallback back) {
		mUpdateCallback = back;
	}

	// 显示话题
	public void showTopic(View convertView, DataStruct.Topic topic) {
		// A pinned topic shows only its title in the top layout; the full card stays GONE from
		// getView's reset.
		if (topic.istop == true) {
			mLayoutTopicTop.setVisibility(View.VISIBLE);
			TextView mTitle = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_top_title);
			mTitle.setText(topic.title);
		} else {
			mLayoutTopic.setVisibility(View.VISIBLE);

			TextView mTitle = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_title);
			TextView mContent = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_content);
			TextView mTime = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_time);
			TextView mComment = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_comment);
			TextView mTopic = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_link);
			TextView mName = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_name);
			TextView mDelete = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_delete_btn);
			// The listener reads the topic from the tag that getView put on this same button
			// before calling here.
			mDelete.setOnClickListener(this);
			// Shown only when both names are non-null, non-empty and equal. For example, "amy" and
			// "amy" show the button, while "" and "" hide it.
			if (topic.name != null && Const.user.name != null && !topic.name.isEmpty() && !Const.user.name.isEmpty() && topic.name.compareTo(Const.user.name) == 0) {
				mDelete.setVisibility(View.VISIBLE);
			} else {
				mDelete.setVisibility(View.GONE);
			}

			mTitle.setText(topic.title);
			mContent.setText(topic.content);
			// Appending "" turns the int into text, so the CharSequence overload of setText is
			// used rather than the int overload, which treats its argument as a resource id.
			mComment.setText(topic.commentCount + "");
			mTopic.setText(topic.praiseCount + "");
			mName.setText(topic.name);

			// The time must match yyyy-MM-dd HH:mm:ss. If parsing fails, the stack trace is
			// printed and mTime keeps whatever text the recycled row had.
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = formatter.parse(topic.time.toString());
				mTime.setText(TimeUtils.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			LinearLayout mLayout = (LinearLayout) convertView.findViewById(R.id.e2wplay_topic_listview_item_layout_layout_image);
			// The image strip is hidden when the image array is null or empty, or when its first
			// name is empty.
			if (topic.img == null || topic.img.length == 0 || topic.img[0].isEmpty()) {
				mLayout.setVisibility(View.GONE);
			} else {
				mLayout.setVisibility(View.VISIBLE);

				// Caps the count at three slots. For example, 5 names fill slots 0 to 2, and 2
				// names fill slots 0 and 1 while slot 2 stays INVISIBLE from getView's reset.
				int imageCount = 3;
				if (topic.img.length < imageCount) {
					imageCount = topic.img.length;
				}

				for (int i = 0; i < imageCount; i++) {
					mImageArray[i].setVisibility(View.VISIBLE);
					// Each slot has its own loader, and every URL joins the same server base path
					// to the stored image name.
					switch (i) {
					case 0:
						mImageLoader1.DisplayImage("http://203.0.113.10/wk/e2wbbsserver/public/" + topic.img[i], mImageArray[i]);
						break;
					case 1:
						mImageLoader2.DisplayImage("http://203.0.113.10/wk/e2wbbsserver/public/" + topic.img[i], mImageArray[i]);
						break;
					case 2:
						mImageLoader3.DisplayImage("http://203.0.113.10/wk/e2wbbsserver/public/" + topic.img[i], mImageArray[i]);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private BaseFragment.OnDateGetListener onDateGetListener;

	public void setOnDateGetListener(BaseFragment.OnDateGetListener listener) {
		onDateGetListener = listener;
	}

	// 显示子评论（递归追加回复）
	public void showCommentComment(View convertView, ArrayList<DataStruct.Comment> base) {
		// Appends one TextView per reply to a single container, depth first, so each reply's own
		// replies follow it directly and the thread comes out as one flat list. Level-1 replies
		// show the name and the content; deeper levels also name the parent they answer.
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.e2wplay_comment_comment_listview_item_text_layout);
		for (int i = 0; i < base.size(); i++) {
			final DataStruct.Comment childComment = base.get(i);
			String info = childComment.name;
			if (childComment.lev == 1) {
				info += "\uff1a" + childComment.content;
			} else {
				info += "\u56de\u590d" + childComment.parentname + "\uff1a" + childComment.content;
			}
			TextView text = new TextView(context);
			// The tag is the index within this sibling list only, not across the whole thread.
			text.setTag(i);
			text.setText(info);
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the comment-publishing screen, passing the reply's id as topicId along
					// with its commentid. setOnDateGetListener must have been called before any
					// tap.
					Bundle bundle = new Bundle();
					bundle.putInt("topicId", childComment.id);
					bundle.putInt("commentId", childComment.commentid);
					onDateGetListener.onOpenTopicInfo("FragmentPublishComment", bundle);
				}
			});
			layout.addView(text);
			// Recursion stops at replies whose comment list is empty; that list must not be null.
			if (!childComment.comment.isEmpty()) {
				showCommentComment(convertView, childComment.comment);
			}
		}
	}

	// 显示评论
	public void showComment(View convertView, DataStruct.Comment base) {
		mLayoutComment.setVisibility(View.VISIBLE);
		TextView mUserName = (TextView) convertView.findViewById(R.id.e2wplay_comment_listview_item_user_text);
		TextView mTime = (TextView) convertView.findViewById(R.id.e2wplay_comment_listview_item_time_text);
		TextView mContent = (TextView) convertView.findViewById(R.id.e2wplay_comment_listview_item_content_text);
		CircleImageView mUserImage = (CircleImageView) convertView.findViewById(R.id.e2wplay_comment_listview_item_user_head);

		// The default icon is set first, so a recycled row never shows the previous commenter's
		// picture when this head is missing. The literal "NULL" also counts as missing.
		mUserImage.setImageResource(R.drawable.e2wplay_user_icon_normal);
		if (base.head != null && base.head.compareTo("NULL") != 0 && !base.head.isEmpty()) {
			mImageLoader.DisplayImage("http://203.0.113.10/wk/e2wbbsserver/public/" + base.head, mUserImage);
		}

		mUserName.setText(base.name);
		mTime.setText(base.time);
		mContent.setText(base.content);

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.e2wplay_comment_comment_listview_item_text_layout);
		// Clears old replies before refilling, because a recycled row would otherwise keep the
		// replies appended for its previous comment.
		layout.removeAllViews();
		showCommentComment(convertView, base.comment);
	}

	/**
	 * All four loaders are recreated on every getView call. mImageLoader uses the given context
	 * and a default icon; the three topic loaders use the application context.
	 */
	private ImageLoader mImageLoader, mImageLoader1, mImageLoader2, mImageLoader3;
	private ImageView[] mImageArray;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The row is inflated once and then recycled; the holder serves only as a tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.e2wplay_listview_item, null);

			// 创建一个ViewHolder
			ViewHolder holder = new ViewHolder();

			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}

		String name = context.getResources().getResourceName(R.id.e2wplay_topic_listview_item_layout);
		Log.e("111", "[" + name + "]");
		mLayoutTopic = (RelativeLayout) convertView.findViewById(R.id.e2wplay_topic_listview_item_layout);
		mLayoutTopicTop = (LinearLayout) convertView.findViewById(R.id.e2wplay_topic_listview_item_top_layout);
		mLayoutComment = (RelativeLayout) convertView.findViewById(R.id.e2wplay_comment_listview_item_layout);
		// Hides all three sections first, so a recycled row shows only the section chosen below
		// for this item.
		mLayoutTopic.setVisibility(View.GONE);
		mLayoutTopicTop.setVisibility(View.GONE);
		mLayoutComment.setVisibility(View.GONE);

		mImageArray = new ImageView[3];
		mImageArray[0] = (ImageView) convertView.findViewById(R.id.e2wplay_topic_listview_item_image1);
		mImageArray[1] = (ImageView) convertView.findViewById(R.id.e2wplay_topic_listview_item_image2);
		mImageArray[2] = (ImageView) convertView.findViewById(R.id.e2wplay_topic_listview_item_image3);
		// INVISIBLE rather than GONE keeps each slot's space, so the shown images keep their
		// positions.
		mImageArray[0].setVisibility(View.INVISIBLE);
		mImageArray[1].setVisibility(View.INVISIBLE);
		mImageArray[2].setVisibility(View.INVISIBLE);

		mImageLoader1 = new ImageLoader(context.getApplicationContext());
		mImageLoader2 = new ImageLoader(context.getApplicationContext());
		mImageLoader3 = new ImageLoader(context.getApplicationContext());

		TextView mDelete = (TextView) convertView.findViewById(R.id.e2wplay_topic_listview_item_delete_btn);

		mImageLoader = new ImageLoader(context);
		mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);

		// An item whose name is neither "Topic" nor "Comment" leaves every section hidden and
		// yields an empty row.
		DataStruct.DataBase base = list.get(position);
		if (base.GetName().contentEquals("Topic")) {
			DataStruct.Topic topic = (DataStruct.Topic) base;
			// The button carries the topic so that onClick knows which id to delete.
			mDelete.setTag(topic);
			showTopic(convertView, topic);

		} else if (base.GetName().contentEquals("Comment")) {
			ImageView img = (ImageView) convertView.findViewById(R.id.e2wplay_comment_comment_listview_item_btn);
			// Only the position is stored on the reply button; no listener is attached here.
			img.setTag(position);

			DataStruct.Comment comment = (DataStruct.Comment) base;
			showComment(convertView, comment);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.e2wplay_topic_listview_item_delete_btn: {
			DataStruct.Topic info = (DataStruct.Topic) v.getTag();
			// Builds the request path from the Const credentials, the user id and the topic id;
			// the reply returns through responseListener.
			String httpRequest = "topic/Topic/delete_topic/appid/" + Const.appid + "/appkey/" + Const.appkey + "/userid/" + Const.user.userid + "/id/" + info.id;
			HttpUtils.getInstance().httpRequest(httpRequest, this);
			break;
		}
		}
	}

	@Override
	public void responseListener(String response) {
		// Null or empty replies are dropped without a toast. Others go to mHandler, which runs on
		// the looper of the thread that created the adapter, because a toast and the refresh touch
		// the UI.
		if (response != null && !response.isEmpty()) {
			Message msg = new Message();
			msg.what = RECEIVEHTTPRESPONSE;
			msg.obj = response;
			mHandler.sendMessage(msg);
		}
	}

	private static final int RECEIVEHTTPRESPONSE = 257;

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECEIVEHTTPRESPONSE: {
				String httpReceive = (String) msg.obj;
				if (httpReceive.contentEquals("error")) {
					Toast.makeText(context, "\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u68c0\u6d4b\u7f51\u7edc\u6216\u7a0d\u540e\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT).show();
					return;
				}

				JsonParser jsonParser = new JsonParser();
				try {
					// A reply that is not a JSON object, or one that has no msg, throws. The
					// exception is caught and printed, and neither the toast nor the refresh
					// happens.
					JsonObject jsonObj = (JsonObject) jsonParser.parse(httpReceive);
					if (jsonObj == null) {
						Toast.makeText(context, "\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u68c0\u6d4b\u7f51\u7edc\u6216\u7a0d\u540e\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT).show();
					} else {
						// Shows the server's msg and then asks for a refresh whatever that message
						// says.
						Toast.makeText(context, jsonObj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
						if (mUpdateCallback != null) {
							mUpdateCallback.UpdateCallback();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};

}
