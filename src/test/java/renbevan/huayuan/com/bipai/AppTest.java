package renbevan.huayuan.com.bipai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import companyserver.CompanyServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the company-server stand-in once, points the app at it, and gives every test fresh data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static CompanyServer server;
	static Path data;
	Myapp app;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null) return;
		data = Files.createTempFile("bipai", ".txt");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		Files.write(data, String.join("\n",
				"version|Android|9.9|http://127.0.0.1/app.apk",
				"user|zhang@company.example|123456|0",
				"user|wang@company.example|654321|1",
				"meeting|M100|zhang@company.example|" + f.format(new Date(now + day)) + "|" + f.format(new Date(now + day + 3600000)),
				"meeting|M200|zhang@company.example|" + f.format(new Date(now - 10 * day)) + "|" + f.format(new Date(now - 10 * day + 3600000)),
				"meeting|M300|zhang@company.example|" + f.format(new Date(now - 60 * day)) + "|" + f.format(new Date(now - 60 * day + 3600000)),
				"meeting|M400|wang@company.example|" + f.format(new Date(now + day)) + "|" + f.format(new Date(now + 2 * day))).getBytes(StandardCharsets.UTF_8));
		server = new CompanyServer(0, data);
		System.setProperty("bipai.base_url", "http://127.0.0.1:" + server.port() + "/api/");
		System.setProperty("bipai.forget_url", "http://127.0.0.1:" + server.port() + "/pass/sendEmail");
	}

	@Before
	public void freshData() throws Exception {
		server.load();
		Files.deleteIfExists(outbox());
		// The storage that Myapp.SAVE_PATH was fixed to, mounted as on a phone.
		ShadowEnvironment.setExternalStorageDirectory(new File(Myapp.SAVE_PATH).getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Myapp.SAVE_PATH);
		dir.mkdirs();
		for (File file : dir.listFiles()) file.delete();
		app = (Myapp) RuntimeEnvironment.getApplication();
	}

	static Path outbox() {
		return data.resolveSibling(data.getFileName() + ".outbox");
	}

	/** Logs in through the app's own request code and keeps the session as A_Login does. */
	void login(String user, String password) throws Exception {
		app.Post_String = "name=" + user + "@company.example&password=" + password;
		app.connectPost(Myapp.HTTP_LOGIN);
		app.accessToken = new JSONObject(app.Json_String).getString("accessToken");
		app.username = user;
		app.settings.edit().putString("username", user).commit();
	}

	/** Puts a meeting's video on the server, as the app's upload does. */
	void serverUpload(String id, byte[] video) {
		app.Post_String = "meetingId=" + id + "&longtitude=0&latitude=0&time=2026-12-01 10:00:00&pic=&video="
				+ Base64.encodeToString(video, Base64.NO_WRAP).replace("+", "%2B") + "&accessToken=" + app.accessToken;
		app.connectPost(Myapp.HTTP_UPLOAD);
	}

	/** The user's meetings as the server lists them now. */
	JSONArray serverList() throws Exception {
		app.Post_String = "accessToken=" + app.accessToken;
		app.connectPost(Myapp.HTTP_MEETINGLIST);
		return new JSONObject(app.Json_String).getJSONArray("data");
	}

	/** A real 64x48 JPEG. */
	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Presses a dialog's button, as a tap does. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going on, until the condition holds, as worker threads post back. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
