/*
 * Drives the login screen against the seeded server: a normal login, the second seeded user being
 * sent to the password change, input checks and a refusal, offline entry while the server is down,
 * and the reset mail. Field checks show their toasts at once, while answers from the server need
 * waitFor.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import companyserver.CompanyServer;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private A_Login open(String user, String password) {
		A_Login login = Robolectric.buildActivity(A_Login.class).setup().get();
		((EditText) login.findViewById(R.id.user_input)).setText(user);
		((EditText) login.findViewById(R.id.password_input)).setText(password);
		return login;
	}

	@Test
	public void loginStoresTheSessionAndReturns() {
		A_Login login = open("zhang", "123456");
		login.findViewById(R.id.button_submit).performClick();
		waitFor(login::isFinishing);
		assertEquals("zhang", app.username);
		assertEquals("zhang", app.settings.getString("username", ""));
		assertEquals("123456", app.settings.getString("password", ""));
		// The session token kept in app.accessToken is 36 characters long.
		assertEquals(36, app.accessToken.length());
	}

	@Test
	public void aFirstLoginOpensThePasswordChange() {
		A_Login login = open("wang", "654321");
		login.findViewById(R.id.button_submit).performClick();
		// The user seeded with flag 1 is sent to A_Modify, and the login screen stays open under
		// it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(A_Modify.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldsAndARefusalAreShown() {
		// Empty fields are caught before any request, so their toasts are there right after the
		// click.
		A_Login login = open("", "123456");
		login.findViewById(R.id.button_submit).performClick();
		assertEquals("登录失败，用户名不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_input)).setText("zhang");
		((EditText) login.findViewById(R.id.password_input)).setText("");
		login.findViewById(R.id.button_submit).performClick();
		assertEquals("登录失败，密码不能为空！", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.password_input)).setText("wrong");
		login.findViewById(R.id.button_submit).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login leaves the session token empty and the screen open.
		assertEquals("", app.accessToken);
		assertFalse(login.isFinishing());
	}

	@Test
	public void withTheServerDownTheSavedUserMayGoOffline() throws Exception {
		// Stored credentials are what allow offline entry. The first try uses a wrong password,
		// gets only the network toast, and the progress dialog stays the latest dialog.
		app.settings.edit().putString("username", "zhang").putString("password", "123456").commit();
		A_Login login = open("zhang", "wrong");
		int port = server.port();
		server.stop();
		try {
			login.findViewById(R.id.button_submit).performClick();
			waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

			((EditText) login.findViewById(R.id.password_input)).setText("123456");
			login.findViewById(R.id.button_submit).performClick();
			waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals("offlinemode", app.accessToken);
			assertTrue(login.isFinishing());
		} finally {
			// Restarted on the same port, because the base URL set in the system properties holds
			// that port. This runs in finally so that later tests still reach a server.
			server = new CompanyServer(port, data);
		}
	}

	@Test
	public void theResetMailGoesToAKnownUser() throws Exception {
		A_Login login = open("", "");
		login.findViewById(R.id.button_forget).performClick();
		assertEquals("重置失败，请输入一个用户名！", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.user_input)).setText("zhang");
		login.findViewById(R.id.button_forget).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows the typed name with the mail domain added.
		assertEquals("确定要向zhang@company.example发送重置邮件吗？", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The server writes the mail to its outbox file, which freshData deletes before each test.
		assertTrue(new String(Files.readAllBytes(outbox())).contains("reset mail to zhang@company.example"));

		((EditText) login.findViewById(R.id.user_input)).setText("nobody");
		login.findViewById(R.id.button_forget).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// An unknown user passes the local check, and only the server's answer refuses it.
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
