package com.mellevex.e2wplay.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellevex.e2wplay.DataStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the lists rest on: pinned topics first, and replies under what they answer. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	private static DataStruct.Topic topic(String title, boolean pinned) {
		DataStruct.Topic topic = new DataStruct().new Topic();
		topic.title = title;
		topic.istop = pinned;
		return topic;
	}

	private static String titles(ArrayList<DataStruct.DataBase> list) {
		StringBuilder sb = new StringBuilder();
		for (DataStruct.DataBase base : list) {
			sb.append(((DataStruct.Topic) base).title);
		}
		return sb.toString();
	}

	@Test
	public void pinnedTopicsGoFirstAndTheOthersAfterWhatIsShownInTheirOrder() {
		FragmentDefault fragment = new FragmentDefault();
		fragment.mList = new ArrayList<DataStruct.DataBase>(Arrays.asList(topic("X", false)));
		fragment.sortTopSort(new ArrayList<DataStruct.DataBase>(
				Arrays.asList(topic("A", false), topic("B", true), topic("C", false), topic("D", true))));
		assertEquals("BDXAC", titles(fragment.mList));
	}

	private static DataStruct.Comment comment(int id, int parent) {
		DataStruct.Comment comment = new DataStruct().new Comment();
		comment.commentid = id;
		comment.parent = parent;
		return comment;
	}

	@Test
	public void aReplyGoesUnderTheCommentItAnswersAtAnyDepth() {
		FragmentTopicInfo fragment = new FragmentTopicInfo();
		DataStruct.Comment top = comment(1, 0), reply = comment(2, 1), deeper = comment(3, 2), second = comment(4, 1);
		for (DataStruct.Comment c : Arrays.asList(reply, deeper, second, comment(5, 9))) {
			fragment.parseComment(top, c);
		}
		assertEquals(Arrays.asList(reply, second), top.comment);
		assertEquals(Arrays.asList(deeper), reply.comment);
		assertTrue(deeper.comment.isEmpty() && second.comment.isEmpty());
	}
}
