package com.zalronex.impossiball;

import static com.mellevex.e2wplay.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.Host;
import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.activity.E2WStartActivity;
import com.mellevex.e2wplay.fragment.FragmentDefault;
import com.mellevex.e2wplay.fragment.FragmentMine;
import com.mellevex.e2wplay.layout.RefreshLayout;
import com.mellevex.e2wplay.stub.CommunityServer;
import com.mellevex.east2westsdk.ChannelWrapper;
import com.mellevex.east2westsdk.platform.ExternalParam;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private CommunityServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Const.isInitSuccess;
			}
		});
		return activity;
	}

	@Test
	public void signsInWithThePermissionAlreadyHeld() throws Exception {
		MainActivity activity = start();
		assertEquals(activity, UnityPlayer.currentActivity);
		assertEquals(activity, MainActivity.getInstance());
		assertEquals("1", Const.user.userid);
	}

	@Test
	public void firstStartSignsInWhenThePermissionIsGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(null, Const.user.userid);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity.onRequestPermissionsResult(16, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Const.isInitSuccess;
			}
		});
		assertEquals("1", Const.user.userid);
	}

	@Test
	public void aDenialIsNotAskedAgainAndALaterStartOnlyLogsARationale() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// denied with "don't ask again": no rationale is due
		activity.onRequestPermissionsResult(16, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(1, count("==request the permission=="));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, count("==request the permission=="));
		assertEquals(1, count("we should explain why we need this permission!"));
		assertNull(Const.user.userid);
	}

	private static int count(String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			count += item.msg.equals(message) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theStartUsesAServerThatRunsAlreadyAndKeepsTheUser() throws Exception {
		for (int run = 0; run < 2; run++) {
			// a new run: not signed in, nothing granted yet
			Const.isInitSuccess = false;
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
			new UnityHost().play();
			assertEquals("1", Const.user.userid);
		}
	}

	@Test
	public void showBeforeSignInOnlyToasts() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).getNextStartedActivity(); // the permission's request
		activity.ShowE2WPlay();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sdk初始化中，请检查网络或稍后再试！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exitGameFinishes() throws Exception {
		MainActivity activity = start();
		activity.ExitGame();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theChannelKeysAreRead() throws Exception {
		ExternalParam param = ExternalParam.getInstance(start());
		assertEquals("", param.AdDaoyoudao);
		assertEquals("", param.MZAppKey);
		assertEquals("", param.KKAppSecret);
	}

	@Test
	public void buyReachesUnityUnpaidUnlessTheBillingPays() throws Exception {
		MainActivity activity = start();
		ShadowLog.clear();
		activity.Buy("001");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("Unity").toString().contains("UnitySendMessage CGame.OnPurchaseFailed(001)"));
		ChannelWrapper.setPaid(true);
		try {
			activity.Buy("002");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			ChannelWrapper.setPaid(false);
		}
		assertTrue(ShadowLog.getLogsForTag("Unity").toString().contains("UnitySendMessage CGame.OnPurchaseSuccess(002)"));
	}

	@Test
	public void e2wPlayOpensOnTheTopicListAndGoesBack() throws Exception {
		MainActivity activity = start();
		activity.ShowE2WPlay();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(E2WStartActivity.class.getName(), intent.getComponent().getClassName());
		E2WStartActivity community = Robolectric.buildActivity(E2WStartActivity.class, intent).setup().get();
		View list = community.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container).getView();
		assertTrue(list.findViewById(R.id.e2wplay_fragment_topic_default_swipe) instanceof RefreshLayout);
		assertTrue(list.findViewById(R.id.e2wplay_fragment_topic_default_listview) instanceof ListView);
		assertEquals("社区", ((TextView) list.findViewById(R.id.e2wplay_top_name)).getText().toString());

		community.findViewById(R.id.e2wplay_top_user_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(community.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container) instanceof FragmentMine);
		community.findViewById(R.id.e2wplay_mine_top_back_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(community.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container) instanceof FragmentDefault);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return community.findViewById(R.id.e2wplay_top_user_btn).isEnabled();
			}
		});
		community.findViewById(R.id.e2wplay_top_user_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(community.getSupportFragmentManager().findFragmentById(R.id.ew2play_start_fragment_container) instanceof FragmentMine);
	}
}
