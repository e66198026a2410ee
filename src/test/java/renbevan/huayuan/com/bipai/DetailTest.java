/*
 * Drives the meeting detail screen for M100 through Robolectric. It covers recording a video with
 * the camera, the countdown that ends the recording, the mark drawn over the video, taking a
 * photo, the upload checks, the upload itself with the location found by the list screen, and
 * mailing chosen photos. A shadow camera hands back a real JPEG whenever a picture is taken, and
 * two cameras are registered before each test. The user logs in after AppTest has reloaded the
 * server data. Local state lives in the settings under keys built from user and meeting, and the
 * tests set those keys directly to put the screen into each case.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import renbevan.huayuan.com.bipai.filter.image.DrawMultiImageFilter;

/**
 * Installs JpegCamera as the shadow of Camera for every test in the class.
 */
@Config(shadows = DetailTest.JpegCamera.class)
public class DetailTest extends AppTest {

	/** A camera whose pictures are a real 64x48 JPEG, as a phone's camera hands them. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera object this shadow belongs to, handed to the callback as the camera that took
		 * the picture.
		 */
		@RealObject
		Camera camera;

		/**
		 * The JPEG callback runs at once on the calling thread; the shutter and raw callbacks are
		 * never called.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				jpeg.onPictureTaken(jpeg(), camera);
			} catch (Exception e) {
				// takePicture declares no checked exceptions, so a failure while making the JPEG
				// is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	@Before
	public void cameras() throws Exception {
		// Ids 0 and 1 get facing 0 and 1, Camera's back and front values, each with a 90-degree
		// orientation. This matches the photo test, where the 64x48 shot comes out portrait.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		// JUnit runs AppTest's @Before first, so the server data are fresh when the login happens.
		login("zhang", "123456");
	}

	/**
	 * upload and uploadTime are the meeting's server flag and time, passed as strings.
	 */
	private A_Detail open(String picList, String upload, String uploadTime) {
		Intent intent = new Intent(app, A_Detail.class).putExtra("id", "M100").putExtra("pic_list", picList)
				.putExtra("upload", upload).putExtra("upload_time", uploadTime);
		return Robolectric.buildActivity(A_Detail.class, intent).setup().get();
	}

	private static File video() {
		// The recording is stored under the MD5 of user, meeting and .mp4; this is the file the
		// screen writes for zhang and M100.
		return new File(Myapp.SAVE_PATH, Myapp.MD5("zhang_M100.mp4"));
	}

	private static File photo(String name) throws Exception {
		File file = new File(Myapp.SAVE_PATH, name);
		// Three bytes, not an image: enough for the tests that only move, upload or attach files
		// by name.
		Files.write(file.toPath(), new byte[] { 4, 5, 6 });
		return file;
	}

	/**
	 * Starts a recording with the play button, feeds it two preview frames, lets the countdown end
	 * and the player get ready, as a phone's does.
	 */
	private void record(A_Detail detail) {
		detail.findViewById(R.id.play).performClick();
		// Recording has started once the time label shows and the video file exists.
		waitFor(() -> ((TextView) detail.findViewById(R.id.record_time)).getVisibility() == View.VISIBLE && video().exists());
		Camera camera = detail.mRecorderClient.getVideoClient().getCamera();
		// The bytes of each preview frame go to the video file, so these two frames make it 1, 2,
		// 3.
		shadowOf(camera).invokePreviewCallback(new byte[] { 1, 2 });
		shadowOf(camera).invokePreviewCallback(new byte[] { 3 });
		// waitFor moves the looper clock on by 100 ms a step, so the countdown's one-second ticks
		// run out and the recording ends, which sets the video flag.
		waitFor(() -> app.settings.getBoolean("zhang_M100_video", false));
		// The prepared callback is called by hand, as a phone's player would call it once the
		// video is loaded.
		shadowOf((VideoView) detail.findViewById(R.id.play_surfaceView)).getOnPreparedListener().onPrepared(null);
	}

	@Test
	public void theCountdownStopsTheRecordingAndTheVideoIsShown() throws Exception {
		A_Detail detail = open("[]", "0", "");
		record(detail);
		Camera camera = detail.mRecorderClient.getVideoClient().getCamera();
		// A frame sent after the countdown must not reach the file, which keeps exactly the bytes
		// of the two frames.
		shadowOf(camera).invokePreviewCallback(new byte[] { 7 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(video().toPath()));
		assertEquals("00:00", ((TextView) detail.findViewById(R.id.record_time)).getText().toString());
		// 19 is the length of a yyyy-MM-dd HH:mm:ss time, the recording time saved for the
		// meeting.
		assertEquals(19, app.settings.getString("zhang_M100_time", "").length());
		VideoView player = detail.findViewById(R.id.play_surfaceView);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(video().getPath(), shadowOf(player).getVideoURIString());

		TextView label = detail.findViewById(R.id.tv_play);
		// With a video kept, the play button toggles its label between 播放 and 暂停. Redo brings back
		// 拍摄 and shows the camera preview again.
		assertEquals("播放", label.getText().toString());
		detail.findViewById(R.id.play).performClick();
		assertEquals("暂停", label.getText().toString());
		detail.findViewById(R.id.play).performClick();
		assertEquals("播放", label.getText().toString());
		detail.findViewById(R.id.button_redo).performClick();
		assertEquals("拍摄", label.getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.record_surfaceView).getVisibility());

		// Recording again over a kept video first asks whether to overwrite it.
		detail.findViewById(R.id.play).performClick();
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否覆盖之前的版本？", shadowOf(overwrite).getMessage().toString());
	}

