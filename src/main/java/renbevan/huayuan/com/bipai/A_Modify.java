/*
 * An Android screen for changing the account password. The submit button runs modify, which checks
 * the three text fields and stores the request kind and form body on the shared Myapp object. It
 * then starts a one-shot TimerTask and shows a cancelable progress dialog. The task calls
 * app.connectPost off the main thread and posts code 1 (success) or 2 (failure) to a Handler on
 * the main thread. The Handler parses app.Json_String and, when the change succeeds, clears the
 * access token, saves the new password in settings and closes the screen.
 */
package renbevan.huayuan.com.bipai;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class A_Modify extends AppCompatActivity {
    /**
     * Static and reassigned in every onCreate, so all instances of this activity share the last
     * Myapp seen.
     */
    private static Myapp app;
    private Context context;
    private Timer timer;
    private ProgressDialog progressdialog;
    private PostTask postTask;
    private EditText oldpass_input, newpass_input, conformpass_input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        app = (Myapp) getApplication();
        context = A_Modify.this;
        setContentView(R.layout.layout_modify);
        ((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button) findViewById(R.id.button_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    modify();
                } catch (Exception e) {

                }
            }
        });
        oldpass_input = (EditText) findViewById(R.id.oldpass_input);
        // Each field starts unfocusable, so none takes focus when the screen opens. The first
        // touch enables focus in touch mode, and returning false lets the EditText still handle
        // that touch and take focus.
        oldpass_input.setFocusable(false);
        oldpass_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                oldpass_input.setFocusableInTouchMode(true);
                return false;
            }
        });
        newpass_input = (EditText) findViewById(R.id.newpass_input);
        newpass_input.setFocusable(false);
        newpass_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                newpass_input.setFocusableInTouchMode(true);
                return false;
            }
        });
        conformpass_input = (EditText) findViewById(R.id.conformpass_input);
        conformpass_input.setFocusable(false);
        conformpass_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                conformpass_input.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with a message, so an empty old password
     * is reported even if the other fields are also wrong.
     */
    private void modify() {
        String oldPassword = oldpass_input.getText().toString();
        if (Myapp.isNull(oldPassword)) {
            app.show(context, "修改失败，原密码不能为空！");
            return;
        }
        String newPassword = newpass_input.getText().toString();
        if (Myapp.isNull(newPassword)) {
            app.show(context, "修改失败，新密码不能为空！");
            return;
        }
        String confirmPassword = conformpass_input.getText().toString();
        if (Myapp.isNull(confirmPassword)) {
            app.show(context, "修改失败，确认密码不能为空！");
            return;
        }
        // Compared exactly, so "abc" and "abc " differ and the request is never sent.
        if (!newPassword.equals(confirmPassword)) {
            app.show(context, "修改失败，两次密码输入不一致！");
            return;
        }
        app.Json_index = Myapp.HTTP_MODIFY;
        // Uri.encode escapes reserved characters in the passwords, so "a b&c" becomes "a%20b%26c"
        // and cannot split the form body. The token is appended as stored.
        app.Post_String = "oldPassword=" + Uri.encode(oldPassword) + "&newPassword=" + Uri.encode(newPassword) + "&accessToken=" + app.accessToken;
        timer = new Timer();
        postTask = new PostTask();
        // A delay of 0 runs PostTask at once on the Timer's own background thread, so the network
        // call stays off the UI thread.
        timer.schedule(postTask, 0);
        progressdialog = new ProgressDialog(context);
        progressdialog.setMessage("加载中，请稍候");
        progressdialog.setCancelable(true);
        // Cancelling the dialog disconnects and clears the shared connection held on app.
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (app.conn != null) {
                    app.conn.disconnect();
                    app.conn = null;
                }
            }
        });
        progressdialog.show();
    }

    class PostTask extends TimerTask {

        @Override
        public void run() {
            // Cancelling here lets the Timer thread end once this single run finishes; the rest of
            // run still executes.
            timer.cancel();
            // Any result other than CODE_POST_SUCCESS is reported as code 2.
            if (app.connectPost(app.Json_index) == Myapp.CODE_POST_SUCCESS) {
                Message msg = new Message();
                msg.what = 1;
                Handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                Handler.sendMessage(msg);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
     * touch views and the dialog.
     */
    private Handler Handler = new Handler() {
        public void handleMessage(Message msg) {
            // The dialog is dismissed before any result is handled, whatever the code.
            if (progressdialog != null) {
                progressdialog.dismiss();
            }
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject json = new JSONObject(app.Json_String);
                        int success = json.getInt("success");
                        // success 0 means the server refused the change: its errorMsg is shown,
                        // and errorCode 3 also closes the screen. A missing key throws and is
                        // caught below as a network failure.
                        if (success == 0) {
                            String errmsg = json.getString("errorMsg");
                            app.show(context, errmsg);
                            int errcode = json.getInt("errorCode");
                            if (errcode == 3) {
                                finish();
                            }
                            return;
                        } else if (success == 1) {
                            // An empty token makes this activity's onResume send the user to
                            // login.
                            app.accessToken = "";
                            String data = newpass_input.getText().toString();

                            // commit writes the settings synchronously before the screen closes.
                            app.settings.edit().putString("password", data).commit();
                            app.show(context, "重置密码成功，请重新登录！");
                            finish();
                        } else {
                            app.show(context, "网络连接失败，请稍后再试");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.show(context, "网络连接失败，请稍后再试");
                    }
                    break;
                case 2:
                    app.show(context, "网络连接失败，请稍后再试");
                    break;
            }
        }
    };

    /**
     * Starts the login screen without finishing this one.
     */
    private void jump_login() {
        Intent intent = new Intent(context, A_Login.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Finishes the screen, then still passes the key to the default handling.
            case KeyEvent.KEYCODE_BACK://返回
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the screen is never
        // used without a token.
        if (Myapp.isNull(app.accessToken)) {
            jump_login();
            return;
        }
    }
}
