/*
 * Drives FacebookInterface through login, like checks, friend paging, profile picture downloads
 * and page opening under Robolectric, and checks the engine callbacks each step produces. Each
 * test starts logged out, with account 100/Ann set on LoginManager and an empty GraphRequest
 * graph, then builds MainActivity and initializes the interface. Callbacks are read back in order
 * from log lines tagged engine. Work posted to the main looper only runs when idle() drains it, so
 * every assert comes after an idle.
 */
package com.bradaza.lib.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bradaza.tools.Device;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.renroto.goosebumps.FirstActivity;
import com.renroto.goosebumps.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookInterfaceTest {
	/**
	 * Prefix of each FacebookInterface engine line; engine() strips it so lists compare as short
	 * calls such as LoginDidFinish(2).
	 */
	private static final String FB = "FacebookInterface.nativeFacebook";
	private MainActivity activity;

	@Before
	public void setUp() {
		// Marks set-up as done, so the MainActivity built below keeps running instead of being
		// sent through FirstActivity.
		FirstActivity.mainActivityLaunched = true;
		// Logging out and resetting the account and graph keeps each test's callbacks free of
		// state from earlier tests.
		LoginManager.getInstance().logOut();
		LoginManager.setAccount("100", "Ann");
		GraphRequest.clearGraph();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FacebookInterface.initInterface();
	}

	private static void idle() {
		// Runs the tasks waiting on the main looper; callbacks the interface posts there don't
		// reach the engine until this runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps only the FacebookInterface lines, in log order with the prefix removed; nothing is
	 * cleared between calls, so each call returns every line so far.
	 */
	private static List<String> engine() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			if (item.msg.startsWith(FB)) {
				calls.add(item.msg.substring(FB.length()));
			}
		}
		return calls;
	}

	private static void login() {
		// Asks for two permissions; afterwards hasPermission reports only those that were asked
		// for and granted.
		FacebookInterface.login(new String[] { "public_profile", "user_friends" });
		idle();
	}

	@Test
	public void loginGrantsAskedPermissionsAndLogoutClearsThem() {
		login();
		assertTrue(FacebookInterface.isLoggedIn());
		assertTrue(FacebookInterface.hasPermission("user_friends"));
		assertFalse(FacebookInterface.hasPermission("email"));
		assertEquals("100", FacebookInterface.getUserId());
		assertEquals("Ann", FacebookInterface.getUserName());
		// A successful login reports the profile first, then LoginDidFinish with code 2.
		assertEquals(Arrays.asList("ProfileDidBecomeAvailable()", "LoginDidFinish(2)"), engine());

		FacebookInterface.logout();
		idle();
		assertFalse(FacebookInterface.isLoggedIn());
		assertFalse(FacebookInterface.hasPermission("user_friends"));
		assertEquals("", FacebookInterface.getUserId());
		assertEquals("", FacebookInterface.getUserName());
		// Logout sends no callback: the count stays at the two lines from login.
		assertEquals(2, engine().size());
	}

	@Test
	public void loginWithoutAccountIsCancelled() {
		// With no account the login ends with code 1 and no profile line.
		LoginManager.setAccount(null, null);
		login();
		assertFalse(FacebookInterface.isLoggedIn());
		assertEquals(Arrays.asList("LoginDidFinish(1)"), engine());
	}

	@Test
	public void likeCheckFindsOnlyLikedPageAndFailsLoggedOut() {
		GraphRequest.addLike("100", "page1");
		// Checked before login, the like check is reported with code 2.
		FacebookInterface.checkLikes("page1");
		idle();
		login();
		// After login, page1, which user 100 likes, gives 0 and page2 gives 1; results arrive in
		// the order the checks were made.
		FacebookInterface.checkLikes("page1");
		FacebookInterface.checkLikes("page2");
		idle();
		assertEquals(Arrays.asList("LikeCheckDidFinish(2)", "ProfileDidBecomeAvailable()", "LoginDidFinish(2)",
				"LikeCheckDidFinish(0)", "LikeCheckDidFinish(1)"), engine());
	}

	@Test
	public void friendsDownloadPagesUntilShortPage() {
		// Five friends of user 100, with ids 201 to 205 and names Friend1 to Friend5.
		for (int i = 1; i <= 5; i++) {
			GraphRequest.addFriend("100", "20" + i, "Friend" + i);
		}
		login();
		// Pages of 2 from offset 0 give pages of 2, 2 and 1; the short page ends the download,
		// reported once after the two login lines.
		FacebookInterface.downloadFriends(0, 2);
		idle();
		assertEquals("FriendListDidFinishDownloading(true)", engine().get(2));
		assertEquals(3, engine().size());

		String[] list = FacebookInterface.getFriendList();
		// The list is flat id, name pairs: 5 friends give 10 entries.
		assertEquals(10, list.length);
		for (int i = 0; i < list.length; i += 2) {
			// Each name is rebuilt from its id: 203 minus its first two digits is 3, giving
			// Friend3.
			assertEquals("Friend" + list[i].substring(2), list[i + 1]);
		}
	}

	@Test
	public void profilePictureIsDownloadedIntoStorage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x3 PNG served from a local HTTP server; port 0 lets the system pick a free port.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			GraphRequest.setPicture("100", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
			login();
			FacebookInterface.downloadProfileImage("100", 50, 50, true);
			// User 999 has no picture, so its failure is reported before 100's download ends.
			FacebookInterface.downloadProfileImage("999", 50, 50, true);
			String done = "ProfilePictureDidFinishDownloading(100, true)";
			// The download finishes asynchronously, so this polls up to 500 rounds of 20 ms (10
			// s), idling each round so the posted callback can run.
			for (int i = 0; i < 500 && !engine().contains(done); i++) {
				Thread.sleep(20);
				idle();
			}
			assertEquals(Arrays.asList("ProfileDidBecomeAvailable()", "LoginDidFinish(2)",
					"ProfilePictureDidFinishDownloading(999, false)", done), engine());

			// A picture the server does not have is reported failed once, and the saved one stays
			GraphRequest.setPicture("100", "http://127.0.0.1:" + server.getAddress().getPort() + "/none.png");
			FacebookInterface.downloadProfileImage("100", 50, 50, true);
			// No success line to wait for here, so it waits a fixed 25 rounds of 20 ms (0.5 s)
			// before counting failures.
			for (int i = 0; i < 25; i++) {
				Thread.sleep(20);
				idle();
			}
			assertEquals(1, Collections.frequency(engine(), "ProfilePictureDidFinishDownloading(100, false)"));
			// Pictures are saved as Resources/<id>_<width>x<height> under the storage path; width
			// 4 shows the first picture was kept after the failed one.
			File file = new File(Device.getStoragePath() + "/Resources/100_50x50");
			assertEquals(4, BitmapFactory.decodeFile(file.getPath()).getWidth());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void facebookPageOpensUrlWhenNoAppHandlesIt() {
		// With nothing else handling the page, the interface starts an ACTION_VIEW of the URL from
		// the activity.
		FacebookInterface.openFacebookPage("page1", "https://facebook.com/page1");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://facebook.com/page1", intent.getDataString());
	}
}
