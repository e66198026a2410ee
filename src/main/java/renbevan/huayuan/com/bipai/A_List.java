/*
 * Shows the signed-in user's meetings in a pull-to-refresh list, filters them by tab and by
 * meeting-number text, fetches a meeting's video, and pushes the locally saved photos and video of
 * one pending meeting. The list comes from the cached "list_json" setting at start and from a
 * server request on each resume or pull. Both paths fill app.MeetingList and end in getListBack,
 * which recounts the tabs, records hidden rows in aplha_list and redraws the adapter. Network
 * calls run on a Timer thread through app.connectPost and report back to a UI-thread Handler with
 * message 1 for a completed post and 2 for a failed one. Uploads form a chain: upload sets the
 * totals, uploadFile sends item upload_index, and the matching handler advances the index and
 * calls uploadFile again until the total is reached.
 */
package renbevan.huayuan.com.bipai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class A_List extends AppCompatActivity {

    private Context context;
    private static Myapp app;

    private ReFlashListView meetinglist;
    private ListAdapter adapter;
    private EditText search_input;
    private Button button_cancel, button_search_0, button_search_1, button_search_2;
    /**
     * Selected tab: 0 shows every meeting, 1 only those whose upload flag is not "1", and 2 only
     * those whose flag is "1"; getListBack and getView both read it.
     */
    private byte menu_index = 0;
    /**
     * Counters rebuilt by getListBack: the _0 counters cover all rows, _1 rows whose end time is
     * still ahead, and _2 rows whose end time has passed, so a row ending exactly now falls in
     * neither.
     */
    private byte upload_0, upload_1, upload_2;
    private byte video_0, video_1, video_2;
    /**
     * MeetingList indices of the rows hidden by the current tab or search text; getView uses it to
     * colour the visible rows alternately.
     */
    private ArrayList<Integer> aplha_list = new ArrayList<Integer>();
    /**
     * One flag per MeetingList index, true while that row's video download thread runs; it starts
     * empty and is grown by getListBack.
     */
    private boolean[] anime_list = new boolean[0];
    private Handler handler = new Handler();
    /**
     * Set when a row tap starts the detail screen and cleared in onResume, so a second tap before
     * the screen opens starts nothing.
     */
    private boolean turning = false;
    private Timer timer;
    private timerTask timerTask;
    private timerTask_pic timerTask_pic;
    private timerTask_upload timerTask_upload;
    /**
     * Id of the meeting whose photos and video still wait for upload, read from the setting
     * username + "_fail"; it forms part of every per-meeting upload key.
     */
    private String fail_id;
    private ProgressDialog progressdialog;
    /**
     * upload_index is the item being sent and upload_total the number of items; with a pending
     * video, index 0 is the video and index n maps to save_pic_name[n-1].
     */
    private int upload_index, upload_total;
    private boolean video_needupload;

    /**
     * Photo file names under Myapp.SAVE_PATH that getPicCount_Local found on disk, in saved order;
     * uploadFile picks photos from it by index.
     */
    private ArrayList<String> save_pic_name = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (Myapp) getApplication();
        context = this;

        setContentView(R.layout.layout_list);

        Button button_set = (Button)findViewById(R.id.button_set);
        button_set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(context,A_Set.class));
                } catch (Exception e) {}
            }
        });

        search_input = (EditText)findViewById(R.id.search_input);
        // The field starts unfocusable so it takes no focus when the screen opens; the touch
        // listener switches focus-in-touch mode on and returns false, so the same tap still
        // reaches the EditText and focuses it.
        search_input.setFocusable(false);
        search_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search_input.setFocusableInTouchMode(true);
                return false;
            }
        });
        search_input.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}
            // Every edit refilters the list at once; clearing the text with button_cancel also
            // lands here and shows all rows of the current tab again.
            public void afterTextChanged(Editable s) {
                getListBack();
            }});

        button_cancel = (Button)this.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                search_input.setText("");
            }
        });

        button_search_0 = (Button)this.findViewById(R.id.button_search_0);
        button_search_0.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Taps on the tab already selected do nothing; otherwise the selected button is
                // filled dark blue with white text, the other two get the outline background, and
                // the list is refiltered.
                if (menu_index!=0) {
                    menu_index = 0;
                    button_search_0.setBackgroundColor(0xFF233E6B);
                    button_search_1.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_2.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_0.setTextColor(0xFFFFFFFF);
                    button_search_1.setTextColor(0xFF233E6B);
                    button_search_2.setTextColor(0xFF233E6B);
                    getListBack();
                }
            }
        });
        // Tab 0 is the starting selection, matching the initial menu_index of 0.
        button_search_0.setBackgroundColor(0xFF233E6B);
        button_search_0.setTextColor(0xFFFFFFFF);

        button_search_1 = (Button)this.findViewById(R.id.button_search_1);
        button_search_1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (menu_index!=1) {
                    menu_index = 1;
                    button_search_1.setBackgroundColor(0xFF233E6B);
                    button_search_0.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_2.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_1.setTextColor(0xFFFFFFFF);
                    button_search_0.setTextColor(0xFF233E6B);
                    button_search_2.setTextColor(0xFF233E6B);
                    getListBack();
                }
            }
        });

        button_search_2 = (Button)this.findViewById(R.id.button_search_2);
        button_search_2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (menu_index!=2) {
                    menu_index = 2;
                    button_search_2.setBackgroundColor(0xFF233E6B);
                    button_search_1.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_0.setBackgroundResource(R.drawable.search_button_bg);
                    button_search_2.setTextColor(0xFFFFFFFF);
                    button_search_1.setTextColor(0xFF233E6B);
                    button_search_0.setTextColor(0xFF233E6B);
                    getListBack();
                }
            }
        });

        meetinglist = (ReFlashListView) findViewById(R.id.meetinglist);
        // The adapter receives the same list object as app.MeetingList, so clearing and refilling
        // that list in place changes what the adapter shows once it is notified.
        adapter = new ListAdapter(context,app.MeetingList);
        meetinglist.setDividerHeight(0);
        meetinglist.setAdapter(adapter);
        meetinglist.setOnRefreshListener(new ReFlashListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // RefreshTask does no background work; it only hands getList back to the UI
                // thread, and the result handler ends the refresh spinner. The 1000 argument is
                // not read.
                new RefreshTask().execute(1000);
            }
        });
        meetinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (turning) return;
                // anime_list grows with the list, so every row gets the busy check.
                if (anime_list.length>position-1) {
                    if (anime_list[position-1]) {
                        app.show(context,"文件同步中，请稍后再试！");
                        return;
                    }
                }
                turning = true;
                Intent intent = new Intent(A_List.this, A_Detail.class);
                Bundle bundle = new Bundle();
                // Click positions run one ahead of MeetingList indices, so tapping position 3
                // opens MeetingList.get(2); the busy check above uses the same offset.
                bundle.putString("id",app.MeetingList.get(position - 1).getid());
                bundle.putString("pic_list",app.MeetingList.get(position - 1).getpic_list());
                bundle.putString("upload",app.MeetingList.get(position - 1).getupload());
                bundle.putString("upload_time",app.MeetingList.get(position - 1).getupload_time());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Shows the list cached by the last successful fetch before any network reply; an empty or
        // malformed setting makes the JSONArray constructor throw before the list is cleared, so
        // the list stays as it was.
        try {
            String tmp = app.settings.getString("list_json","");
            JSONArray json_array = new JSONArray(tmp);
            app.MeetingList.clear();
            for (int i=0;i<json_array.length();i++) {
                JSONObject c = json_array.getJSONObject(i);
                app.MeetingList.add(app.createMeeting(c.getString("id"), c.getString("start_time"), c.getString("end_time"),
                        c.getString("upload"),c.getString("pic"),c.getString("video"),c.getString("pic_list"),
                        c.getString("upload_time")));
            }
            getListBack();
        } catch (Exception e) {e.printStackTrace();}
        startGPS();
    }

    public void startGPS() {
        // Without either location permission the method returns silently; no permission request is
        // made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPSisopen checks the GPS provider, while the updates below come from the network
        // provider at most every 1000 ms or after 8 m of movement.
        GPSisopen(manager);
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 8, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Coordinates are kept as strings on the shared app object; uploadFile sends the
                // per-meeting coordinates stored in settings instead.
                app.Latitude = "" + location.getLatitude();
                app.Longitude = "" + location.getLongitude();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        });
    }

    private void GPSisopen(LocationManager manager) {
        // Only prompts: the positive button opens the system location settings, and nothing here
        // checks the provider again afterwards.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            mBuilder.setTitle("请打开GPS连接");
            mBuilder.setMessage("为了获取定位服务，请先打开GPS");
            mBuilder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            mBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mBuilder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the tap guard so rows respond again after the user returns from the detail
        // screen.
        turning = false;
        // quitApp on the shared app object lets another screen make this one end the process when
        // it resumes.
        if (app.quitApp) {
            this.finish();
            System.exit(0);
            return;
        }
        Myapp.Systemout("app.accessToken set = " + !Myapp.isNull(app.accessToken));
        // No token sends the user to the login screen; the token value "offlinemode" skips both
        // the fetch and the pending-upload prompt.
        if (Myapp.isNull(app.accessToken)) {
            jump_login();
        } else {
            if (!app.accessToken.equals("offlinemode")) {
                getList();
                // showfail lives on the app object and is set before the check, so the
                // pending-upload question is asked at most once while the process lives, even if
                // the user cancels it.
                if (!app.showfail) {
                    app.showfail = true;
                    fail_id = app.settings.getString(app.username + "_fail","");
                    if (!Myapp.isNull(fail_id)) {
                        new AlertDialog.Builder(context)
                                .setTitle("记录上传")
                                .setMessage("您有会议记录待上传，立刻上传吗？")
                                .setPositiveButton("确定",new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        upload();
                                    }
                                })
                                .setNegativeButton("取消",new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {}
                                })
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds save_pic_name from the "|"-separated setting username_failid_save_string, keeping
     * only names whose file exists under SAVE_PATH, and writes the pruned list back. Example:
     * "a.jpg|b.jpg|c.jpg" with b.jpg missing gives save_pic_name [a.jpg, c.jpg], stores
     * "a.jpg|c.jpg" and returns 2.
     */
    private int getPicCount_Local() {
        int save_count = 0;
        save_pic_name.clear();
        String save_string = app.settings.getString(app.username + "_" + fail_id + "_save_string", "");
        if (Myapp.isNull(save_string)) return 0;
        // split takes a regular expression, and a bare "|" would match the empty string between
        // every character, so the bar is escaped.
        String as[] = save_string.split("\\|");
        String tmp = null;
        for (int i=0;i<as.length;i++) {
            tmp = as[i];
            if ((new File(Myapp.SAVE_PATH + "/" + tmp)).exists()) {
                try {
                    save_pic_name.add(save_count, tmp);
                    save_count++;
                } catch (Exception e) {}
            }
        }
        tmp = "";
        for (int i=0;i<save_pic_name.size();i++) {
            if (i==0) tmp = tmp + save_pic_name.get(i);
            else tmp = tmp + "|" + save_pic_name.get(i);
        }
        app.settings.edit().putString(app.username + "_" + fail_id + "_save_string",tmp).commit();
        return save_pic_name.size();
    }

    private void upload() {
        if (app.accessToken.equals("offlinemode")) {
            app.show(context,"离线模式无法上传！");
            return;
        }

        // The video counts as one extra item ahead of the photos: with the video flag set and two
        // photos found, upload_total is 3, uploadFile runs for indices 0, 1 and 2, and the chain
        // finishes at 3.
        video_needupload = app.settings.getBoolean(app.username + "_" + fail_id + "_video",false);
        upload_total = getPicCount_Local();
        if (video_needupload) upload_total++;
        if (upload_total==0) {
            app.show(context,"没有需要上传的内容！");
            return;
        }
        upload_index = 0;

        progressdialog = new ProgressDialog(context);
        progressdialog.setTitle("正在上传，请稍候");
        progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressdialog.setMax(upload_total);
        // With cancelable off, back and outside taps cannot close the dialog, so the listener that
        // drops app.conn runs only if cancel is called from code.
        progressdialog.setCancelable(false);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (app.conn!=null) {
                    app.conn.disconnect();
                    app.conn = null;
                }
            }
        });
        progressdialog.show();

        uploadFile();
    }


    /**
     * Runs on the UI thread with the reply to the video post. On success it clears the video flag
     * so a later retry will not resend the video, then moves to the next item. success 0 stops the
     * chain with the server's message, and errorCode 3 also opens the login screen.
     */
    private Handler Handler_upload = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject mjson = new JSONObject(app.Json_String);
                        int success = mjson.getInt("success");
                        if (success==0) {
                            if (progressdialog!=null) progressdialog.dismiss();
                            app.show(context, mjson.getString("errorMsg"));
                            if (mjson.getInt("errorCode")==3) {
                                jump_login();
                            }
                        } else if (success==1) {
                            app.settings.edit().putBoolean(app.username + "_" + fail_id + "_video",false).commit();
                            upload_index++;
                            uploadFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressdialog!=null) progressdialog.dismiss();
                        app.show(context, "网络解析失败！");
                    }
                    break;
                case 2:
                    if (progressdialog!=null) progressdialog.dismiss();
                    app.show(context, "网络连接失败！");
                    break;
            }
        }
    };

    /**
     * Handles each photo reply. On success the photo just sent is renamed to the MD5 of the "pic"
     * value in the last element of the reply's data array; upload_index has not moved yet, so the
     * index picks the same name uploadFile sent. A parse error or missing key closes the dialog
     * and ends the chain.
     */
    private Handler Handler_pic = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject mjson = new JSONObject(app.Json_String);
                        int success = mjson.getInt("success");
                        if (success==0) {
                            if (progressdialog!=null) progressdialog.dismiss();
                            app.show(context, mjson.getString("errorMsg"));
                            if (mjson.getInt("errorCode")==3) {
                                jump_login();
                            }
                        } else if (success==1) {
                            JSONArray json_array = mjson.getJSONArray("data");
                            JSONObject o = json_array.getJSONObject(json_array.length()-1);
                            String tmp = o.getString("pic");
                            File f1 = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5(tmp));
                            File f2 = new File(Myapp.SAVE_PATH + "/" + save_pic_name.get(upload_index-(video_needupload?1:0)));
                            if (f2.exists()) {
                                try {
                                    f2.renameTo(f1);
                                } catch (Exception e) {}
                            }
                            upload_index++;
                            uploadFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressdialog!=null) progressdialog.dismiss();
                        app.show(context, "网络解析失败！");
                    }
                    break;
                case 2:
                    if (progressdialog!=null) progressdialog.dismiss();
                    app.show(context, "网络连接失败！");
                    break;
            }
        }
    };

    private void uploadFile() {
        // Progress counts finished items: with 3 items the bar reads 0, 1 and 2 while sending and
        // 3 at completion.
        progressdialog.setProgress(upload_index);
        String file_string = "";
        String file_name = "";
        // After the last item the dialog stays one more second, then the pending marker username +
        // "_fail" is emptied so onResume stops offering the upload.
        if (upload_index>=upload_total) {
            //上传完成
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressdialog!=null) progressdialog.dismiss();
                    upload_index = -1;
                    app.show(context, "上传完成！");
                    app.settings.edit().putString(app.username + "_fail","").commit();
                }
            }, 1000);
        } else if (upload_index==0 && video_needupload) {
            //上传视频
            String file_time = app.settings.getString(app.username + "_" + fail_id + "_time","");
            // Without a stored time the video is dropped: its flag is cleared and the chain stops,
            // so the next attempt goes straight to the photos.
            if (Myapp.isNull(file_time)) {
                if (progressdialog!=null) progressdialog.dismiss();
                app.settings.edit().putBoolean(app.username + "_" + fail_id + "_video",false).commit();
                app.show(context, "无可用时间信息！");
                return;
            }
            String longtitude = app.settings.getString(app.username + "_" + fail_id + "_longtitude","");
            String latitude = app.settings.getString(app.username + "_" + fail_id + "_latitude","");
            // The video file is named by the MD5 of username_meetingid.mp4, the same name
            // downloadPicVideo writes and getListBack and getView test for.
            file_name = Myapp.SAVE_PATH + "/" + Myapp.MD5(app.username + "_" + fail_id + ".mp4");

            File file_path = new File(file_name);
            if (!file_path.exists()) {
                if (progressdialog!=null) progressdialog.dismiss();
                app.settings.edit().putBoolean(app.username + "_" + fail_id + "_video",false).commit();
                app.show(context, "无可用视频文件！");
                return;
            }

            // The file goes Base64-encoded inside a form body; NO_WRAP keeps line breaks out, and
            // each "+" becomes "%2B" so form decoding does not read it as a space.
            file_string = Base64.encodeToString(app.readFile(file_name), Base64.NO_WRAP).replace("+", "%2B");
            // The request kind and form body are stored on the shared app object, and the timer
            // thread then makes the call with app.Json_index.
            app.Json_index = Myapp.HTTP_UPLOAD;
            app.Post_String = "meetingId=" + fail_id
                    + "&longtitude=" + longtitude
                    + "&latitude=" + latitude
                    + "&time=" + file_time
                    + "&pic=" + ""
                    + "&video=" + file_string
                    + "&accessToken=" + app.accessToken;
            // A fresh Timer runs the post once, with no delay, off the UI thread; its outcome
            // comes back through Handler_upload.
            timer = new Timer();
            timerTask_upload = new timerTask_upload();
            timer.schedule(timerTask_upload,0);
        } else {
            //上传图片
            file_name = save_pic_name.get(upload_index-(video_needupload?1:0));
            File f = new File(Myapp.SAVE_PATH + "/" + file_name);
            // A photo deleted after getPicCount_Local ran stops the chain here and leaves the
            // pending marker in place.
            if (!f.exists()) {
                if (progressdialog!=null) progressdialog.dismiss();
                app.show(context, "无可用照片文件！");
                return;
            }
            file_string = Base64.encodeToString(app.readFile(Myapp.SAVE_PATH + "/" + file_name), Base64.NO_WRAP).replace("+", "%2B");
            app.Json_index = Myapp.HTTP_ADDPIC;
            app.Post_String = "meetingId=" + fail_id + "&accessToken=" + app.accessToken + "&pic=" + file_string;
            timer = new Timer();
            timerTask_pic = new timerTask_pic();
            timer.schedule(timerTask_pic,0);
        }
    }

    private void jump_login() {
        startActivity(new Intent(context,A_Login.class));
    }

    private void getList() {
        // In offline mode nothing is fetched, and since no reply handler will run, the refresh
        // spinner is ended here.
        if (app.accessToken.equals("offlinemode")) {
            meetinglist.onRefreshComplete();
            return;
        }
        // With no token the user is asked to sign in again; the request below is still scheduled.
        if (Myapp.isNull(app.accessToken)) {
            new AlertDialog.Builder(context)
                    .setMessage("获取失败，请重新登录！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            jump_login();
                        }
                    })
                    .show();
        }
        app.Json_index = Myapp.HTTP_MEETINGLIST;
        app.Post_String = "accessToken=" + app.accessToken;
        timer = new Timer();
        timerTask = new timerTask();
        timer.schedule(timerTask,0);
    }

    /**
     * Body of the list request, run on the Timer's thread; it sends message 1 or 2 to the field
     * named Handler, which in this expression means the field, not the android.os.Handler class.
     */
    class timerTask extends TimerTask {

        @Override
        public void run() {
            if (app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS) {
                Message msg = new Message();
                msg.what = 1;
                Handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                Handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created as a field during construction, so it is bound to the main thread and handleMessage
     * runs on the UI thread. It ends the refresh animation for both outcomes. On success it sorts
     * the meetings newest end time first, caches that array in "list_json" for the next start, and
     * refills app.MeetingList before getListBack.
     */
    private Handler Handler = new Handler() {
        public void handleMessage(Message msg) {
            meetinglist.onRefreshComplete();
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject mjson = new JSONObject(app.Json_String);
                        int success = mjson.getInt("success");
                        if (success==0) {
                            app.show(context, mjson.getString("errorMsg"));
                            if (mjson.getInt("errorCode")==3) {
                                jump_login();
                            }
                        } else {
                            JSONArray json_array = mjson.getJSONArray("data");
                            List<JSONObject> jsondata = new ArrayList<>();
                            for(int i = 0; i < json_array.length(); i++){
                                jsondata.add(json_array.optJSONObject(i));
                            }
                            Collections.sort(jsondata, new JsonComparator("end_time"));

                            json_array = new JSONArray();
                            for(int i = 0; i < jsondata.size(); i++){
                                json_array.put(jsondata.get(i));
                            }
                            // Stored in sorted order so the copy that onCreate reads at the next
                            // start already has the same order.
                            app.settings.edit().putString("list_json",json_array.toString()).commit();

                            app.MeetingList.clear();
                            for (int i=0;i<json_array.length();i++) {
                                JSONObject c = json_array.getJSONObject(i);
                                app.MeetingList.add(app.createMeeting(c.getString("id"), c.getString("start_time"), c.getString("end_time"),
                                        c.getString("upload"),c.getString("pic"),c.getString("video"),c.getString("pic_list"),
                                        c.getString("upload_time")));
                            }
                            getListBack();
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    break;
                case 2:
                    app.show(context, "网络连接失败，请稍后再试");
                    break;
            }
        }
    };

    /**
     * Walks every meeting once, recounting the tabs and recording in aplha_list which rows the tab
     * or search text hides; hidden rows stay in the adapter and getView draws them with the empty
     * layout. An end_time that does not parse as yyyy-MM-dd HH:mm:ss throws, and the catch then
     * skips the label and adapter update for that call.
     */
    private void getListBack() {
        try {
            aplha_list.clear();
            String str;
            upload_0 = 0;
            upload_1 = 0;
            upload_2 = 0;
            video_0 = 0;
            video_1 = 0;
            video_2 = 0;
            long currentTime = System.currentTimeMillis();
            for (int i=0;i<app.MeetingList.size();i++) {
                //会议编号
                str = app.MeetingList.get(i).getid();
                //上传标志
                String upload = app.MeetingList.get(i).getupload();
                //视频文件
                File file = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5(app.username + "_" + str + ".mp4"));
                //会议结束时间
                String end_time = app.MeetingList.get(i).getend_time();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(end_time);
                long meetingTime = date.getTime();

                // Only the exact string "1" counts as flagged, and the flagged count feeds the
                // third tab's label.
                if (upload.equals("1")) {
                    upload_0++;
                    if (currentTime<meetingTime) upload_1++;
                    if (meetingTime<currentTime) upload_2++;
                }
                if (file.exists()) {
                    video_0++;
                    if (currentTime<meetingTime) video_1++;
                    if (meetingTime<currentTime) video_2++;
                }

                // Tab 1 hides flagged rows and tab 2 hides unflagged ones; a row hidden by its tab
                // is recorded once and skips the search test.
                if (menu_index==0) {
                    //所有
                } else if (menu_index==1) {
                    //未开会议
                    if (!upload.equals("1")) {
                    } else {
                        aplha_list.add(i);
                        continue;
                    }
                } else if (menu_index==2) {
                    //已开会议
                    if (upload.equals("1")) {
                    } else {
                        aplha_list.add(i);
                        continue;
                    }
                }
                String tmp = search_input.getText().toString();
                // The search is a case-insensitive substring test on the meeting id: "ab" matches
                // the ids "XAB1" and "ab" but not "A-B".
                if (!Myapp.isNull(tmp)) {
                    if (!str.toLowerCase().contains(tmp.toLowerCase())) {
                        aplha_list.add(i);
                        continue;
                    }
                }
            }
            // Tab 1's count is the total minus the flagged rows, so 10 meetings with 4 flagged
            // give labels of 10, 6 and 4; the search text does not change these numbers.
            button_search_0.setText("所有会议(" +  app.MeetingList.size() + ")");
            button_search_1.setText("未开会议(" + (app.MeetingList.size()-upload_0) + ")");
            button_search_2.setText("已开会议(" + upload_0 + ")");

            // anime_list grows with the list and keeps the busy flags of the rows it had; it never
            // shrinks, so a download still running can clear its row's flag.
            if (anime_list.length<app.MeetingList.size()) anime_list = Arrays.copyOf(anime_list, app.MeetingList.size());

            adapter.updateList(app.MeetingList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {e.printStackTrace();}
    }

    class RefreshTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            getList();
        }
    }

    /**
     * Adapter over the whole meeting list: getCount includes hidden rows, and getView returns the
     * empty css_meetinglist_none layout for them. It inflates a new view on every call and does
     * not reuse convertView.
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<Myapp.Meeting> meetings;

        public ListAdapter(Context mcontext, List<Myapp.Meeting> list) {
            inflater = LayoutInflater.from(mcontext);
            context = mcontext;
            meetings = list;
        }

        public void updateList(List<Myapp.Meeting> list) {
            meetings = list;
        }

        @Override
        public int getCount() {
            return meetings.size();
        }

        @Override
        public Object getItem(int i) {
            return meetings.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String upload;
            final String end_time;
            final String id_string;
            try {
                upload = meetings.get(position).getupload();
                long currentTime = System.currentTimeMillis();
                end_time = meetings.get(position).getend_time();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(end_time);
                long meetingTime = date.getTime();
                id_string = meetings.get(position).getid();

                // These tests repeat the ones in getListBack; if only one copy changes, aplha_list
                // and the drawn rows disagree and the alternating colours drift.
                if (menu_index==0) {
                    //所有
                } else if (menu_index==1) {
                    //未开会议
                    if (!upload.equals("1")) {
                    } else {
                        convertView = inflater.inflate(R.layout.css_meetinglist_none, null);
                        return convertView;
                    }
                } else if (menu_index==2) {
                    //已开会议
                    if (upload.equals("1")) {
                    } else {
                        convertView = inflater.inflate(R.layout.css_meetinglist_none, null);
                        return convertView;
                    }
                }
                String tmp = search_input.getText().toString();
                if (!Myapp.isNull(tmp)) {
                    if (!id_string.toLowerCase().contains(tmp.toLowerCase())) {
                        convertView = inflater.inflate(R.layout.css_meetinglist_none, null);
                        return convertView;
                    }
                }
                convertView = inflater.inflate(R.layout.css_meetinglist, null);
                final TextView id = (TextView) convertView.findViewById(R.id.id);
                final TextView start_time = (TextView) convertView.findViewById(R.id.start_time);
                final TextView end_time_text = (TextView) convertView.findViewById(R.id.end_time);
                final ImageView upload_img = (ImageView) convertView.findViewById(R.id.upload);
                final ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
                final ImageView download = (ImageView) convertView.findViewById(R.id.download);
                final RotateAnimation animation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                animation.setFillAfter(false);
                animation.setDuration(2000);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);
                // Restarts the spinner when a row is redrawn while its download is still running;
                // this indexes anime_list by position, which getListBack has grown to at least the
                // list size.
                if (anime_list[position]) download.startAnimation(animation);

                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling equals on the literal also handles a null token without
                        // throwing.
                        if ("offlinemode".equals(app.accessToken)) {
                            app.show(context,"离线模式，无法获取！");
                            return;
                        }
                        String pic_string = meetings.get(position).getpic();
                        String video_string = meetings.get(position).getvideo();
                        // The flag is set before the thread starts, so a redraw of this row or a
                        // tap on it sees the row as busy while the download runs.
                        download.startAnimation(animation);
                        anime_list[position] = true;
                        Thread td = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                downloadPicVideo(pic_string,video_string,id_string);
                                // back on the UI thread to update the row
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Whatever the download did, the row switches to the photo
                                        // icon; the next getView checks the video file on disk and
                                        // picks the icons again.
                                        anime_list[position] = false;
                                        download.clearAnimation();
                                        download.setVisibility(View.INVISIBLE);
                                        photo.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                        td.start();
                    }
                });

                // count hidden rows before this one so visible rows alternate colours
                int aplha_position = 0;
                for (int i=0;i<aplha_list.size();i++) {
                    if (position>aplha_list.get(i)) {
                        aplha_position++;
                    }
                }
                // Example: with aplha_list [0, 2] and position 3, two hidden rows come before it
                // and 3-2=1 is odd, so the row is grey; position 1 has one hidden row before it
                // and 1-1=0, so it is white.
                if ((position-aplha_position)%2==0) {
                    convertView.setBackgroundColor(0xFFFFFFFF);
                } else {
                    convertView.setBackgroundColor(0xFFF5F5F5);
                }
                id.setText("会议编号:" + id_string);
                start_time.setText("开始时间:" + meetings.get(position).getstart_time());
                end_time_text.setText("结束时间:" + end_time);
                if (upload.equals("1")) {
                    upload_img.setVisibility(View.VISIBLE);
                } else {
                    upload_img.setVisibility(View.INVISIBLE);
                }
                // A local video shows the photo icon; without one, flagged meetings offer the
                // download icon and unflagged meetings show neither.
                File video_file = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5(app.username + "_" + id_string + ".mp4"));
                if (video_file.exists()) {
                    photo.setVisibility(View.VISIBLE);
                    download.setVisibility(View.INVISIBLE);
                } else {
                    if (upload.equals("1")) {
                        photo.setVisibility(View.INVISIBLE);
                        download.setVisibility(View.VISIBLE);
                    } else {
                        photo.setVisibility(View.INVISIBLE);
                        download.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
            return convertView;
        }
    }

    /**
     * Photo post run on the Timer's thread; it reports 1 or 2 to Handler_pic, which continues the
     * upload chain.
     */
    class timerTask_pic extends TimerTask {

        @Override
        public void run() {
            if (app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS) {
                Message msg = new Message();
                msg.what = 1;
                Handler_pic.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                Handler_pic.sendMessage(msg);
            }
        }
    };

    /**
     * Video post run on the Timer's thread; it reports 1 or 2 to Handler_upload, which continues
     * the upload chain.
     */
    class timerTask_upload extends TimerTask {

        @Override
        public void run() {
            if (app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS) {
                Message msg = new Message();
                msg.what = 1;
                Handler_upload.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                Handler_upload.sendMessage(msg);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks before leaving; returning true consumes the key, so the default handler does
        // not close the activity while the question is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage("退出程序吗？")
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                            // System.exit ends the whole process after finish.
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {}
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the download thread. Only a video value starting with "http" is fetched; the string
     * from app.downmloadFile is Base64-decoded and written to the MD5-named file in SAVE_PATH, and
     * a null result writes nothing. Errors are printed and swallowed, so the caller gets no result
     * either way.
     */
    private void downloadPicVideo(String pic, String video, String id) {
        //下载视频
        try {
            if (!Myapp.isNull(video) && video.startsWith("http")) {
                String video_string = app.downmloadFile(video);
                if (video_string==null) return;
                byte[] b = Base64.decode(video_string, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(Myapp.SAVE_PATH + "/" + Myapp.MD5(app.username + "_" + id + ".mp4"));
                try {
                    // The finally block closes the stream even when the write throws.
                    fos.write(b);
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders objects by the string value of one key, larger first, so Collections.sort yields
     * descending order. For zero-padded yyyy-MM-dd HH:mm:ss values string order follows time
     * order: on the same day "10:00:00" is greater than "09:30:00" and sorts first. optString
     * turns a missing key into "", which sorts last.
     */
    class JsonComparator implements Comparator<JSONObject> {

        String dateName = "";

        JsonComparator(String dateName) {
            this.dateName = dateName;
        }

        public int compare(JSONObject json1, JSONObject json2) {
            String data1 = json1.optString(dateName);
            String data2 = json2.optString(dateName);
            if (data1.compareTo(data2) < 0) {
                return 1;
            } else if(data1.compareTo(data2) > 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