	@Test
	public void theMarkIsDrawnAndHandedToTheRecorder() throws Exception {
		A_Detail detail = open("[]", "0", "");
		// The mark is a PNG drawn into SAVE_PATH when the screen opens, named by the MD5 of
		// mark.png.
		String mark = Myapp.SAVE_PATH + "/" + Myapp.MD5("mark.png");
		Bitmap png = BitmapFactory.decodeFile(mark);
		assertEquals(470, png.getWidth());
		assertEquals(70, png.getHeight());

		// Both fields are private, so reflection reads the recorder's filter and then that
		// filter's list of images.
		Field field = detail.mRecorderClient.getClass().getDeclaredField("hardVideoFilter");
		field.setAccessible(true);
		Object filter = field.get(detail.mRecorderClient);
		field = DrawMultiImageFilter.class.getDeclaredField("images");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<DrawMultiImageFilter.ImageDrawData> images = (List<DrawMultiImageFilter.ImageDrawData>) field.get(filter);
		assertEquals(mark, images.get(0).path);
		// The rect is left, top, right, bottom: 470 wide and 640 - 570 = 70 high, the PNG's own
		// size, with its left edge at 0 and its bottom edge at 640.
		assertEquals(new Rect(0, 570, 470, 640), images.get(0).rect);
	}

