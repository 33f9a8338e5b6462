/*
 * Turns a mixed list of MineListInfo and MineListComment entries into rows of the user's own list.
 * getView inflates or reuses a row and looks up its views into the adapter's fields. It then calls
 * showInfoList or showCommentList depending on the entry's simple class name. Those methods write
 * into the fields, so they must run right after getView sets them. Any exception while filling a
 * row is printed, and the remaining views of that row keep whatever they held before.
 */
package com.mellevex.e2wplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellevex.e2wplay.util.TimeUtils;
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MineListAdapter extends BaseAdapter
{
	/**
	 * Empty; it is only stored as the row's tag, and views are looked up again on every call.
	 */
	static class ViewHolder {
		
		
	}

	/**
	 * Must hold only MineListInfo and MineListComment entries, because getView casts each entry to
	 * one of the two.
	 */
	public ArrayList<DataStruct.DataBase> list = null;
	private ImageLoader mImageLoader;
	public Context context;
	
	public LayoutInflater mLayoutInflater;	// 对象转换
	protected TextView mTextViewContentComment;	// 评论内容
	protected TextView mTextViewContent;		// 被评论内容
	protected TextView mTextViewTime;			// 创建时间
	protected TextView mTextViewName;			// 楼主
	protected TextView mTextViewState;
	protected CircleImageView mImageViewHead; 	// 头像
	
	public MineListAdapter(Context context, ArrayList<DataStruct.DataBase> list)
	{
		this.context = context;
		this.list = list;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return this.list.size();
	}

	/**
	 * Returns null, and getItemId returns 0, for every position, so rows cannot be looked up
	 * through these.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.e2wplay_listview_mine_list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 控件初始化
		mTextViewName = (TextView) convertView.findViewById(R.id.e2wplay_mine_list_listview_item_user_text);
		mTextViewContentComment = (TextView) convertView.findViewById(R.id.e2wplay_mine_list_listview_item_content_comment_text);
		mTextViewContent = (TextView) convertView.findViewById(R.id.e2wplay_mine_list_listview_item_content_text);
		mTextViewTime = (TextView) convertView.findViewById(R.id.e2wplay_mine_list_listview_item_time_text);
		mTextViewState = (TextView) convertView.findViewById(R.id.e2wplay_comment_comment_listview_item_text);
		
		mImageViewHead = (CircleImageView) convertView.findViewById(R.id.e2wplay_mine_list_listview_item_user_head);
		// Reset to the default icon first so that a reused row does not keep the previous entry's
		// avatar when the new entry has none.
		mImageViewHead.setImageResource(R.drawable.e2wplay_user_icon_normal);
		// A new loader is built every time a row is bound.
		mImageLoader = new ImageLoader(context);
		mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);
		
		DataStruct.DataBase db = this.list.get(position);
		// Anything not named MineListInfo is treated as a MineListComment.
		if (db.GetName().contentEquals("MineListInfo")){
			showInfoList((DataStruct.MineListInfo)db);
		} else {
			showCommentList((DataStruct.MineListComment)db);
		}
		return convertView;
	}
	
	public void showInfoList(DataStruct.MineListInfo data)
	{

		try
		{
			mTextViewName.setText(data.name);				// 用户昵称
			mTextViewContentComment.setText(data.comment_content);	// 我的评论内容
			String content = data.parent_content;			// 新增String变量，使内容不会被覆盖，备用
			// Example: parent_name "A" and parent_content "hi" show as "A:hi"; an empty name shows
			// only the content, and a null name throws, which skips the rest of the row.
			if (!data.parent_name.isEmpty()) {
				content = data.parent_name + ":" + data.parent_content; // 水帖主评论转载内容
			}
			mTextViewContent.setText(content);
			
			// 判断时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time must match yyyy-MM-dd HH:mm:ss; otherwise parse throws and the state label
			// and avatar are left unset.
			Date date = sdf.parse(data.time.toString());
			mTextViewTime.setText(TimeUtils.format(date));
			
			// State 0 is labelled as a topic and every other value as a comment.
			switch (data.state) {
				case 0: {
					mTextViewState.setText(R.string.e2wplay_mine_list_topic_text);
					break;
				} default:{
					mTextViewState.setText(R.string.e2wplay_mine_list_comment_text);
					break;
				}
			}
			// 头像
			if (data.head != null && data.head.compareTo("NULL") != 0 && !data.head.isEmpty())
				mImageLoader.DisplayImage(Const.urlImage + data.head, mImageViewHead);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void showCommentList(DataStruct.MineListComment data){
		try {
			mTextViewName.setText(data.parent_name);				// 被评论人昵称
			mTextViewContentComment.setText(data.comment_content);	// 我的评论内容
			mTextViewContent.setText(data.parent_content);
			// Comment entries always get the topic label, while showInfoList chooses the label
			// from state.
			mTextViewState.setText(R.string.e2wplay_mine_list_topic_text);
			
			// 判断时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(data.time.toString());
			mTextViewTime.setText(TimeUtils.format(date));
			
			// The avatar loads only when the path is non-null, not the literal "NULL" and
			// non-empty; the path is then appended to Const.urlImage.
			if (data.parent_userhead != null && data.parent_userhead.compareTo("NULL") != 0 && !data.parent_userhead.isEmpty())
				mImageLoader.DisplayImage(Const.urlImage + data.parent_userhead, mImageViewHead);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
