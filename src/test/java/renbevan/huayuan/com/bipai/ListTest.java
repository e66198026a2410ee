/*
 * Drives the meeting list screen against the server seeded in AppTest, one behaviour per test:
 * sorting, tab counts, search and the cached list; an expired session; pull to refresh and how it
 * differs from a tap; the back key; a video download for a row the cache lacked; and the resume of
 * an upload left in settings. Most tests log in first through AppTest.login, so app.accessToken is
 * one the server accepts. Adapter positions are shifted by one for the list's header row.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ListTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume. The list is then filled by a
	 * worker posting back, so the test waits until exactly two meetings are held.
	 */
	private A_List openList() {
		A_List list = Robolectric.buildActivity(A_List.class).setup().get();
		waitFor(() -> app.MeetingList.size() == 2);
		return list;
	}

	private static String text(A_List list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	/** The id shown in a list row, or null for a row that the tab or search hides. */
	private static String rowId(A_List list, int position) {
		// The adapter returned here counts the header as position 0, so the first meeting is at
		// position 1.
		ListAdapter adapter = ((ReFlashListView) list.findViewById(R.id.meetinglist)).getAdapter();
		TextView id = adapter.getView(position, null, null).findViewById(R.id.id);
		// A row hidden by the tab or the search has no view with R.id.id, which gives null.
		return id == null ? null : id.getText().toString();
	}

	@Test
	public void theListIsSortedCountedCachedAndSearched() throws Exception {
		login("zhang", "123456");
		// Uploading to M200 before the list opens means its first fetch already reports it as
		// uploaded.
		serverUpload("M200", new byte[] { 1 });
		A_List list = openList();
		// M100, which starts tomorrow, comes before M200, which started ten days ago.
		assertEquals("M100", app.MeetingList.get(0).getid());
		assertEquals("M200", app.MeetingList.get(1).getid());
		assertEquals("1", app.MeetingList.get(1).getupload());
		// Worked counts: two meetings in all, split into one still to come (M100) and one already
		// held (M200).
		assertEquals("所有会议(2)", text(list, R.id.button_search_0));
		assertEquals("未开会议(1)", text(list, R.id.button_search_1));
		assertEquals("已开会议(1)", text(list, R.id.button_search_2));
		assertEquals("会议编号:M100", rowId(list, 1));

		// The past-meetings tab hides M100 at position 1 but keeps M200 at position 2, so hidden
		// rows keep their positions.
		list.findViewById(R.id.button_search_2).performClick();
		assertNull(rowId(list, 1));
		assertEquals("会议编号:M200", rowId(list, 2));
		list.findViewById(R.id.button_search_0).performClick();
		((EditText) list.findViewById(R.id.search_input)).setText("m1");
		assertEquals("会议编号:M100", rowId(list, 1));
		assertNull(rowId(list, 2));

		// The cached list is shown at the next start, and is all that offline mode shows.
		assertEquals("M100", new JSONArray(app.settings.getString("list_json", "")).getJSONObject(0).getString("id"));
		// Emptying MeetingList and setting the offline token leaves list_json in settings as the
		// only source. No waitFor is needed, because the new activity fills the list as soon as
		// setup() returns.
		app.MeetingList.clear();
		app.accessToken = "offlinemode";
		A_List offline = Robolectric.buildActivity(A_List.class).setup().get();
		assertEquals(2, app.MeetingList.size());
		assertEquals("已开会议(1)", text(offline, R.id.button_search_2));
	}

	@Test
	public void anExpiredSessionGoesToLogin() {
		// The server rejects this token, so the list sends the user to the login screen and shows
		// a toast.
		app.accessToken = "expired";
		A_List list = Robolectric.buildActivity(A_List.class).setup().get();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(A_Login.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingRefreshesTheListAndATapOpensTheFirstMeeting() throws Exception {
		login("zhang", "123456");
		A_List list = openList();
		// M100 starts out not uploaded, and the upload comes after the first fetch, so only a
		// refresh can turn it to "1".
		assertEquals("0", app.MeetingList.get(0).getupload());
		serverUpload("M100", new byte[] { 1 });

		ReFlashListView view = list.findViewById(R.id.meetinglist);
		View header = view.getChildAt(0);
		// Header at rest: its onMeasure override holds it to layout height 0.
		assertEquals(0, header.getMeasuredHeight());
		long t = SystemClock.uptimeMillis();
		// Worked pull: the down at y=10 and the move to y=400 give (400-10)/2 = 195 pixels. At
		// density 1 that is past the header's full 48, so the header moves to the release state.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 400, 0));
		assertTrue(header.getLayoutParams().height > 0);
		// Releasing in the release state asks for a refresh, and the list itself is sent a cancel.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 400, 0));
		// Waiting for upload "1" on M100 proves that a fresh fetch replaced the list.
		waitFor(() -> app.MeetingList.size() == 2 && app.MeetingList.get(0).getupload().equals("1"));
		// onRefreshComplete has put the header back to height 0, and the cancel meant the release
		// was not taken as a tap on a row.
		assertEquals(0, header.getMeasuredHeight());
		assertNull(shadowOf(list).peekNextStartedActivity());
		// A short pull, let go before the header is fully shown, is no tap either.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Short pull: (70-10)/2 = 30 pixels, under the full height. Releasing it only returns the
		// header to rest, and it still cancels the list's touch.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 70, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 70, 0));
		// Running the clock for a second lets any delayed click run before the test checks that
		// nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(list).peekNextStartedActivity());

		// A plain down and up with no move is a real tap. The header has no height, so the row
		// under y=10 is M100.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 750, MotionEvent.ACTION_UP, 50, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(A_Detail.class.getName(), detail.getComponent().getClassName());
		assertEquals("M100", detail.getStringExtra("id"));
		// The detail screen receives M100's fields as the refreshed list holds them: pic_list is
		// empty and upload_time is the time serverUpload sent.
		assertEquals("[]", detail.getStringExtra("pic_list"));
		assertEquals("1", detail.getStringExtra("upload"));
		assertEquals("2026-12-01 10:00:00", detail.getStringExtra("upload_time"));

		// A pull once the session is gone asks to log in again.
		app.accessToken = "";
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 50, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 400, 0));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("获取失败，请重新登录！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backAsksBeforeQuitting() {
		// The back key needs both its down and its up dispatched. It only raises a confirm dialog,
		// and the activity keeps running.
		A_List list = Robolectric.buildActivity(A_List.class).setup().get();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("退出程序吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(list.isFinishing());
	}

	@Test
	public void aRowAddedToTheCachedListDownloadsItsVideoAndIsRefusedMeanwhile() throws Exception {
		login("zhang", "123456");
		// The last two bytes encode to the Base64 characters '+' and '/', so the test covers
		// serverUpload's escaping of '+'.
		byte[] video = { 9, 8, 7, (byte) 0xfb, (byte) 0xff };
		serverUpload("M200", video);
		// The cached list has only M100, so the server's answer makes the list grow.
		JSONArray all = serverList(), cached = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("id").equals("M100")) cached.put(all.getJSONObject(i));
		app.settings.edit().putString("list_json", cached.toString()).commit();
		A_List list = openList();
		assertEquals("会议编号:M100", rowId(list, 1));
		assertEquals("会议编号:M200", rowId(list, 2));
		ReFlashListView view = list.findViewById(R.id.meetinglist);
		// Position 2 is M200, one past its index because of the header.
		View row = view.getAdapter().getView(2, null, view);
		View download = row.findViewById(R.id.download);
		// The download button shows because the video is not yet stored on the device.
		assertEquals(View.VISIBLE, download.getVisibility());

		download.performClick();
		// While the download is running, a tap on the same row is refused with a toast and opens
		// nothing.
		view.performItemClick(null, 2, 0);
		assertEquals("文件同步中，请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).peekNextStartedActivity());

		// The row's photo appearing marks the download's end, and the download button is hidden by
		// then.
		waitFor(() -> row.findViewById(R.id.photo).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, download.getVisibility());
		// The saved file is named by the MD5 of "<user>_<meeting>.mp4" under SAVE_PATH.
		File file = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5("zhang_M200.mp4"));
		assertArrayEquals(video, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void anUnfinishedUploadIsResumed() throws Exception {
		login("zhang", "123456");
		// These files and settings keys make up the state of an upload that was left unfinished.
		// The keys name the meeting, flag that a video is present, record the time, and name the
		// picture file p1.
		Files.write(new File(Myapp.SAVE_PATH, Myapp.MD5("zhang_M100.mp4")).toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(Myapp.SAVE_PATH, "p1").toPath(), new byte[] { 4, 5, 6 });
		app.settings.edit().putString("zhang_fail", "M100").putBoolean("zhang_M100_video", true)
				.putString("zhang_M100_time", "2026-12-10 09:30:00").putString("zhang_M100_save_string", "p1").commit();
		openList();
		// Opening the list asks whether to resume, and the positive button starts the upload
		// again.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "上传完成！".equals(ShadowToast.getTextOfLatestToast()));

		// The fail key is set to an empty string, not removed, because the "x" default is not
		// returned.
		assertEquals("", app.settings.getString("zhang_fail", "x"));
		JSONArray meetings = serverList();
		assertEquals("M100", meetings.getJSONObject(0).getString("id"));
		assertEquals("1", meetings.getJSONObject(0).getString("upload"));
		assertEquals("2026-12-10 09:30:00", meetings.getJSONObject(0).getString("upload_time"));
		// The picture name comes from the server, and a local copy named by its MD5 must exist.
		String pic = meetings.getJSONObject(0).getJSONArray("pic_list").getJSONObject(0).getString("pic");
		assertTrue(new File(Myapp.SAVE_PATH, Myapp.MD5(pic)).exists());
		// downmloadFile returns the video as Base64 text, which decodes back to the three bytes
		// written above.
		assertArrayEquals(new byte[] { 1, 2, 3 }, android.util.Base64.decode(app.downmloadFile(meetings.getJSONObject(0).getString("video")), 0));
	}
}
