/*
 * Drives the photo screens of meeting M100 through Robolectric against the local server that
 * AppTest starts: the album grid, the selection screen used for mailing, and the zoom pager.
 * Photos come from two places: a JPEG posted to the server, and files written straight into
 * Myapp.SAVE_PATH whose names are listed, joined by "|", under the "zhang_M100_save_string"
 * setting. Each test logs in, or sets the offline token, before it builds a screen. waitFor runs
 * the main looper until worker threads have posted their results back.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends AppTest {

	/** A photo on the server for M100, as the app's upload puts it there; returns the pic_list. */
	private String serverPhoto() throws Exception {
		// The picture is Base64 without line breaks, and each "+" is escaped as %2B because a form
		// body would decode it as a space. The request carries the token from login, so call this
		// only after login.
		app.Post_String = "meetingId=M100&accessToken=" + app.accessToken + "&pic="
				+ Base64.encodeToString(jpeg(), Base64.NO_WRAP).replace("+", "%2B");
		app.connectPost(Myapp.HTTP_ADDPIC);
		// The reply's data field is the meeting's pic_list: a JSON array of objects, each with a
		// pic URL. The test hands it to the screens as the pic_list extra.
		return new JSONObject(app.Json_String).getString("data");
	}

	/**
	 * A photo taken on the phone is only a file in SAVE_PATH; the screens find it once its name is
	 * in the save-string setting.
	 */
	private static void localPhoto(String name) throws Exception {
		Files.write(new File(Myapp.SAVE_PATH, name).toPath(), jpeg());
	}

	/**
	 * Screens are named by class name, and every screen here works on meeting M100 with the given
	 * server pic_list.
	 */
	private static Intent meeting(Class<?> screen, String picList) {
		return new Intent().setClassName("renbevan.huayuan.com.bipai", screen.getName()).putExtra("id", "M100").putExtra("pic_list", picList);
	}

	@Test
	public void theAlbumShowsOpensAndDeletesPhotos() throws Exception {
		login("zhang", "123456");
		String picList = serverPhoto();
		String url = new JSONArray(picList).getJSONObject(0).getString("pic");
		localPhoto("p1");
		app.settings.edit().putString("zhang_M100_save_string", "p1").commit();
		A_Pic album = Robolectric.buildActivity(A_Pic.class, meeting(A_Pic.class, picList)).setup().get();
		GridView grid = album.findViewById(R.id.pic_list_gv);
		// The server photo is downloaded in the background and stored under the MD5 of its URL.
		// The count of 3 is that photo, the local p1 and the extra cell after the photos.
		waitFor(() -> new File(Myapp.SAVE_PATH, Myapp.MD5(url)).exists());
		assertEquals(3, grid.getAdapter().getCount());

		grid.performItemClick(null, 1, 1);
		Intent zoom = shadowOf(album).getNextStartedActivity();
		assertEquals(A_Zoom.class.getName(), zoom.getComponent().getClassName());
		// Server photos come first, so position 1 is p1. The zoom screen gets every path joined by
		// "|" together with the tapped position.
		assertEquals(Myapp.MD5(url) + "|p1", zoom.getStringExtra("path"));
		assertEquals(1, zoom.getIntExtra("p", -1));

		// A long press switches the grid into selection and relabels the save button. The taps on
		// 0 and 1 then mark both photos instead of opening them.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Button button = album.findViewById(R.id.button_save);
		assertEquals("删除", button.getText().toString());
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		button.performClick();
		// Deleting runs off the main thread; the label turning back to 选择 marks its end.
		waitFor(() -> "选择".equals(button.getText().toString()));
		assertEquals("2张照片删除成功！", ShadowToast.getTextOfLatestToast());
		// Both the server copy and the local file are gone, which leaves only the extra cell.
		assertEquals(0, serverList().getJSONObject(0).getJSONArray("pic_list").length());
		assertFalse(new File(Myapp.SAVE_PATH, "p1").exists());
		assertEquals(1, grid.getAdapter().getCount());

		album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back hands the caller result code 3 with the pic_list as it now stands, here an empty
		// array.
		assertEquals(3, shadowOf(album).getResultCode());
		assertEquals("[]", shadowOf(album).getResultIntent().getStringExtra("pic_list"));
	}

	@Test
	public void theCellAfterThePhotosTakesANewOne() throws Exception {
		login("zhang", "123456");
		// With no photos at all, the grid still has the one extra cell, and that cell carries the
		// pic view.
		A_Pic album = Robolectric.buildActivity(A_Pic.class, meeting(A_Pic.class, "[]")).setup().get();
		GridView grid = album.findViewById(R.id.pic_list_gv);
		assertEquals(1, grid.getAdapter().getCount());
		assertNotNull(grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic));

		grid.performItemClick(null, 0, 0);
		Intent camera = shadowOf(album).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app is asked to write to temp.jpg in SAVE_PATH. The test writes the JPEG
		// there itself and then returns RESULT_OK, as a camera app would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Myapp.SAVE_PATH, "temp.jpg").getPath(), output.getPath());
		Files.write(new File(output.getPath()).toPath(), jpeg());
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);

		String name = app.settings.getString("zhang_M100_save_string", "");
		Bitmap saved = BitmapFactory.decodeFile(Myapp.SAVE_PATH + "/" + name);
		// 426x320 is the 64x48 shot brought to a height of 320 with its width in proportion:
		// 64*320/48 = 426.67, cut to 426.
		assertEquals(426, saved.getWidth());
		assertEquals(320, saved.getHeight());
		// temp.jpg is removed once the photo is saved under its own name, and the grid gains one
		// cell.
		assertFalse(new File(output.getPath()).exists());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void chosenPhotosAreReturnedAndBackClearsThem() throws Exception {
		login("zhang", "123456");
		localPhoto("p1");
		localPhoto("p2");
		app.settings.edit().putString("zhang_M100_save_string", "p1|p2").commit();
		A_Select select = Robolectric.buildActivity(A_Select.class, meeting(A_Select.class, "[]")).setup().get();
		GridView grid = select.findViewById(R.id.pic_list_gv);
		// Taps toggle: 0 on, 1 on, 0 off. The result therefore marks only the second photo, with
		// one byte per photo in save-string order.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 0, 0);
		select.findViewById(R.id.button_save).performClick();
		// Result code 4 carries the choices back as mail_choose.
		assertEquals(4, shadowOf(select).getResultCode());
		assertArrayEquals(new byte[] { 0, 1 }, shadowOf(select).getResultIntent().getByteArrayExtra("mail_choose"));

		// A fresh screen starts with nothing chosen, and leaving by Back, even after a tap,
		// returns all zeros.
		A_Select back = Robolectric.buildActivity(A_Select.class, meeting(A_Select.class, "[]")).setup().get();
		((GridView) back.findViewById(R.id.pic_list_gv)).performItemClick(null, 1, 1);
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertArrayEquals(new byte[] { 0, 0 }, shadowOf(back).getResultIntent().getByteArrayExtra("mail_choose"));
	}

	@Test
	public void theZoomViewerPagesBothWaysAndFitsEachPhoto() throws Exception {
		// No login here: the offline token is set by hand and every page is a local file.
		app.accessToken = "offlinemode";
		for (String name : new String[] { "a", "b", "c" }) localPhoto(name);
		Intent intent = new Intent(app, A_Zoom.class).putExtra("path", "a|b|c").putExtra("p", 1);
		// The threads alive now are recorded, so the decoder this screen starts can be told apart
		// later.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<A_Zoom> screen = Robolectric.buildActivity(A_Zoom.class, intent).setup();
		A_Zoom zoom = screen.get();
		TextView pos = zoom.findViewById(R.id.pos);
		// The counter is one-based: start position 1 of three shows 2/3.
		assertEquals("2/3", pos.getText().toString());
		ViewPager pager = zoom.findViewById(R.id.zoomViewPager);
		// All three pages exist and the last one has its bitmap before any swipe, so fitting is
		// checked on decoded pictures.
		waitFor(() -> pager.getChildCount() == 3 && ((ZoomImageView) pager.getChildAt(2)).getDrawable() != null);

		// Left, left again past the last page, then right: the counter and the page shown follow.
		String[] counters = { "3/3", "3/3", "2/3" };
		ZoomImageView[] shown = { shownPage(pager), null, null, null };
		for (int i = 1; i <= 3; i++) {
			// A negative part moves the finger left, which turns to the next page. The second left
			// swipe is already on the last page, so the counter and the page stay; the third swipe
			// goes back.
			swipe(pager, i < 3 ? -0.7f : 0.7f);
			assertEquals(counters[i - 1], pos.getText().toString());
			shown[i] = shownPage(pager);
			// Each shown page must fit the 64x48 picture to its width, within a pixel, with the
			// picture's height inside the view.
			RectF picture = new RectF(0, 0, 64, 48);
			shown[i].getImageMatrix().mapRect(picture);
			assertEquals(0, picture.left, 1);
			assertEquals(shown[i].getWidth(), picture.width(), 1);
			assertTrue(picture.top >= 0 && picture.bottom <= shown[i].getHeight());
		}
		// The same view objects come back on return: page 3 twice, then page 2 again.
		assertNotSame(shown[0], shown[1]);
		assertSame(shown[1], shown[2]);
		assertSame(shown[0], shown[3]);

		// Closing the screen ends the thread that decoded its photos.
		Thread decoder = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("backgroundThread") && !before.contains(t)).findFirst().get();
		// Destroying the screen must end the backgroundThread it started; the test waits up to
		// five seconds before checking.
		screen.pause().stop().destroy();
		decoder.join(5000);
		assertFalse(decoder.isAlive());
	}

	/** A finger's swipe across the pager by the given part of its width, then the page settles. */
	private static void swipe(ViewPager pager, float part) {
		// dx is a tenth of the distance, so ten moves 20 ms apart cover part of the width. Part
		// -0.7 on a 480-pixel pager gives dx -33.6, or 336 pixels to the left in all.
		float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f, dx = part * pager.getWidth() / 10;
		long t = SystemClock.uptimeMillis();
		// The events go through dispatchTouchEvent, so the pager and its pages receive them as
		// they would a finger's.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx * 10, y, 0));
		// Each frame that draws the pager moves its scroll on.
		waitFor(() -> {
			// computeScroll steps the settling scroll by hand; the loop ends once a page lines up
			// with the scroll.
			pager.computeScroll();
			return shownPage(pager) != null;
		});
	}

	/** The page that fills the pager now, or null while it scrolls between two. */
	private static ZoomImageView shownPage(ViewPager pager) {
		// A page fills the pager when its left edge equals the pager's scroll offset; while the
		// pager is scrolling, none lines up.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ZoomImageView) pager.getChildAt(i);
		}
		return null;
	}
}
