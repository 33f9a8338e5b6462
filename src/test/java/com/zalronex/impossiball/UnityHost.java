package com.zalronex.impossiball;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mellevex.e2wplay.Const;
import com.mellevex.e2wplay.Host;
import com.mellevex.e2wplay.stub.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: Robolectric is the Android host, and this does Unity's part and no more. It launches
 * MainActivity with READ_PHONE_STATE granted and a device id, the community server stand-in behind
 * the proxy (started here unless one runs already), then calls the MainActivity methods named in
 * -Dcalls in order, as Unity's scripts call them by name ("Buy=001" passes an argument), launches
 * the activity that a call starts, and prints the toasts and what reaches Unity.
 *
 * mvn -q test -Dtest=UnityHost -Dcalls="ShowE2WPlay Buy=001 ExitGame"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private int logs, toasts;

	@Test
	public void play() throws Exception {
		CommunityServer server = null;
		try {
			server = Host.startServer();
		} catch (BindException e) {
			System.out.println("using the community server already on the proxy port");
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Const.isInitSuccess;
			}
		});
		System.out.println("signed in as user " + Const.user.userid);
		for (String call : System.getProperty("calls", "ShowE2WPlay Buy=001 ExitGame").trim().split("\\s+")) {
			String[] nameArg = call.split("=", 2);
			System.out.println("> " + call);
			for (Method method : MainActivity.class.getMethods()) {
				if (method.getName().equals(nameArg[0]) && method.getParameterTypes().length == nameArg.length - 1) {
					Object[] args = nameArg.length == 1 ? new Object[0]
							: new Object[] { method.getParameterTypes()[0] == int.class ? Integer.valueOf(nameArg[1]) : nameArg[1] };
					method.invoke(activity, args);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
				System.out.println("  started " + started.getComponent().getShortClassName());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			print();
			if (activity.isFinishing()) {
				System.out.println("  the game has ended");
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	private void print() {
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (; logs < unity.size(); logs++) {
			System.out.println("  Unity: " + unity.get(logs).msg);
		}
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
