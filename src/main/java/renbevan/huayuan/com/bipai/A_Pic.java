/*
 * Shows the photos attached to one record, identified by the id extra, in a grid that mixes server
 * photos with photos taken on the device and not yet sent. Server photos come from the pic_list
 * JSON extra and are cached on disk under the MD5 of their URL. Taken photos are saved under the
 * MD5 of a timestamp, and their names are kept as one pipe-joined string in the app settings.
 * getPic_list rebuilds the bitmaps, the local names and the grid from these two sources, and the
 * camera, delete and upload flows each end by calling it again. Deletes and uploads go one item at
 * a time: each step sets request fields on the shared app object, posts from a Timer thread and
 * continues from a Handler callback, and the current pic_list is returned to the caller when the
 * screen closes.
 */
package renbevan.huayuan.com.bipai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class A_Pic extends AppCompatActivity {
    /**
     * Used only by the download threads in getPic_list to hand their results back to the main
     * thread.
     */
    private Handler handler = new Handler();
    private Context context;
    /**
     * Set in onCreate; carries the access token, settings, user name and the request and response
     * fields that the network calls share.
     */
    private static Myapp app;
    /**
     * id keys the stored names, the watermark and the requests; pic_list is the server's JSON
     * photo array and is replaced by the data returned after each successful delete or upload;
     * access holds the token while the camera app is open.
     */
    private String id,pic_list,access;
    /**
     * Parsed from pic_list only in getPic_list; its length is the boundary between server and
     * local positions, and it stays unchanged during a delete pass so the positions being walked
     * stay valid.
     */
    private JSONArray j_pic_list;

    private Button button_save;
    private GridView pic_list_gv;

    /**
     * Server photos sit at positions 0..n-1 (n = j_pic_list length), with local photos after them;
     * for example, 3 server and 2 local photos fill positions 0 to 4.
     */
    private ArrayList<Bitmap> bitmap_pic_list = new ArrayList<>();
    /**
     * Local file names in the same order as their bitmaps, so grid position p >= n maps to entry p
     * - n.
     */
    private ArrayList<String> save_pic_name = new ArrayList<>();

    private ListAdapter   adapter;
    private ProgressDialog progressdialog;
    private Timer timer;// 计时器
    private UploadTask uploadTask;
    private DeleteTask deleteTask;

    private boolean delete_select;
    /**
     * One flag per photo position, where 1 means selected; it is reallocated with all zeros each
     * time selection mode is entered.
     */
    private int[] delete_choose;
    /**
     * delete_index is the position being examined, delete_total the number selected, and
     * delete_count how many items have been processed so far, which drives the progress bar.
     */
    private int delete_index,delete_total,delete_count;
    /**
     * Upload pass state: the next local entry to send and the number the server accepted.
     */
    private byte uploadcount,uploadindex;

    /**
     * ID for takepic
     */
    final int PHOTO_REQUEST_CAREMA = 2;
    /**
     * ID for takepic
     */
    final int PHOTO_REQUEST_CROP = 1;
    /**
     * File URI of the temporary camera output, which onActivityResult reads back.
     */
    private Uri imageUri;

    /**
     * LIFE CIRCLE
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (Myapp)getApplication();
        context = this;

        setContentView(R.layout.layout_pic);
        //返回
        ImageButton button_back = (ImageButton)findViewById(R.id.back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                // pic_list may have been replaced by server replies on this screen, so the caller
                // receives the current set.
                intent.putExtra("pic_list", pic_list);
                setResult(Const.JSONBACK,intent);
                finish();
            }
        });

        //逻辑参数
        Intent intent   = this.getIntent();
        if (!intent.equals(null)) {
            Bundle bundle   = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("id")) {
                    id          = bundle.getString("id");
                }
                if (bundle.containsKey("pic_list")) {
                    pic_list    = bundle.getString("pic_list");
                }
            }
        }
        //保存按钮
        button_save = (Button)findViewById(R.id.button_save);
        button_save.setText("选择");
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果是删除按钮
                if(delete_select){
                    // Counts the selected flags; with none selected, selection mode is just left,
                    // and no dialog or request is started.
                    delete_total = 0;
                    for(int i=0;i<delete_choose.length;i++){
                        if(delete_choose[i]==1){
                            delete_total ++;
                        }
                    }
                    //判断
                    if(delete_total==0){
                        app.show(context,"没有需要删除的照片！");
                        delete_select=false;
                        button_save.setText("选择");
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    //进度对话框
                    progressdialog = new ProgressDialog(context);
                    progressdialog.setMessage("正在删除，请稍候");
                    progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //设置样式为长进度条
                    progressdialog.setMax(delete_total);  //设置大小
                    progressdialog.setCancelable(false);
                    // Closes the shared connection held by the app object if one is open.
                    progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (app.conn != null) {
                                app.conn.disconnect();
                                app.conn = null;
                            }
                        }
                    });
                    progressdialog.show();

                    // Both counters are reset before start_delete walks delete_choose from
                    // position 0.
                    delete_index=0;
                    delete_count=0;
                    start_delete();
                }
                //如果是选择按钮
                else{
                    // The first press enters selection mode, and the flag array is sized to the
                    // current photo count, which excludes the add cell.
                    delete_select=true;
                    button_save.setText("删除");
                    delete_choose = new int[j_pic_list.length()+save_pic_name.size()];
                    app.show_long(context,"请选择你要删除的图片！");
                    adapter.notifyDataSetChanged();
                }
            }
        });

        //图片列表
        pic_list_gv = (GridView)findViewById(R.id.pic_list_gv);
        adapter = new ListAdapter(context, bitmap_pic_list);
        pic_list_gv.setAdapter(adapter);
        //查看大图
        pic_list_gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int i, long lng) {
                //判断，如果是批量删除，则多选
                if(i<j_pic_list.length()+save_pic_name.size()){
                    if(delete_select){
                        if(i<delete_choose.length) {
                            // 1 - x switches a flag between 0 and 1.
                            delete_choose[i]=1-delete_choose[i];
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    //查看大图
                    Intent intent   = new Intent(context, A_Zoom.class);
                    Bundle bundle   = new Bundle();
                    String path   = "";
                    // Builds the viewer's path as pipe-joined file names in grid order, with
                    // server cache names (MD5 of the URL) followed by local names, such as
                    // "a|b|c". This makes the "p" extra, the clicked position, index the same
                    // sequence.
                    for(int k=0;k<j_pic_list.length();k++){
                        try {
                            String name = Myapp.MD5(j_pic_list.getJSONObject(k).getString("pic"));
                            if(k==0){
                                path += name;
                            }
                            else{
                                path +="|"+name;
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    for(int k=0;k<save_pic_name.size();k++) {
                        // The first local name has no leading pipe only when no server names come
                        // before it.
                        if(k==0&&j_pic_list.length()==0){
                            path += save_pic_name.get(k);
                        }
                        else{
                            path +="|"+save_pic_name.get(k);
                        }
                    }
                    bundle.putString("path", path);
                    bundle.putInt("p", i);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                //点击了最后一个上传控件
                else{
                    //如果不是删除状态，才可以上传
                    if(delete_select){
                        return ;
                    }
                    takePic();
                }
            }
        });
        //进入删除状态
        pic_list_gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> parent, View v, int i, long lng) {
                //点击了最后一个上传控件
                if(i>=j_pic_list.length()+save_pic_name.size()){
                    return false;
                }
                //已经是删除状态
                if(delete_select){
                    return true;
                }
                //不是删除状态时才可以点击
                delete_select=true;
                button_save.setText("删除");
                delete_choose = new int[j_pic_list.length()+save_pic_name.size()];
                app.show_long(context,"请选择你要删除的图片！");
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        //加载图片列表
        getPic_list();
        return ;
    }


    /**
    * 进入系统拍照程序
    */
    public void takePic() {
        // Keeps a copy of the token so onResume can put it back after the camera app returns.
        access  = app.accessToken;
        long imageName = System.currentTimeMillis();
        // A single temp.jpg is reused: any old copy is removed and an empty file is created for
        // the camera to write into.
        File file = new File(Myapp.SAVE_PATH + "/" + "temp.jpg");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        // The result arrives in onActivityResult under PHOTO_REQUEST_CAREMA.
        startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
    }
    /**
     * 接收照相后照片剪裁完毕的通知
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PHOTO_REQUEST_CROP:
                // Starts the system crop action on the same URI and asks for its result under
                // PHOTO_REQUEST_CAREMA, so the cropped file goes through the same saving path.
                if (resultCode == Activity.RESULT_OK)
                {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri,"image/*");
                    intent.putExtra("scale",true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                    startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
                }
                break;
            case PHOTO_REQUEST_CAREMA:
                if (resultCode == Activity.RESULT_OK)
                {
                    try {
                        InputStream input    = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap        = BitmapFactory.decodeStream(input);
                        input.close();
                        //将图片跳转为固定的长宽
                        int zoom = 320;
                        int height = zoom;
                        int width = zoom;
                        if(bitmap.getWidth()>bitmap.getHeight()){
                            width = bitmap.getWidth()*zoom/bitmap.getHeight();
                            height = zoom;
                        }
                        else{
                            height = bitmap.getHeight()*zoom/bitmap.getWidth();
                            width = zoom;
                        }
                        bitmap  = zoomImg(bitmap, width, height);
                        long fn = System.currentTimeMillis();
                        // Saved under the MD5 of the current milliseconds, which gives each shot
                        // its own file name.
                        Myapp.saveImg(Myapp.MD5(fn+""), bitmap);
                        //获取原有图片
                        String old_pic  = app.settings.getString(app.username+"_"+id+"_save_string", "");
                        //先判断存储的是否为空
                        if(Myapp.isNull(old_pic)){
                            old_pic = Myapp.MD5(fn+"");
                        }
                        else{
                            old_pic = old_pic + "|" +Myapp.MD5(fn+"");
                        }

                        // commit writes at once, so the getPic_list call in finally reads the new
                        // name.
                        app.settings.edit().putString(app.username+"_"+id+"_save_string", old_pic).commit();

                        // The temporary capture is removed once the scaled copy has been saved.
                        File file = new File(Myapp.SAVE_PATH+"/"+"temp.jpg" );
                        if(file.exists()){
                            file.delete();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally{
                        // Runs in finally, so the grid is rebuilt even when decoding or saving
                        // failed.
                        getPic_list();
                    }
                }
                break;
        }
    }
    /**
     * use matrix to zoom the Bitmap
     * @param bgimage
     * @param newWidth
     * @param newHeight
     * @return
     */
    private Bitmap zoomImg(Bitmap bgimage, int newWidth, int newHeight)
    {
        // 获取这个图片的宽和高
        int width = bgimage.getWidth();
        int height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
                matrix, true);
        //再加上水印
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(16.0f);
        Date dt = new Date();
        SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String water = app.username+"\n"+id+"\n"+st.format(dt);
        // ALIGN_OPPOSITE with a layout as wide as the bitmap pushes each line to the far edge; the
        // translate moves the text 10 px back from that edge and starts it 70 px above the bottom.
        StaticLayout layout = new StaticLayout(water, textPaint, bitmap.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
        canvas.translate(-10, bitmap.getHeight()-70);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * 获取图像列表
     */
    public void getPic_list() {
        try{
            //配置图片列表
            j_pic_list = new JSONArray(pic_list);
            bitmap_pic_list.clear();

            //获取服务器的
            for(int k=0;k<j_pic_list.length();k++){
                String pic_name = j_pic_list.getJSONObject(k).getString("pic");
                // A server photo's cache file is named by the MD5 of its URL.
                File file = new File(Myapp.SAVE_PATH+"/"+Myapp.MD5(pic_name));
                if(file.exists()){
                    try {
                        FileInputStream   fis   = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        bitmap_pic_list.add(k,bitmap);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    // A placeholder is inserted at k so later positions keep their indices while
                    // the real image downloads.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pic);
                    bitmap_pic_list.add(k,bitmap);
                    final int index = k;
                    // The download runs on a background thread, one thread per uncached photo.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only names that start with http are fetched; any other entry
                                // keeps its placeholder.
                                if(Myapp.isNull(pic_name)||!pic_name.startsWith("http")) return ;
                                //连接服务器，获取图像
                                String data = app.downmloadFile(pic_name);
                                if(data==null){
                                    return ;
                                }
                                // downmloadFile returns Base64 text; the decoded bytes are written
                                // to the cache file, so the next rebuild reads the image from
                                // disk.
                                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                                FileOutputStream fos = new FileOutputStream(Myapp.SAVE_PATH + "/" + Myapp.MD5(pic_name));
                                fos.write(bytes);
                                fos.close();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                return;
                            }
                            //下载完成后更新界面
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //显示本地图片
                                    File file = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5(pic_name));
                                    if (file.exists()) {
                                        try {
                                            FileInputStream fis = new FileInputStream(file);
                                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                            Myapp.Systemout("download success = " + index + " name = "+ pic_name);
                                            bitmap_pic_list.set(index, bitmap);
                                            fis.close();
                                            //更新adapter的数据
                                            adapter.updateList(bitmap_pic_list);
                                            //更新图标
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }

            //获取拍摄的,先从本地保存中取图片
            save_pic_name.clear();
            String old_pic  = app.settings.getString(app.username+"_"+id+"_save_string", "");
            if(!Myapp.isNull(old_pic)){
                // The pipe is escaped because split takes a regular expression.
                String[] names     = old_pic.split("\\|");
                int index       = 0;

                for(int k=0;k<names.length;k++){
                    String name = names[k];
                    File file = new File(Myapp.SAVE_PATH+"/"+name);
                    // Names whose files no longer exist are skipped and so do not enter
                    // save_pic_name.
                    if(file.exists()){
                        try {
                            FileInputStream   fis   = new FileInputStream(file);
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            // index counts only loaded files, so the local bitmaps are packed
                            // right after the server ones, with no gaps.
                            bitmap_pic_list.add(j_pic_list.length()+index,bitmap);
                            save_pic_name.add(index, name);
                            index ++;
                            fis.close();
                        }
                        catch (Exception e){
                        }
                    }
                }

                // Rewrites the stored string with only the names that loaded, so removing a local
                // file is enough to drop its entry; for example, "a|b|c" with b missing becomes
                // "a|c".
                int i =0;
                String pic_name = "";
                while(i<save_pic_name.size()){
                    if(i==0){
                        pic_name+=save_pic_name.get(i);
                    }
                    else{
                        pic_name += "|"+save_pic_name.get(i);
                    }
                    i++;
                }
                app.settings.edit().putString(app.username+"_"+id+"_save_string", pic_name).commit();
            }

            adapter.updateList(bitmap_pic_list);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ;
    }
    /**
     * 上传
     */
    private void upload(){
        // An offlinemode token blocks uploading.
        if(app.accessToken.equals("offlinemode")){
            app.show(context,"离线模式无法上传！");
            return ;
        }
        if(save_pic_name.size()==0){
            app.show(context,"没有需要上传的照片！");
            return ;
        }

        progressdialog = new ProgressDialog(context);
        progressdialog.setMessage("加载中，请稍候");
        progressdialog.setCancelable(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if(app.conn!=null){
                    app.conn.disconnect();
                    app.conn = null;
                }
            }
        });
        progressdialog.show();

        // Both counters are reset, and uploadPic then sends the local photos one at a time, with
        // Handler moving to the next.
        uploadcount = 0;
        uploadindex = 0;
        uploadPic(uploadindex);
    }
    /**
     * 上传图片
     */
    private void uploadPic(int index){
        //上传完毕
        if(index>=save_pic_name.size()){
            if(progressdialog!=null) progressdialog.dismiss();
            app.show(context,"成功上传"+uploadcount+"张照片！");
            getPic_list();
            return ;
        }

        // The request kind and body are stored on the shared app object. UploadTask passes
        // Json_index to connectPost and the reply is read from app.Json_String, so only one
        // request may be pending at a time.
        app.Json_index  = Myapp.HTTP_ADDPIC;
        app.Post_String = "meetingId="+id+
                "&accessToken="+app.accessToken+
                "&pic="+Myapp.bitmapToBase64(bitmap_pic_list.get(j_pic_list.length()+index));

        // The Timer runs the post off the main thread with no delay, and the task cancels its own
        // timer.
        timer       = new Timer();
        uploadTask  = new UploadTask();
        timer.schedule(uploadTask, 0);
    }
    /**
     * 开始删除
     */
    private void start_delete(){
        // The bar is updated on every step, including for skipped positions.
        progressdialog.setProgress(delete_count);
        if(delete_index<delete_choose.length){
            // A selected position continues asynchronously through deletePic and its callback,
            // while an unselected one is skipped by calling this method again at once.
            if(delete_choose[delete_index]==1){
                deletePic();
            }
            else{
                delete_index ++;
                start_delete();
            }
        }
        else{
            // After the last position it waits one second, then closes the dialog, reports
            // delete_total (the number that were selected), leaves selection mode and rebuilds the
            // grid.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {

                    if(progressdialog!=null) progressdialog.dismiss();
                    app.show(context,delete_total+"张照片删除成功！");
                    delete_select=false;
                    getPic_list();
                    button_save.setText("选择");
                }
            }, 1000);
        }
    }
    /**
     * 删除图片
     */
    private void deletePic(){
        // Positions below n are server photos, deleted by a request that carries their picId;
        // Handler_delete handles the reply.
        if(delete_index<j_pic_list.length()){
            try{
                String pic_id    = j_pic_list.getJSONObject(delete_index).getString("picId");
                app.Json_index  = Myapp.HTTP_DELPIC;
                app.Post_String = "meetingId="+id+
                        "&accessToken="+app.accessToken+
                        "&picId="+pic_id;

                timer       = new Timer();
                deleteTask = new DeleteTask();
                timer.schedule(deleteTask, 0);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if(delete_index<j_pic_list.length()+save_pic_name.size()){
            //删除本地
            File file = new File(Myapp.SAVE_PATH+"/"+save_pic_name.get(delete_index-j_pic_list.length()));
            if(file.exists()){
                try {
                    file.delete();

                } catch (Exception e) {}
            }

            //半秒后继续删除下一张
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    delete_index++;
                    delete_count++;
                    start_delete();
                }
            }, 500);

        }

    }
    /**
     * 跳转到登录界面
     */
    private void jump_login() {
        // Opens the login screen without finishing this one.
        Intent intent = new Intent(context, A_Login.class);
        startActivity(intent);
    }
    /**
     * 返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果是删除按钮
            if(delete_select){
                delete_select=false;
                button_save.setText("选择");
                adapter.notifyDataSetChanged();
                return false;
            }
            // Otherwise it returns the same result as the back button does.
            Intent intent=new Intent();
            intent.putExtra("pic_list", pic_list);
            setResult(Const.JSONBACK,intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 定时操作，上传图片
     */
    class UploadTask extends TimerTask {
        public void run() {
            // The timer is cancelled first, so its thread ends after this single run.
            timer.cancel();
            // Sends what = 1 when connectPost returns CODE_POST_SUCCESS and 2 otherwise; the
            // handler then reads the reply from app.Json_String.
            if(app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS){
                Message message = new Message();
                message.what = 1;
                Handler.sendMessage(message);
            }
            else{
                Message message = new Message();
                message.what = 2;
                Handler.sendMessage(message);
            }
        }
    }
    /**
     * 定时操作，删除图片
     */
    class DeleteTask extends TimerTask {
        public void run() {
            timer.cancel();
            if(app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS){
                Message message = new Message();
                message.what = 1;
                Handler_delete.sendMessage(message);
            }
            else{
                Message message = new Message();
                message.what = 2;
                Handler_delete.sendMessage(message);
            }
        }
    }
    /**
     * 上传后接受的控件
     */
    private Handler Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:    //上传成功
                {
                    try{

                        JSONObject json = new JSONObject(app.Json_String);
                        int success = json.getInt("success");
                        // A success value of 0 shows the server's message and closes the dialog,
                        // and errorCode 3 also opens login; returning here stops the pass, so the
                        // remaining photos are not sent.
                        if(success==0){
                            if(progressdialog!=null) progressdialog.dismiss();
                            app.show(context, json.getString("errorMsg"));
                            if (json.getInt("errorCode") == 3) {
                                jump_login();
                            }
                            return ;
                        }
                        else if(success==1){
                            // The server's new list replaces pic_list, and the uploaded local file
                            // is deleted, so the next rebuild drops its stored name and shows it
                            // among the server photos.
                            pic_list    = json.getString("data");

                            uploadcount ++;
                            File file = new File(Myapp.SAVE_PATH+"/"+save_pic_name.get(uploadindex));
                            if(file.exists()){
                                try{
                                    file.delete();
                                }
                                catch (Exception e){
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                default:    //上传失败
                {
                }
            }
            // Transport failures also reach this point: the photo stays local and the pass moves
            // on to the next entry.
            uploadindex ++;
            if(uploadindex>=save_pic_name.size()){
                if(progressdialog!=null) progressdialog.dismiss();
                app.show(context,"成功上传"+uploadcount+"张照片！");
                getPic_list();
            }
            else{
                uploadPic(uploadindex);
            }
        }
    };
    /**
     * 删除后接受的控件
     */
    private Handler Handler_delete = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:    //successfully
                {
                    try{

                        JSONObject json = new JSONObject(app.Json_String);
                        int success = json.getInt("success");
                        // A success value of 0 ends the whole pass: the message is shown,
                        // errorCode 3 opens login, and the screen leaves selection mode and
                        // rebuilds.
                        if(success==0){
                            app.show(context, json.getString("errorMsg"));
                            if (json.getInt("errorCode") == 3) {
                                jump_login();
                            }
                            if(progressdialog!=null) progressdialog.dismiss();
                            delete_select=false;
                            getPic_list();
                            button_save.setText("选择");
                            return ;
                        }
                        else if(success==1){
                            // pic_list takes the server's reply but j_pic_list is not reparsed, so
                            // the remaining positions still refer to the list as it was when the
                            // pass began.
                            pic_list    = json.getString("data");
                            delete_index++;
                            delete_count++;
                            start_delete();
                        }
                    }
                    catch(Exception e){
                        // A parse error, like a transport failure below, skips the item and
                        // continues the pass.
                        e.printStackTrace();
                        delete_index++;
                        delete_count++;
                        start_delete();
                    }
                }
                break;
                default:    //failed
                {

                    delete_index++;
                    delete_count++;
                    start_delete();
                }
                break;
            }
        }
    };
    /**
     * 图片列表的适配器
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<Bitmap> src;

        public ListAdapter(Context context, List<Bitmap> src) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.src = src;
        }
        public void updateList(List<Bitmap> src){
            this.src = src;
        }

        @Override
        public int getCount() {
            // one more cell after the photos takes a new photo
            return src.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return src.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                // A new view is inflated on every call, so convertView is not reused.
                view = inflater.inflate(R.layout.css_pic_list, null);
                ImageView iv = (ImageView)view.findViewById(R.id.pic);
                // The position equal to the photo count is the add cell and shows the add icon.
                if (position == src.size()) iv.setImageResource(R.drawable.icon_add);
                else iv.setImageBitmap(src.get(position));
                ImageView choose = (ImageView)view.findViewById(R.id.choose);
                if (delete_select) {
                    choose.setVisibility(View.VISIBLE);
                    // The mark comes from delete_choose; positions past its length, such as the
                    // add cell, get no mark image.
                    if(position<delete_choose.length){
                        if(delete_choose[position]==1){
                            choose.setImageResource(R.drawable.image_choose);
                        }
                        else{
                            choose.setImageResource(R.drawable.image_unchoose);
                        }
                    }
                }
                else{
                    choose.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }




    /**
     * 恢复拍照前的访问令牌，未登录时跳转登录界面
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Puts back the token copied in takePic after the camera returns, then clears the copy so
        // it is applied only once.
        if(!Myapp.isNull(access)){
            app.accessToken = access;
            access  = "";
        }
        // With no token at all, the user is sent to the login screen.
        if (Myapp.isNull(app.accessToken)) {
            jump_login();
            return;
        }
    }

}
