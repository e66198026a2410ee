/*
 * Settings screen that wires five buttons: back closes it, one opens A_Modify, one opens a fixed
 * web page in whatever app handles ACTION_VIEW, logout blanks the access token and username held
 * on the shared Myapp object and closes, and clear deletes cached files under Myapp.SAVE_PATH. The
 * only shared state is that Myapp instance, stored in a static field in onCreate and read again in
 * onResume and the listeners. Whenever the screen comes to the front with a token that
 * Myapp.isNull accepts, it starts A_Login.
 */
package renbevan.huayuan.com.bipai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class A_Set extends AppCompatActivity {
    private static Myapp app;
    private Context context;

    @Override
    protected void onResume() {
        super.onResume();

        if (Myapp.isNull(app.accessToken)) {
            jump_login();
        }
    }

    private void jump_login() {
        // Starts login on top of this screen without finishing it, so this screen stays in the
        // back stack beneath.
        startActivity(new Intent(context, A_Login.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The static field is overwritten by each new instance, but every instance in the process
        // gets the same application object.
        app = (Myapp) getApplication();
        context = this;
        setContentView(R.layout.layout_set);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Button modify = (Button) findViewById(R.id.button_modify);
        modify.setOnClickListener(new OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                // If A_Modify cannot be started, the exception is dropped and nothing is shown.
                try {
                    startActivity(new Intent(context, A_Modify.class));
                } catch (Exception ex) {

                }
            }
        });

        Button manual = (Button) findViewById(R.id.button_manual);
        manual.setOnClickListener(new OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                try {
                    // The page opens outside the app; if no app can view it, startActivity throws
                    // and the catch ignores it silently.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.vendor.example/bi.jsp"));
                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        });

        Button logout = (Button) findViewById(R.id.button_logout);
        logout.setOnClickListener(new OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Blanking the token is what the onResume checks on this and other screens
                    // read through Myapp.isNull, so they send the user to login the next time they
                    // come to the front.
                    app.accessToken = "";
                    app.username = "";

                    finish();
                } catch (Exception ex) {

                }
            }
        });

        Button clear = (Button) findViewById(R.id.button_clear);
        clear.setOnClickListener(new OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                File dir = new File(Myapp.SAVE_PATH);
                if (dir == null) {
                    return;
                }
                try {
                    // Stops quietly, with no message, if the cache folder is missing or is a plain
                    // file.
                    if (!dir.exists() || !dir.isDirectory()) {
                        return;
                    }
                    int count = 0;
                    // Only plain files directly inside SAVE_PATH are deleted; subfolders and their
                    // contents stay. count includes only the files that were deleted.
                    for (File file : dir.listFiles()) {
                        if (file.isFile()) {
                            if (file.delete()) count++;
                        }
                    }

                    // The message is shown only after the loop ends; an exception during listing
                    // or deletion skips it entirely.
                    app.show(context, "已删除" + count + "个缓存文件！");
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen; every key, back included, is then passed on to the
        // superclass handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
