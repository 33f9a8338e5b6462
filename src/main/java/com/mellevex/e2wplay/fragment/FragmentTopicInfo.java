/*
 * Shows one forum topic: a list header with the author, time, title, text, praise count and
 * photos, followed by its comments with replies nested under them. onActivityCreated builds the
 * header and footer, reads the topic id from the arguments and sends the topic request. The reply
 * comes back through responseListener and is posted to mHandler, which calls parseJson to fill the
 * header and views and to put top-level comments into mList. The praise icon sends its own
 * request, and that reply reaches the same handler under a different message code. onClicked opens
 * the comment-publishing screen for the topic, or for one comment in the list.
 */
package com.mellevex.e2wplay.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.mellevex.e2wplay.widget.CircleImageView;
import com.mellevex.e2wplay.widget.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Serves as the refresh layout's load listener, the callback for the topic request, and the list's
 * item click listener.
 */
public class FragmentTopicInfo extends BaseFragment implements RefreshLayout.OnLoadListener, HttpUtils.HttpCallback, AdapterView.OnItemClickListener {

    /**
     * Backed by mList, so the handler calls notifyDataSetChanged after parseJson has appended
     * comments.
     */
    MyAdapter adapter;
    public View mView;
    public ListView mListview;
    public RefreshLayout mSwipeRefreshLayout;
    /**
     * Holds only top-level comments (parent 0). Replies live inside their ancestors' comment
     * lists, and onClicked uses positions in this list to pick a comment.
     */
    public ArrayList<DataStruct.DataBase> mList;
    public View mListViewFooter;
    protected TextView mTextViewTopName;
    protected TextView mTextViewName;
    protected TextView mTextViewTime;
    protected TextView mTextViewTitle;
    protected TextView mTextViewContent;
    protected TextView mTextViewPraiseCount;
    protected ImageView mImageViewPraise;
    protected CircleImageView mImageViewHead;
    protected RelativeLayout mLayout;
    private ImageLoader mImageLoader;
    private boolean ispraise = false;
    /**
     * Stays 0 when the arguments are missing. It goes into both request paths and into each bundle
     * passed to the comment screen.
     */
    protected int mTopicId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.e2wplay_fragment_topic_info, container,
                false);
        mSwipeRefreshLayout = (RefreshLayout) mView
                .findViewById(R.id.e2wplay_fragment_topic_info_swipe);
        mListview = (ListView) mView
                .findViewById(R.id.e2wplay_fragment_topic_info_listview);
        mSwipeRefreshLayout.setListView(mListview);
        mListview.setOnItemClickListener(this);
        // This view sits in the fragment layout, not in the list header, and parseJson sets it to
        // the topic title.
        mTextViewTopName = (TextView) mView.findViewById(R.id.e2wplay_topic_info_top_name);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner shows while the topic request, sent at the end of this method, is running.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnLoadListener(this);
        mList = new ArrayList<DataStruct.DataBase>();
        adapter = new MyAdapter(getActivity(), mList);
        adapter.setOnDateGetListener(onDateGetListener);
        View chead = LayoutInflater.from(getActivity()).inflate(
                R.layout.e2wplay_listview_topicinfo_header, null, false);
        // The header is not selectable, so it is not treated as a list item. It and the footer are
        // added before setAdapter, which older Android releases require.
        mListview.addHeaderView(chead, null, false);
        mTextViewName = (TextView) chead.findViewById(R.id.e2wplay_listview_topicinfo_name_text);
        mTextViewTime = (TextView) chead.findViewById(R.id.e2wplay_listview_topicinfo_time_text);
        mTextViewTitle = (TextView) chead.findViewById(R.id.e2wplay_listview_topicinfo_title_text);
        mTextViewContent = (TextView) chead
                .findViewById(R.id.e2wplay_listview_topicinfo_content_text);
        mListViewFooter = LayoutInflater.from(getActivity()).inflate(
                R.layout.e2wplay_listview_footer, null, false);
        mListview.addFooterView(mListViewFooter);
        mSwipeRefreshLayout.setListViewFooter(mListViewFooter);
        // The footer stays hidden until a load shows it, and the handler hides it again after each
        // topic reply.
        mListViewFooter.setVisibility(View.GONE);
        mSwipeRefreshLayout.setOnLoadListener(this);
        mListview.setAdapter(adapter);
        // Container in the header that parseJson appends one ImageView to for each photo.
        mLayout = (RelativeLayout) chead.findViewById(R.id.e2wplay_listview_topicinfo_2_layout);
        mImageLoader = new ImageLoader(getActivity());
        // The loader's default image is shared state: parseJson switches it to a picker drawable
        // before loading photos, so later loads use that one.
        mImageLoader.setDefaultImage(R.drawable.e2wplay_user_icon_normal);
        mImageViewHead = (CircleImageView) chead
                .findViewById(R.id.e2wplay_listview_topicinfo_head_img);
        // The placeholder is set first, so an image shows even when no head path is usable or the
        // load fails.
        mImageViewHead.setImageResource(R.drawable.e2wplay_user_icon_normal);
        // Loads the signed-in user's head only when the path is non-null, not the literal "NULL"
        // and not empty; the path is appended to the server's public folder.
        if (Const.user.userhead != null && Const.user.userhead.compareTo("NULL") != 0
                && !Const.user.userhead.isEmpty())
            mImageLoader.DisplayImage("http://203.0.113.10/wk/e2wbbsserver/public/" + Const.user.userhead, mImageViewHead);
        mImageViewPraise = (ImageView) chead.findViewById(R.id.e2wplay_listview_topicinfo_link_img);
        mImageViewPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is sent only while ispraise is false. It is set here, so a second tap
                // sends nothing while the first is pending, and stays true only after a successful
                // reply or when the topic's load reports this topic as already praised.
                if (ispraise == false) {
                    ispraise = true;
                    // The path carries the app credentials, the user id and the topic id; for
                    // topic 7 it ends in /id/7.
                    String url = "praise/Praise/praise/appid/" + Const.appid + "/appkey/"
                            + Const.appkey + "/userid/" + Const.user.userid + "/id/" + mTopicId;
                    HttpUtils.getInstance().httpRequest(url, new HttpUtils.HttpCallback() {
                        @Override
                        public void responseListener(String data) {
                            if (data != null && !data.isEmpty()) {
                                Message msg = new Message();
                                // what 0 selects the praise branch of mHandler.
                                msg.what = 0;
                                msg.obj = data;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                }
            }
        });
        mTextViewPraiseCount = (TextView) chead
                .findViewById(R.id.e2wplay_listview_topicinfo_link_text);
        Bundle args = getArguments();
        // A null Bundle throws here and the catch leaves mTopicId at 0. A missing key also gives
        // 0, because getInt defaults to it.
        try {
            mTopicId = args.getInt("topicId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent only after every header view has been found, since parseJson writes to them when
        // the reply arrives.
        String url = "login/Index/topic/appid/" + Const.appid + "/appkey/" + Const.appkey
                + "/userid/" + Const.user.userid + "/id/" + mTopicId;
        HttpUtils.getInstance().httpRequest(url, this);
    }

    /**
     * These lifecycle overrides only defer to the superclass.
     */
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
    public void onLoad() {
        // A load-more gesture fetches nothing; it only clears the loading state, so the list has
        // no further pages.
        mSwipeRefreshLayout.setLoading(false);
    }

    @Override
    public void responseListener(String data) {
        // Null or empty replies are dropped. Both the "error" literal and JSON bodies are
        // forwarded to the handler.
        if (data != null && !data.isEmpty()) {
            Message msg = new Message();
            msg.what = Const.REFRESH_COMPLETE;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    // Attaches the reply to the comment it answers, searching nested replies recursively.
    public void parseComment(DataStruct.Comment parent, DataStruct.Comment c) {
        // A reply is checked against every node, depth first. For a top-level comment 5 with reply
        // 8 (parent 5) and reply 9 (parent 8), reply 9 misses 5, recurses into 8 and is added
        // there. A reply is found only if the comment it answers was attached first, so replies
        // must come after their parents in the server's array.
        if (parent.commentid == c.parent) {
            parent.comment.add(c);
        } else {
            for (int i = 0; i < parent.comment.size(); i++)
                parseComment(parent.comment.get(i), c);
        }

    }

    /**
     * Replies are routed here so their view work runs on the thread that created the handler,
     * whatever thread the callback ran on. what 0 carries the praise reply and
     * Const.REFRESH_COMPLETE the topic load. The literal "error" means the request failed; anything else is parsed as JSON.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the user has left this screen has nothing to show on.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    String data = (String) msg.obj;
                    // Reset before parsing, so an error reply, a nonzero code or a parse failure
                    // leaves the icon tappable again. Only code 0 sets it back to true.
                    ispraise = false;
                    if (data.compareTo("error") == 0) {
                        Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        JsonParser parse = new JsonParser();
                        try {
                            JsonObject json = (JsonObject) parse.parse(data);
                            // The server's msg is shown whatever the code is.
                            Toast.makeText(getActivity(), json.get("msg").getAsString(),
                                    Toast.LENGTH_SHORT).show();
                            // Any code but 0 is a praise that did not happen: only its msg shows.
                            if (Integer.valueOf(json.get("code").getAsString()) != 0) {
                                break;
                            }
                            mImageViewPraise
                                    .setImageResource(R.drawable.e2wplay_topic_like_highlight);
                            // The count is read back from the text view that parseJson filled from
                            // praisenumber, so "12" becomes "13". Text that is not a number
                            // throws, and the catch leaves both the count and ispraise as they
                            // are.
                            int count = Integer.valueOf(mTextViewPraiseCount.getText().toString());
                            count++;
                            mTextViewPraiseCount.setText(count + "");
                            ispraise = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                    break;
                case Const.REFRESH_COMPLETE: {
                    // Ends the loading state and hides the footer before the reply is inspected,
                    // so both are cleared even for an error reply.
                    mSwipeRefreshLayout.setLoading(false);
                    mListViewFooter.setVisibility(View.GONE);
                    String data = (String) msg.obj;
                    if (data.compareTo("error") == 0) {
                        Toast.makeText(getActivity(), "数据错误，请检测网络或稍后重试！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        parseJson(data);
                        // Redraws the list after parseJson has appended the top-level comments to
                        // mList.
                        adapter.notifyDataSetChanged();
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The drawable must be a BitmapDrawable, or the cast throws.
     */
    public Bitmap getImageBitmap(ImageView img) {
        BitmapDrawable bmpDraw = (BitmapDrawable) img.getDrawable();
        return bmpDraw.getBitmap();
    }

    /**
     * With code 0, fills the header, adds the photos and builds the comment tree; with any other
     * code, only the server's msg is shown. A missing field or wrong type throws into the final
     * catch, and views set before that point keep their new values.
     */
    public void parseJson(String data) {
        JsonParser parse = new JsonParser();
        try {
            JsonObject json = (JsonObject) parse.parse(data);
            if (json == null) {
                Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
            } else {
                // code is read as a string and then parsed, so both "0" and 0 in the JSON are
                // accepted.
                int code = Integer.valueOf(json.get("code").getAsString());
                if (code == 0) {
                    JsonObject msg = (JsonObject) json.get("msg");
                    JsonObject topic = (JsonObject) msg.get("topic");
                    String name = topic.get("name").getAsString();
                    // The author's name is compared with the signed-in user's id; when they match,
                    // a string resource is shown in place of the name.
                    if (name.contentEquals(Const.user.userid)) {
                        mTextViewName.setText(R.string.e2wplay_top_mine_name_string);
                    } else {
                        mTextViewName.setText(name);
                    }
                    mTextViewTime.setText(topic.get("time").getAsString());
                    mTextViewTitle.setText(topic.get("title").getAsString());
                    mTextViewContent.setText(topic.get("content").getAsString());
                    // Stored as text that the praise branch of the handler later reads back and
                    // increments.
                    mTextViewPraiseCount.setText(topic.get("praisenumber").getAsInt() + "");
                    mTextViewTopName.setText(topic.get("title").getAsString());
                    // Any nonzero ispraise value counts as already praised.
                    ispraise = (topic.get("ispraise").getAsInt() == 0) ? false : true;
                    if (ispraise)
                        mImageViewPraise.setImageResource(R.drawable.e2wplay_topic_like_highlight);
                    // Starts at the content view's id, so the first photo is placed below the
                    // text.
                    int savId = mTextViewContent.getId();
                    String photo = topic.get("photo").getAsString();
                    // The pipe is escaped because split takes a regex. "a.jpg|b.jpg" gives two
                    // paths; an empty photo string gives one empty entry, which the loop skips.
                    String[] purls = photo.split("\\|");
                    // Photos are stacked one below the other, starting under the content text.
                    for (int i = 0; i < purls.length; i++) {
                        if (purls[i] != null) {
                            if(!purls[i].isEmpty()) {
                                ImageView imageView = new ImageView(getActivity());
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.addRule(RelativeLayout.BELOW, savId);
                                // Each photo gets a distinct id that the next photo's BELOW rule
                                // refers to. i also counts skipped empty entries, so ids never
                                // repeat.
                                imageView.setId(i + 33);
                                imageView.setLayoutParams(lp);
                                lp.leftMargin = 20;
                                lp.rightMargin = 20;
                                mLayout.addView(imageView);
                                String url = "http://203.0.113.10/wk/e2wbbsserver/public/" + purls[i];
                                mImageLoader.setDefaultImage(R.drawable.e2wplay_image_picker_add);
                                mImageLoader.DisplayImage(url, imageView);
                                // The next photo is anchored below this one, which stacks them in
                                // order.
                                savId = imageView.getId();
                                // Toggles between the screen-sized image and the original size.
                                // Each photo keeps its own picture, read again on each tap that
                                // enlarges it so a picture that loaded since is used, and its own
                                // flag.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    private Bitmap bp;
                                    private boolean mImageScale = false;

                                    @Override
                                    public void onClick(View v) {
                                        ImageView img = (ImageView) v;
                                        if (!mImageScale)
                                            bp = getImageBitmap(img);
                                        int width = bp.getWidth();
                                        int height = bp.getHeight();
                                        float scaleWidth = 1;
                                        float scaleHeight = 1;
                                        WindowManager windowManager = getActivity()
                                                .getWindowManager();
                                        int w = windowManager.getDefaultDisplay().getWidth();
                                        int h = windowManager.getDefaultDisplay().getHeight();
                                        // First tap stretches the bitmap to the screen: 540x960 on
                                        // a 1080x1920 display gives 2.0 on both axes. The next tap
                                        // leaves the scale at 1, which redraws bp at its stored
                                        // size.
                                        if (mImageScale == false) {
                                            scaleWidth = ((float) w) / width;
                                            scaleHeight = ((float) h) / height;
                                        }
                                        Log.e("000", "w:" + w + "\nh:" + h);
                                        Log.e("000", "width:" + width + "\nheight:" + height);
                                        Log.e("000", "scaleWidth:" + scaleWidth + "\nscaleHeight:"
                                                + scaleHeight);
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(scaleWidth, scaleHeight);
                                        // The filter flag smooths the scaled pixels. bp itself is
                                        // left unchanged, so the shrink tap can redraw from it.
                                        Bitmap resizeBmp = Bitmap.createBitmap(bp, 0, 0, width,
                                                height, matrix, true);
                                        img.setImageBitmap(resizeBmp);
                                        mImageScale = !mImageScale;
                                    }
                                });
                            }
                        }
                    }
                    // A missing comment key gives null and only a log line; the header is still
                    // filled.
                    JsonArray comment = (JsonArray) msg.get("comment");
                    if (comment != null) {
                        ArrayList<DataStruct.Comment> mSubList = new ArrayList<DataStruct.Comment>();
                        // Each comment with parent 0 goes straight into mList; every other comment
                        // waits in mSubList until all top-level comments exist.
                        for (int k = 0; k < comment.size(); k++) {
                            JsonObject dd = (JsonObject) comment.get(k);
                            DataStruct.Comment c = new DataStruct().new Comment();
                            c.parent = dd.get("parent").getAsInt();
                            c.name = dd.get("name").getAsString();
                            c.commentid = dd.get("commentid").getAsInt();
                            c.id = dd.get("id").getAsInt();
                            c.content = dd.get("content").getAsString();
                            c.time = dd.get("time").getAsString();
                            c.parentname = dd.get("parentname").getAsString();
                            c.lev = dd.get("lev").getAsInt();
                            c.head = dd.get("head").getAsString();
                            if (c.parent == 0) {
                                mList.add(c);
                            } else {
                                mSubList.add(c);
                            }
                        }
                        // Every reply is tried against every top-level tree, and parseComment
                        // places it where its parent id matches.
                        for (int i = 0; i < mList.size(); i++) {
                            DataStruct.Comment parent = (DataStruct.Comment) mList.get(i);
                            for (int j = 0; j < mSubList.size(); j++) {
                                DataStruct.Comment c = mSubList.get(j);
                                parseComment(parent, c);
                            }
                        }

                    } else {
                        Log.e("000", "commentArr is null!!!!!");
                    }
                } else {
                    // A nonzero code shows the server's msg and leaves the views untouched.
                    Toast.makeText(getActivity(), json.get("msg").getAsString(), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure ends with a generic toast; comments and photos already
            // added stay in place.
            Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClicked(int id, View v) {
        switch (id) {
            // Opens the comment screen for the topic itself, so the bundle carries only the topic
            // id.
            case R.id.e2wplay_common_pub_comment_btn: {
                Bundle bd = new Bundle();
                bd.putInt("topicId", mTopicId);
                onDateGetListener.onOpenTopicInfo("FragmentPublishComment", bd);
            }
            break;
            case R.id.e2wplay_comment_comment_listview_item_btn: {
                // The button's tag is read as an Integer index into mList, and that comment's id
                // is added so the new comment answers it.
                int position = (Integer) v.getTag();
                Bundle bd = new Bundle();
                bd.putInt("topicId", mTopicId);
                bd.putInt("commentId", ((DataStruct.Comment) mList.get(position)).commentid);
                onDateGetListener.onOpenTopicInfo("FragmentPublishComment", bd);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Row taps do nothing; comments are answered through the buttons handled in onClicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
