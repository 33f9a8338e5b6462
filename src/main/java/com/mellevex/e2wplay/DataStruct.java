/*
 * Plain data holders for users, topics, comments and the two kinds of entries in the user's own
 * lists. All of them are inner classes, so instances are created through a DataStruct object, as
 * in (new DataStruct()).new User(). They share DataBase only for GetName, which returns the simple
 * class name so that code holding a DataBase can tell the concrete type apart.
 */
package com.mellevex.e2wplay;

import java.util.ArrayList;

public class DataStruct {
	public class DataBase {
		public String GetName(){
			return getClass().getSimpleName();
		}
	}

	public class User extends DataBase {
		public String userid;
		public String name;
		public String phone;
		public String userhead;
		public int topicCount;
		public int commentCount;
		public int infoCount;
		public String[] topic;
		public String[] comment;
		public String[] info;
	}

	public class Topic extends DataBase {
		public int id;
		public String name;
		public String title;
		public String content;
		public String time;
		public String[] img;
		public int commentCount;
		public boolean istop;
		public int praiseCount;
	}

	public class MineListComment extends DataBase {
		public int topicid;
		public int commentid;
		public String comment_content;
		public String parent_name;   // 被评论人昵称
		public String parent_content;// 被评论人内容
		public String time;
		public String parent_userhead;
	}

	public class MineListInfo extends DataBase {
		public int topicid;
		public int commentid;
		public int state;
		
		public String name;			// 用户昵称
		public String head;			// 用户头像
		
		public String comment_content;	// 自己评论内容
		public String parent_content;// 被评论人内容
		public String parent_name; 
		public String time;
	}

	public class Comment extends DataBase {
		public int id;
		public int parent;
		public int lev;
		public String content;
		public String head;	// 头像
		public String name;
		public String time;
		
		public int commentid ;
		public String parentname;
		
		/**
		 * Starts empty rather than null, so replies can be added without a check.
		 */
		public ArrayList<Comment> comment = new ArrayList<Comment>();
	}
}
