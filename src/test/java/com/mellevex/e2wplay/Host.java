package com.mellevex.e2wplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mellevex.e2wplay.stub.CommunityServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh community server stand-in on the proxy port, the app's state
 * cleared, a device id, and waiting for the app's background requests.
 */
public class Host {
	public static final String KEY = "3205d0abff1c7416d49947c74e917024";

	public static CommunityServer startServer() throws Exception {
		Const.isInitSuccess = false;
		Const.user = (new DataStruct()).new User();
		Const.httpImage.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CommunityServer server = new CommunityServer(Integer.parseInt(System.getProperty("http.proxyPort")));
		server.start();
		return server;
	}

	/** Runs the main looper, the clock going on, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	/** The server's answer to a request that another player's app sends. */
	public static String call(String request) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://203.0.113.10/api/index.php/" + request).openConnection();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	/** Signs the app in as E2WPlay.init does, and answers the user id. */
	public static String signIn() throws Exception {
		E2WPlay.init(RuntimeEnvironment.getApplication(), "1000", KEY);
		waitFor(() -> Const.isInitSuccess);
		return Const.user.userid;
	}
}
