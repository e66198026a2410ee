/*
 * Drives the settings screen and the two web screens, and the ends of a session. It covers the
 * settings buttons, the manual and reset pages, the token being cleared when a screen stops, the
 * removal of cached copies when the application starts, and the two forms of the ffmpeg overlay
 * command.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	private static String next(android.app.Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theSettingsButtons() throws Exception {
		app.accessToken = "token";
		A_Set set = Robolectric.buildActivity(A_Set.class).setup().get();
		set.findViewById(R.id.button_modify).performClick();
		assertEquals(A_Modify.class.getName(), next(set));
		set.findViewById(R.id.button_manual).performClick();
		Intent browser = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example/bi.jsp", browser.getDataString());

		// Two plain files and one folder: clearing deletes only files, so the toast counts 2 and
		// the folder is left.
		new File(Myapp.SAVE_PATH, "a").createNewFile();
		new File(Myapp.SAVE_PATH, "b.jpg").createNewFile();
		new File(Myapp.SAVE_PATH, "folder").mkdir();
		set.findViewById(R.id.button_clear).performClick();
		assertEquals("已删除2个缓存文件！", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "folder" }, new File(Myapp.SAVE_PATH).list());

		// Logging out finishes the screen and empties the token, so a list opened next sends the
		// user to the login screen.
		set.findViewById(R.id.button_logout).performClick();
		assertTrue(set.isFinishing());
		assertEquals("", app.accessToken);
		A_List list = Robolectric.buildActivity(A_List.class).setup().get();
		assertEquals(A_Login.class.getName(), next(list));
	}

	@Test
	public void theWebPagesLoadAndTheManualNeedsALogin() {
		// The manual page loads its URL and also starts the login screen.
		A_Manual manual = Robolectric.buildActivity(A_Manual.class).setup().get();
		assertEquals("http://www.vendor.example/bi.jsp", shadowOf((WebView) manual.findViewById(R.id.web)).getLastLoadedUrl());
		assertEquals(A_Login.class.getName(), next(manual));
		A_Forget forget = Robolectric.buildActivity(A_Forget.class).setup().get();
		assertEquals("https://203.0.113.10:8085/Pass/Reset", shadowOf((WebView) forget.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void theSessionEndsInTheBackgroundAndCopiesGoAtStart() throws Exception {
		app.accessToken = "token";
		ActivityController<A_Set> set = Robolectric.buildActivity(A_Set.class).setup();
		assertEquals("token", app.accessToken);
		// Stopping the screen ends the session, while setup() alone kept the token.
		set.pause().stop();
		assertEquals("", app.accessToken);

		new File(Myapp.SAVE_PATH, "copy.jpg").createNewFile();
		new File(Myapp.SAVE_PATH, "photo").createNewFile();
		// Calling onCreate again acts as an app start: the .jpg copy is deleted and the file
		// without that extension is kept.
		app.onCreate();
		assertFalse(new File(Myapp.SAVE_PATH, "copy.jpg").exists());
		assertTrue(new File(Myapp.SAVE_PATH, "photo").exists());
	}

	@Test
	public void theOverlayCommands() {
		// The string form uses a corner offset of 10 pixels, while the array form used for
		// execution places the overlay at 0:0.
		assertEquals("ffmpeg -i v.mp4 -i m.png -filter_complex overlay=main_w-overlay_w-10:main_h-overlay_h-10 -y o.mp4",
				A_Detail.addTextMark_String("m.png", "v.mp4", "o.mp4"));
		assertArrayEquals(new String[] { "ffmpeg", "-i", "v.mp4", "-i", "m.png", "-filter_complex", "overlay=0:0", "-y", "o.mp4" },
				A_Detail.addTextMark("m.png", "v.mp4", "o.mp4"));
	}
}
