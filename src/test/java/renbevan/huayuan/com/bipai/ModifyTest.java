/*
 * Drives the password change screen. open() fills the three fields and submits at once, so input
 * checks can be asserted right after it and answers from the server with waitFor.
 */
package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ModifyTest extends AppTest {

	private A_Modify open(String old, String fresh, String confirm) {
		A_Modify modify = Robolectric.buildActivity(A_Modify.class).setup().get();
		((EditText) modify.findViewById(R.id.oldpass_input)).setText(old);
		((EditText) modify.findViewById(R.id.newpass_input)).setText(fresh);
		((EditText) modify.findViewById(R.id.conformpass_input)).setText(confirm);
		modify.findViewById(R.id.button_submit).performClick();
		return modify;
	}

	@Test
	public void theNewPasswordIsSetAndTheSessionEnds() throws Exception {
		login("wang", "654321");
		// The new password holds '&', '=' and '%', which carry meaning in a form body, so the test
		// checks that it arrives unchanged.
		A_Modify modify = open("654321", "new&pass=1%", "new&pass=1%");
		waitFor(modify::isFinishing);
		assertEquals("重置密码成功，请重新登录！", ShadowToast.getTextOfLatestToast());
		// Success ends the session but stores the new password, and that is what the next login
		// screen submits.
		assertEquals("", app.accessToken);
		assertEquals("new&pass=1%", app.settings.getString("password", ""));

		// The login screen fills in the saved user and password; no longer a first login, it closes.
		A_Login again = Robolectric.buildActivity(A_Login.class).setup().get();
		again.findViewById(R.id.button_submit).performClick();
		waitFor(again::isFinishing);
	}

	@Test
	public void theInputChecksAndTheServersRefusals() throws Exception {
		login("zhang", "123456");
		// Each case leaves one field empty or mismatched. The checks run before any request, so
		// each toast is there synchronously.
		open("", "a", "a");
		assertEquals("修改失败，原密码不能为空！", ShadowToast.getTextOfLatestToast());
		open("x", "", "a");
		assertEquals("修改失败，新密码不能为空！", ShadowToast.getTextOfLatestToast());
		open("x", "a", "");
		assertEquals("修改失败，确认密码不能为空！", ShadowToast.getTextOfLatestToast());
		open("x", "a", "b");
		assertEquals("修改失败，两次密码输入不一致！", ShadowToast.getTextOfLatestToast());

		// A wrong old password is refused by the server and leaves the screen open.
		A_Modify wrongOld = open("x", "a", "a");
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wrongOld.isFinishing());

		// A token the server no longer accepts closes the screen with the expired toast.
		app.accessToken = "expired";
		A_Modify expired = open("123456", "a", "a");
		waitFor(expired::isFinishing);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
