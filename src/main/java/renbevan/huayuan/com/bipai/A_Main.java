/*
 * Acts as a start screen that checks for a newer app version before moving on to the list screen.
 * onCreate sets the shared request fields and schedules a one-shot timer task. That task makes the
 * request off the main thread and reports success or failure to the Handler as message 1 or 2. The
 * Handler either offers an upgrade dialog or calls jump. Failures and unreadable replies go
 * straight to the list screen.
 */
package renbevan.huayuan.com.bipai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class A_Main extends AppCompatActivity {
    private static Myapp app;
    private Context context;
    private Timer timer;
    private timerTask timerTask;

    /**
     * Created while the activity is built on the main thread, so messages from the timer thread
     * are handled where dialogs and activity changes are allowed.
     */
    private Handler Handler = new Handler(){
        public void handleMessage(Message message){
            switch (message.what){
                case 1:
                    try {
                        JSONArray JsonArray = new JSONArray(app.Json_String);
                        for (int i = 0; i < JsonArray.length(); i++) {
                            JSONObject json = JsonArray.getJSONObject(i);
                            // Only entries for Android are compared. The first one with a newer
                            // version shows the dialog and ends the handling, so later entries are
                            // not looked at.
                            if (json.getString("os").equals("Android")) {
                                final String version = json.getString("version");
                                // Compared part by part as numbers, so 1.10 is newer than 1.9
                                String[] f1 = version.split("\\."), f2 = app.version.split("\\.");
                                int c = 0;
                                // Missing trailing parts count as 0. For example, server version
                                // 2.0.1 against app version 2.0 matches on 2 and on 0, then
                                // compares 1 with 0, so c is 1 and the upgrade is offered. A part
                                // that is not a number throws and goes through the catch to jump.
                                for (int k = 0; c == 0 && k < Math.max(f1.length, f2.length); k++)
                                    c = Integer.compare(k < f1.length ? Integer.parseInt(f1[k]) : 0, k < f2.length ? Integer.parseInt(f2[k]) : 0);
                                if (c > 0) {
                                    final String path = json.getString("path");
                                    new AlertDialog.Builder(context)
                                            .setTitle("版本升级")
                                            .setMessage("检测到新版本" + version + "，立即升级吗？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    Uri uri = Uri.parse(path);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                    // After handing the link to a viewer app, the
                                                    // activity finishes and System.exit ends the whole
                                                    // process instead of going on to the list screen.
                                                    finish();
                                                    System.exit(0);
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    jump();
                                                }
                                            })
                                            .show();
                                    // Returning here skips the jump after the loop, which would
                                    // otherwise open the list screen under the dialog before the
                                    // user answers.
                                    return;
                                }
                            }
                        }
                        jump();
                    }catch(Exception e){
                        e.printStackTrace();
                        jump();
                    }
                    break;
                case 2:
                    jump();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (Myapp) this.getApplication();
        context = this;
        setContentView(R.layout.layout_main);

        // The timer task reads these shared fields when it runs, so they are set before it is
        // scheduled; the version request sends an empty body.
        app.Json_index = Myapp.HTTP_VERSION;
        app.Post_String = "";

        timer = new Timer();
        timerTask = new timerTask();
        timer.schedule(timerTask, 0);
    }

    /**
     * Finishing after starting the list screen removes this screen from the back stack, so back
     * from the list does not return here.
     */
    private void jump(){
        Intent intent = new Intent(context, A_List.class);
        startActivity(intent);
        finish();
    }

    class timerTask extends TimerTask{
        public void run(){
            // Cancelling the timer inside its only task lets the timer thread end after this
            // single run.
            timer.cancel();
            if (app.connectPost(app.Json_index) == Myapp.CODE_POST_SUCCESS){
                Message message = new Message();
                message.what = 1;
                Handler.sendMessage(message);
            }else{
                Message message = new Message();
                message.what = 2;
                Handler.sendMessage(message);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage("退出程序吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
