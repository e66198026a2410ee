package renbevan.huayuan.com.bipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import companyserver.CompanyServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	@Test
	public void withNoServerTheListOpensAndAsksForALogin() throws Exception {
		int port = server.port();
		server.stop();
		try {
			A_Main main = Robolectric.buildActivity(A_Main.class).setup().get();
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(A_List.class.getName(), next.getComponent().getClassName());
			assertTrue(main.isFinishing());

			A_List list = Robolectric.buildActivity(A_List.class, next).setup().get();
			assertEquals(A_Login.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server = new CompanyServer(port, data);
		}
	}

	@Test
	public void aNewerVersionOffersTheUpgradeAndCancelGoesOn() {
		A_Main main = Robolectric.buildActivity(A_Main.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本9.9，立即升级吗？", shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(main).peekNextStartedActivity());

		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(A_List.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
