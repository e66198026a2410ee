/*
 * Collects a user name and password, sends them as a form POST through the shared application
 * object, and handles the reply on the main thread. login and sentforget fill the shared request
 * fields, start a one-shot timer task that makes the network call, and show a cancellable progress
 * dialog. The task reports success as message 1 or failure as message 2 to Handler or
 * Handler_forget. A successful login stores the token and the credentials. A failed connection can
 * fall back to offline mode when the typed credentials match the saved ones.
 */
package renbevan.huayuan.com.bipai;

import android.app.AlertDialog;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class A_Login extends AppCompatActivity{
    private static Myapp app;
    private Context context;
    private EditText user_input;
    private EditText password_input;
    private Timer timer;
    private timerTask timerTask;
    private timerTask_forget timerTask_forget;
    private ProgressDialog progressdialog;
    /**
     * The progress dialog is dismissed before any reply is handled, and case 1 reads the reply
     * body that the request left in app.Json_String.
     */
    private Handler Handler = new Handler(){
        public void handleMessage(Message message){
            if (progressdialog != null){
                progressdialog.dismiss();
            }
            switch (message.what){
                case 1:
                    String username;
                    String password;
                    try {
                        JSONObject json = new JSONObject(app.Json_String);
                        int returnCode = json.getInt("success");
                        // A success value of 0 carries the server's error message and 1 means
                        // logged in; any other value is treated like a network failure.
                        if (returnCode == 0){
                            app.show(context, json.getString("errorMsg"));
                        } else if (returnCode == 1){
                            app.accessToken = json.getString("accessToken");
                            username = user_input.getText().toString();
                            password = password_input.getText().toString();
                            // The typed name and password are saved in settings so that onResume
                            // can fill them in later and a failed connection can be checked
                            // against them for offline mode.
                            app.settings.edit().putString("username",username).commit();
                            app.settings.edit().putString("password",password).commit();
                            app.username = username;

                            // When first equals "0", this screen finishes and returns to the one
                            // that opened it; any other value opens A_Modify without finishing, so
                            // this screen stays beneath it.
                            if (json.getString("first").equals("0")){
                                finish();
                            }else{
                                Intent intent = new Intent(context, A_Modify.class);
                                startActivity(intent);
                            }
                        } else {
                            app.show(context, "网络连接失败，请稍后再试");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.show(context, "网络连接失败，请稍后再试");
                    }
                    break;
                case 2:
                    try {
                        final String saved_username=app.settings.getString("username","");
                        String user = user_input.getText().toString();
                        // Offline mode is offered only when a name is saved, a name is typed, and
                        // both the typed name and password equal the saved ones; every other case
                        // just shows the failure message.
                        if (!Myapp.isNull(saved_username) && !Myapp.isNull(user)) {
                            if (user.equals(saved_username) && password_input.getText().toString().equals(app.settings.getString("password", ""))) {
                                new AlertDialog.Builder(context)
                                        .setTitle("离线模式")
                                        .setMessage("登录失败，是否进入离线模式？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The marker token means screens that only check for
                                                // a missing token, such as the manual screen, treat
                                                // the user as logged in.
                                                app.accessToken = "offlinemode";
                                                app.username = saved_username;
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        })
                                        .show();
                            } else {
                                app.show(context, "网络连接失败，请稍后再试");
                            }
                        } else {
                            app.show(context, "网络连接失败，请稍后再试");
                        }
                    } catch (Exception e) {
                        app.show(context, "网络连接失败，请稍后再试");
                    }
                    break;
            }
        }
    };

    /**
     * Handles the reset mail reply: code 0 means the mail was sent, and any other code shows the
     * server's msg text.
     */
    private Handler Handler_forget = new Handler(){
        public void handleMessage(Message message){
            if (progressdialog != null){
                progressdialog.dismiss();
            }
            switch (message.what){
                case 1:
                    try {
                        JSONObject json = new JSONObject(app.Json_String);
                        int returnCode = json.getInt("code");
                        if (returnCode == 0){
                            app.show(context, "发送成功！");
                        } else {
                            app.show(context, json.getString("msg"));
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

    protected void onResume(){
        super.onResume();

        // Runs after onCreate and each time the screen returns, so the fields show the last saved
        // credentials; a failure while reading them is ignored and the fields stay as they are.
        try {
            user_input.setText(app.settings.getString("username", ""));
            password_input.setText(app.settings.getString("password", ""));
        }catch (Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        app = (Myapp) this.getApplication();
        context = this;
        setContentView(R.layout.layout_login);

        final Button Button_forget = (Button) this.findViewById(R.id.button_forget);
        Button_forget.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                forget();
            }
        });

        final Button button_submit = (Button) this.findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                // An exception thrown while preparing the login is swallowed, so the click then
                // does nothing visible.
                try {
                    login();
                } catch (Exception e) {

                }
            }
        });

        user_input = (EditText) this.findViewById(R.id.user_input);
        // The fields start unfocusable so that neither takes focus when the screen opens. The
        // first touch makes the field focusable, and returning false lets the EditText still
        // handle that touch and gain focus.
        user_input.setFocusable(false);
        user_input.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                user_input.setFocusableInTouchMode(true);
                return false;

            }
        });

        password_input = (EditText) this.findViewById(R.id.password_input);
        password_input.setFocusable(false);
        password_input.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                password_input.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    private void forget(){
        // The reset mail goes to the typed name with a fixed mail domain appended, so only the
        // part before the @ is entered.
        final String user = user_input.getText().toString();

        if (Myapp.isNull(user)) {
            app.show(context, "重置失败，请输入一个用户名！");
        }else{



            new AlertDialog.Builder(context)
                    .setTitle("重置密码")
                    .setMessage("确定要向" + user + "@company.example发送重置邮件吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sentforget(user);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();

        }
    }

    private void sentforget(String user){
        // timerTask_forget reads these shared fields when it runs, so they are set before it is
        // scheduled.
        app.Json_index = Myapp.HTTP_FORGET;
        app.Post_String = "email=" + Uri.encode(user + "@company.example");

        timer = new Timer();
        timerTask_forget = new timerTask_forget();
        // A delay of 0 runs the request at once on the timer's own thread, which keeps network
        // work off the main thread.
        timer.schedule(timerTask_forget, 0);

        progressdialog = new ProgressDialog(context);
        progressdialog.setMessage("加载中，请稍候");
        progressdialog.setCancelable(true);
        // Cancelling the dialog disconnects and clears the connection that the request keeps in
        // app.conn.
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (app.conn != null) {
                    app.conn.disconnect();
                    app.conn = null;
                }
            }
        });
        progressdialog.show();
    }

    private void login(){
        String user = user_input.getText().toString();

        if (Myapp.isNull(user)) {
            app.show(context, "登录失败，用户名不能为空！");
        }else{
            String password = password_input.getText().toString();
            if (Myapp.isNull(password)) {
                app.show(context, "登录失败，密码不能为空！");
            }else{
                // The login time is sent as local time in the form year-month-day
                // hour:minute:second.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date nowTime = new Date();
                String time = simpleDateFormat.format(nowTime);

                app.Json_index = Myapp.HTTP_LOGIN;
                // Each value goes through Uri.encode so that separators inside it cannot break the
                // form body. For example, the password a b&c is sent as a%20b%26c, and the @
                // joining the name to the domain is sent as %40.
                app.Post_String = "name=" + Uri.encode(user + "@company.example") + "&password=" + Uri.encode(password) + "&time=" + Uri.encode(time) + "&detail=" + Uri.encode(app.devideinfo);

                timer = new Timer();
                timerTask = new timerTask();
                timer.schedule(timerTask, 0);

                progressdialog = new ProgressDialog(context);
                progressdialog.setMessage("加载中，请稍候");
                progressdialog.setCancelable(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (app.conn != null) {
                            app.conn.disconnect();
                            app.conn = null;
                        }
                    }
                });
                progressdialog.show();
            }
        }
    }

    class timerTask extends TimerTask{
        public void run(){
            // Cancelling the timer within its only task lets the timer thread end; a new Timer is
            // created for each request.
            timer.cancel();
            // The request index is read from app.Json_index when the task runs, so it depends on
            // nothing else changing that field before then.
            if (app.connectPost(app.Json_index) == Myapp.CODE_POST_SUCCESS){
                Message message = new Message();
                message.what = 1;
                // Sending to Handler moves the result onto the main thread, where the dialog and
                // the views may be touched.
                Handler.sendMessage(message);
            }else{
                Message message = new Message();
                message.what = 2;
                Handler.sendMessage(message);
            }
        }
    }

    class timerTask_forget extends TimerTask {
        public void run() {
            timer.cancel();
            if (app.connectPost_forget(app.Json_index) == Myapp.CODE_POST_SUCCESS) {
                Message message = new Message();
                message.what = 1;
                Handler_forget.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = 2;
                Handler_forget.sendMessage(message);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is returned as unhandled without calling the superclass, so the default back
        // handling that would finish this screen is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