	@Test
	public void aPhotoIsRotatedScaledSavedAndShown() throws Exception {
		A_Detail detail = open("[]", "0", "");
		// JpegCamera answers at once; the scaleimg view going away marks the end of saving.
		detail.findViewById(R.id.button_photo).performClick();
		waitFor(() -> detail.findViewById(R.id.scaleimg).getVisibility() == View.GONE);
		String name = app.settings.getString("zhang_M100_save_string", "");
		Bitmap saved = BitmapFactory.decodeFile(Myapp.SAVE_PATH + "/" + name);
		// 480x640 is the 64x48 shot given a quarter turn, which makes it 48x64, then scaled by 10.
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		assertNotNull(((ImageView) detail.findViewById(R.id.photo)).getDrawable());

		// The new photo plus p1 to p18 make nineteen names, and with nineteen saved, a further
		// shot is refused.
		StringBuilder nineteen = new StringBuilder(name);
		for (int i = 1; i < 19; i++) nineteen.append("|").append(photo("p" + i).getName());
		app.settings.edit().putString("zhang_M100_save_string", nineteen.toString()).commit();
		detail.findViewById(R.id.button_photo).performClick();
		assertEquals("拍照数量已达上限！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theUploadRules() throws Exception {
		A_Detail detail = open("[]", "0", "");
		// The checks are met in turn: nothing at all, then a photo without a video, then a video
		// without photos.
		detail.findViewById(R.id.button_upload).performClick();
		assertEquals("没有需要上传的内容！", ShadowToast.getTextOfLatestToast());
		app.settings.edit().putString("zhang_M100_save_string", photo("p1").getName()).commit();
		detail.findViewById(R.id.button_upload).performClick();
		assertEquals("缺少视频文件，请拍摄后重试！", ShadowToast.getTextOfLatestToast());
		app.settings.edit().putString("zhang_M100_save_string", "").putBoolean("zhang_M100_video", true).commit();
		Files.write(video().toPath(), new byte[] { 1 });
		detail.findViewById(R.id.button_upload).performClick();
		assertEquals("缺少照片文件，请拍照后重试！", ShadowToast.getTextOfLatestToast());

		// The content is unchanged from the last click, so the offline check comes before the
		// missing-photo check.
		app.accessToken = "offlinemode";
		detail.findViewById(R.id.button_upload).performClick();
		assertEquals("离线模式无法上传！", ShadowToast.getTextOfLatestToast());

		// For a meeting already marked uploaded, the click gets past the local checks with nothing
		// local, and a token the server rejects opens the login screen.
		app.accessToken = "expired";
		A_Detail uploaded = open("[]", "1", "2026-12-01 10:00:00");
		uploaded.findViewById(R.id.button_upload).performClick();
		// The request runs off the main thread, so the test waits for the started activity.
		waitFor(() -> shadowOf(uploaded).peekNextStartedActivity() != null);
		assertEquals(A_Login.class.getName(), shadowOf(uploaded).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theVideoThenEachPhotoGoesUp() throws Exception {
		// A video file with its flag set, plus two photos in the save string, is a complete set to
		// upload.
		Files.write(video().toPath(), new byte[] { 1, 2, 3 });
		app.settings.edit().putBoolean("zhang_M100_video", true).putString("zhang_M100_save_string", photo("p1").getName() + "|" + photo("p2").getName()).commit();
		// The upload_time extra is what the server then records as the meeting's upload time.
		A_Detail detail = open("[]", "0", "2026-12-10 09:30:00");
		detail.findViewById(R.id.button_upload).performClick();
		waitFor(() -> "上传完成！".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject meeting = serverList().getJSONObject(0);
		assertEquals("1", meeting.getString("upload"));
		assertEquals("2026-12-10 09:30:00", meeting.getString("upload_time"));
		// The server keeps both photos. Each is fetched back into SAVE_PATH under the MD5 of its
		// URL, while the local original is removed.
		assertEquals(2, meeting.getJSONArray("pic_list").length());
		for (int i = 0; i < 2; i++) {
			assertTrue(new File(Myapp.SAVE_PATH, Myapp.MD5(meeting.getJSONArray("pic_list").getJSONObject(i).getString("pic"))).exists());
		}
		assertFalse(new File(Myapp.SAVE_PATH, "p1").exists());
		// The default of true proves the flag was cleared to false, not merely absent.
		assertFalse(app.settings.getBoolean("zhang_M100_video", true));
	}

	@Test
	public void theListsLocationGoesWithTheRecordedVideo() throws Exception {
		// Fine location is granted before A_List starts. The wait below shows that A_List stores
		// the position in Myapp.Latitude and the meetings in Myapp.MeetingList.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(A_List.class).setup();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Both the position and the meeting list must be in Myapp before the detail screen opens.
		waitFor(() -> app.Latitude.equals("31.25") && app.MeetingList.size() == 2);

		// The meeting is marked uploaded, and the recorded video alone goes up, carrying the
		// position.
		A_Detail detail = open("[]", "1", "");
		record(detail);
		detail.findViewById(R.id.button_upload).performClick();
		waitFor(() -> "上传完成！".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject meeting = serverList().getJSONObject(0);
		assertEquals("31.25", meeting.getString("latitude"));
		// The server reports the longitude under the field spelled longtitude.
		assertEquals("121.5", meeting.getString("longtitude"));
	}

	@Test
	public void chosenPhotosAreMailedAndTheSessionIsKept() throws Exception {
		A_Detail detail = open("[]", "0", "");
		detail.findViewById(R.id.button_mail).performClick();
		// Mailing checks in turn for photos, then a recorded video, then the offline token.
		assertEquals("无拍照图片，请拍照后重试！", ShadowToast.getTextOfLatestToast());
		app.settings.edit().putString("zhang_M100_save_string", photo("p1").getName() + "|" + photo("p2").getName()).commit();
		detail.findViewById(R.id.button_mail).performClick();
		assertEquals("请拍摄视频后再发送邮件！", ShadowToast.getTextOfLatestToast());
		String token = app.accessToken;
		app.accessToken = "offlinemode";
		detail.findViewById(R.id.button_mail).performClick();
		assertEquals("离线模式无法发送邮件！", ShadowToast.getTextOfLatestToast());

		app.accessToken = token;
		// The saved recording time lets mailing go past the video check, and it becomes part of
		// the subject.
		app.settings.edit().putString("zhang_M100_time", "2026-12-10 09:30:00").commit();
		detail.findViewById(R.id.button_mail).performClick();
		Intent select = shadowOf(detail).getNextStartedActivity();
		assertEquals(A_Select.class.getName(), select.getComponent().getClassName());
		// Result code 4 with flags 0 and 1 chooses only the second photo.
		shadowOf(detail).receiveResult(select, 4, new Intent().putExtra("mail_choose", new byte[] { 0, 1 }));

		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a multiple send of mail type, with a subject of the meeting id
		// followed by the recording time in brackets.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertEquals("M100[2026-12-10 09:30:00]", send.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		// The one attachment is p2, copied to p2.jpg and shared through the app's file provider as
		// a content URI.
		assertEquals("content://renbevan.huayuan.com.bipai.fileprovider/bipai/p2.jpg", files.get(0).toString());
		assertTrue(new File(Myapp.SAVE_PATH, "p2.jpg").exists());

		// Clearing the token before the chooser's result comes back shows that returning from the
		// mail app restores the session's token.
		app.accessToken = "";
		shadowOf(detail).receiveResult(chooser, 0, null);
		assertEquals(token, app.accessToken);
	}
}
