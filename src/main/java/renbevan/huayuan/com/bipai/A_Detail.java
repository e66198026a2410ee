/*
 * A_Detail is the detail screen for one item, named by the id extra, where the user records a
 * video from a camera preview, takes photos, plays the recording back, uploads video and photos,
 * and mails chosen photos. A byte state (NORMAL preview, RECORD, PLAY, PAUSE) decides what each
 * button does. A watermark with username, id and time is given to the recorder as a hardware video
 * filter and is also drawn into each saved photo. Per-item data lives in app.settings under keys
 * built from username and id: the recording time, a pending-video flag, coordinates, and a
 * '|'-separated list of local photo file names. Uploads run as a chain: upload() checks and
 * counts, uploadFile() sends the item at upload_index on a Timer thread, and Handler_upload or
 * Handler_pic advance the index and call uploadFile() again until every item is sent.
 */
package renbevan.huayuan.com.bipai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import renbevan.huayuan.com.bipai.client.RecorderClient;
import renbevan.huayuan.com.bipai.core.listener.IVideoChange;
import renbevan.huayuan.com.bipai.filter.image.DrawMultiImageFilter;
import renbevan.huayuan.com.bipai.filter.softaudiofilter.SetVolumeAudioFilter;
import renbevan.huayuan.com.bipai.model.RecordConfig;
import renbevan.huayuan.com.bipai.model.Size;
import renbevan.huayuan.com.bipai.ui.AspectTextureView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import static renbevan.huayuan.com.bipai.Myapp.MD5;
import static renbevan.huayuan.com.bipai.Myapp.SAVE_PATH;
import static renbevan.huayuan.com.bipai.Myapp.Systemout;
import static renbevan.huayuan.com.bipai.Myapp.isNull;
import static renbevan.huayuan.com.bipai.Myapp.saveImg;
import static renbevan.huayuan.com.bipai.Myapp.saveImg_PNG;

public class A_Detail extends AppCompatActivity implements TextureView.SurfaceTextureListener, IVideoChange {

	/**
	 * States: live camera preview, recording, playback running, playback paused. startRecord moves
	 * NORMAL to RECORD, and the player's onPrepared moves RECORD or NORMAL to PAUSE. The redo and
	 * photo buttons move PLAY and PAUSE back to NORMAL.
	 */
	public static final byte STATE_NORMAL 			= 0X00;
	public static final byte STATE_RECORD			= 0X01;
	public static final byte STATE_PLAY 			= 0X02;
	public static final byte STATE_PAUSE			= 0X03;
	
	public static int screenWidth=1280;
	public static int screenHeight=720;
	
	private static Myapp app;
	protected RecorderClient mRecorderClient;
	
	/**
	 * Read by every button handler on the main thread, but set to STATE_RECORD from the worker
	 * thread in startRecord.
	 */
	private byte state;
	private AspectTextureView record_surfaceView;
	private VideoView play_surfaceView;
	private ImageView scaleimg,photo,play;
	private Context context;

	private long mRecordCurrentTime = 0;
	
	private RecordConfig recordConfig;
	private File mVecordFile;
	private String newvideoPath;
	private ChronometerView mRecordTime;
	private String imgPath;
	private TextView tv_play;

	private Handler handler = new Handler();
	private boolean isPause;
	
	private ProgressDialog progressdialog;
	/**
	 * -1 means no upload is running. upload() sets it to 0, and each successful response advances
	 * it until it reaches upload_total. Every failure path puts it back to -1 so upload() can
	 * start again.
	 */
	private int upload_index = -1;
	private int upload_total;
	
	private String id;
	private String pic_list;
	private String upload;
	private String upload_time;
	/**
	 * Parsed form of pic_list, the server-side photo list; each entry's "pic" value is cached
	 * locally as SAVE_PATH/MD5(pic).
	 */
	private JSONArray j_pic_list;
	/**
	 * Filled by getPicCount_Local with the local photo names whose files exist, oldest first;
	 * uploadFile and Handler_pic index into it while an upload runs.
	 */
	private ArrayList<String> save_pic_name = new ArrayList<String>();
	/**
	 * When true the video takes upload index 0 and the photos shift to index 1 onward.
	 */
	private boolean video_needupload;
	private Timer timer;
	private timerTask_pic timerTask_pic;
	private timerTask_upload timerTask_upload;
	/**
	 * One byte per selectable photo, 1 meaning chosen; positions list the server photos first,
	 * then the local ones.
	 */
	private byte[] mail_choose;
	
	private final int ENCODEING = 8;
	private final int ENCODED = 9;
	//编码完成后记录录制时间并预览视频
	private Handler mHandler = new Handler(){
		// On ENCODED it stores the same finish time and pending-video flag that stopRecord stores,
		// then loads the file into the player.
		public void handleMessage(Message msg){
			switch (msg.what) {
			case ENCODED:
				Date nowtime=new Date();
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				app.settings.edit().putString(app.username+"_"+id+"_time", format.format(nowtime)).commit();
				app.settings.edit().putBoolean(app.username+"_"+id+"_video", true).commit();
				prepareVideo();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		app=(Myapp) this.getApplication();
		context = this;
		
		setContentView(R.layout.layout_detail);
		
		ImageButton back = (ImageButton)findViewById(R.id.back);
		// RECORD ignores the tap; every other state closes the screen, including PLAY, which has
		// no case of its own.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				case STATE_NORMAL:
					break;
				case STATE_RECORD:
					return;
				case STATE_PAUSE:
					break;
				}
				finish();
			}
		});
		
		tv_play = (TextView)findViewById(R.id.tv_play);
		//上面的标题
		TextView top = (TextView)findViewById(R.id.top);
		Intent intent = getIntent();
		if (!intent.equals(null)) {
			Bundle bundle=intent.getExtras();
			if(bundle!=null){
				if (bundle.containsKey("id")) {
					id = bundle.getString("id");
					top.setText(id);
				}
				if (bundle.containsKey("pic_list")) {
					pic_list = bundle.getString("pic_list");
					try{
						// A parse error is swallowed and j_pic_list keeps its previous value.
						j_pic_list = new JSONArray(pic_list);
					}catch(Exception e){
					}
				}
				if (bundle.containsKey("upload")) {
					upload = bundle.getString("upload");
				}
				if (bundle.containsKey("upload_time")) {
					upload_time = bundle.getString("upload_time");
					// A server-supplied upload time seeds the per-item time key, which mail() and
					// uploadFile require before they go on.
					if(!isNull(upload_time)){
						app.settings.edit().putString(app.username+"_"+id+"_time", upload_time).commit();
					}
				}
			}
		}
		
		// The watermark PNG path is the same for every item, while the video path is unique per
		// username and id, so each item has exactly one recording file.
		imgPath = SAVE_PATH + "/" + Myapp.MD5("mark.png");
		newvideoPath = SAVE_PATH + "/" + MD5(app.username+"_"+id + ".mp4");
		scaleimg = (ImageView)findViewById(R.id.scaleimg);
		
		//拍照按钮
		ImageView take_photo = (ImageView)findViewById(R.id.button_photo);
		take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				case STATE_NORMAL :
					break;
				case STATE_RECORD :
					return;
				case STATE_PLAY :
				case STATE_PAUSE :
					// From playback the first tap only switches back to the live camera; a second
					// tap, now in NORMAL, takes the picture.
					VideotoPhoto = true;
					record_surfaceView.setVisibility(View.VISIBLE);
					play_surfaceView.setVisibility(View.INVISIBLE);
					play_surfaceView.pause();
					state = STATE_NORMAL;
					
					play.setImageResource(R.drawable.icon_record);//播放按钮图标变拍摄图标
					tv_play.setText("拍摄");
					return;
				}
				takePic();
			}
		});
		
		//邮件按钮
		ImageView mail = (ImageView)findViewById(R.id.button_mail);
		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				case STATE_NORMAL:
					break;
				case STATE_RECORD :
					return;					
				case STATE_PLAY :
					// Playback is paused before the mail flow so that the state and the button
					// label match the stopped player.
					play_surfaceView.pause();
					state = STATE_PAUSE;
					
					play.setImageResource(R.drawable.icon_play);
					tv_play.setText("播放");
					break;
				case STATE_PAUSE:
					break;
				}
				mail();
			}
		});
		
		//上传按钮
		ImageView button_upload = (ImageView)findViewById(R.id.button_upload);
		button_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				case STATE_NORMAL:
					break;
				case STATE_RECORD :
					return;
				case STATE_PLAY :
					play_surfaceView.pause();
					state = STATE_PAUSE;
					
					play.setImageResource(R.drawable.icon_play);//播放按钮
					tv_play.setText("播放");
					break;
				case STATE_PAUSE:
					break;
				}
				upload();
			}
		});
		
		//重拍按钮
		ImageView redo = (ImageView)findViewById(R.id.button_redo);
		redo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				// Acts only when a recording is loaded in the player. It switches back to the
				// camera without deleting the file, so the next play tap asks before overwriting
				// it.
				case STATE_NORMAL:
				case STATE_RECORD :
					return;
				case STATE_PLAY :
				case STATE_PAUSE:
					break;
				}
				
				//视频重拍
				record_surfaceView.setVisibility(View.VISIBLE);
				play_surfaceView.setVisibility(View.INVISIBLE);
				play_surfaceView.pause();
				state = STATE_NORMAL;
				
				play.setImageResource(R.drawable.icon_record);//播放按钮
				tv_play.setText("拍摄");
			}
		});

		//调出相册photo，跳回来显示详情页		
		photo = (ImageView)findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//预处理
				switch (state) {
				case STATE_NORMAL:
					break;
				case STATE_RECORD :
					return;
				case STATE_PLAY :
					play_surfaceView.pause();
					state = STATE_PAUSE;
					
					play.setImageResource(R.drawable.icon_play);//播放按钮
					tv_play.setText("播放");
					break;
				case STATE_PAUSE:
					break;
				}
				
				//跳转到相册
				Intent intent = new Intent(context,A_Pic.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("pic_list", pic_list);
				intent.putExtras(bundle);
				// A_Pic returns an updated pic_list, which is handled under JSONBACK in
				// onActivityResult.
				startActivityForResult(intent, Const.JSONBACK);
			}
		});

		//播放按钮：初态时录制，播放中暂停，暂停时继续播放
		play = (ImageView)findViewById(R.id.play);
		
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//录像中无响应
				switch (state) {
				case STATE_NORMAL:
					break;
				case STATE_RECORD :
					return;
				case STATE_PLAY :
				case STATE_PAUSE:
					break;
				}
				
				// In NORMAL the button records, asking first when a file exists; in PLAY or PAUSE
				// it toggles playback.
				if (state == STATE_NORMAL) {
					//无视频文件直接录制
					if (!new File(newvideoPath).exists()) {
						startRecord();
					}
					//已有视频时询问是否覆盖
					else {
						new AlertDialog.Builder(context).setTitle("提醒").setMessage("是否覆盖之前的版本？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startRecord();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Declining the overwrite loads the existing recording into the
								// player instead.
								if (new File(newvideoPath).exists()) {
									try {
										prepareVideo();//如果已经录制过视频，将视频预览在播放界面
									} catch (Exception e) {
										//异常时不播放
									}
								}
							}
						}).show();
					}
				}
				//播放/暂停切换
				else {
					if (state == STATE_PLAY) {
						play_surfaceView.pause();
						state = STATE_PAUSE;
						
						play.setImageResource(R.drawable.icon_play);
						tv_play.setText("播放");
					} else if (state == STATE_PAUSE) {
						play_surfaceView.start();
						state = STATE_PLAY;
						
						play.setImageResource(R.drawable.icon_pause);
						tv_play.setText("暂停");
					}
				}
			}
		});
		
		// setPhoto may fall back to j_pic_list, so it runs only after the extras have been parsed.
		setPhoto();//显示最新的照片
		
		// initView prepares the recorder before the player is looked up. A failed prepare calls
		// finish(), and the rest of onCreate still runs.
		initView();//初始化录制预览
		initPlayer();//初始化播放器
		//预处理检查播放
		if (new File(newvideoPath).exists()) {
			try {
				prepareVideo();//如果已经录制过视频，将视频预览在播放界面
			} catch (Exception e) {
				//异常时不播放
			}
		} else {
			//录制状态
			record_surfaceView.setVisibility(View.VISIBLE);
			play_surfaceView.setVisibility(View.INVISIBLE);
			
		}
		
		//检查应用权限，缺少时提示并退出
		PackageManager pkgManager = getPackageManager();

        // 读写 sd card 权限
        boolean sdCardWritePermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "renbevan.huayuan.com.bipai") == PackageManager.PERMISSION_GRANTED;

        // The checks run in order: storage write, storage read, audio, fine location. Only the
        // first missing permission is reported before the activity finishes.
        if(!sdCardWritePermission)
        {
        	app.show(context,"请在设置中开启文件存储权限！");
        	finish();
        	return;
        }
        else{
    		sdCardWritePermission =
                    pkgManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "renbevan.huayuan.com.bipai") == PackageManager.PERMISSION_GRANTED;
        	if(!sdCardWritePermission)
            {
            	app.show(context,"请在设置中开启文件读取权限！");
            	finish();
            	return;
            }
        }
        
        // 录音权限
        boolean recordPermission =
                pkgManager.checkPermission(Manifest.permission.RECORD_AUDIO, "renbevan.huayuan.com.bipai") == PackageManager.PERMISSION_GRANTED;
        if(!recordPermission)
        {
        	app.show(context,"请在设置中开启麦克风访问权限！");
        	finish();
        	return;
        }
        
        //定位权限
        boolean PermissionGranted =
                pkgManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, "renbevan.huayuan.com.bipai") == PackageManager.PERMISSION_GRANTED;

        if(!PermissionGranted)
        {
        	app.show(context,"请在设置中开启定位权限！");
        	finish();
        	return;
        }
	}
	private boolean VideotoPhoto;
	
	/**
	 * Draws the 470x70 transparent watermark: username, id and the current time in red,
	 * right-aligned. It saves the result as a PNG at imgPath and then rebuilds the recorder filter
	 * from that path.
	 */
	private void createMarkpng() {
		int w=470,h=70;
		Bitmap markpng = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(markpng);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFF0000);
		paint.setTextSize(20);
		canvas.drawColor(Color.TRANSPARENT);
		Date nowtime=new Date();
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Each line starts at the bitmap width minus its measured width, so its right edge touches
		// the right border. Baselines 20, 40 and 60 at text size 20 stack the three lines inside
		// the 70-pixel height.
		canvas.drawText(app.username, w-paint.measureText(app.username), 20, paint);
		canvas.drawText(id, w-paint.measureText(id), 40, paint);
		String content = format.format(nowtime);
		canvas.drawText(content, w-paint.measureText(content), 60, paint);
		saveImg_PNG(imgPath, markpng);
		
		// The filter is built after the file is rewritten, so it is created from the image that
		// carries the time of this resume.
		onSetFilters();
	}
	
	//触发upload行为
	private void upload() {
		//无法上传条件
		if(upload_index != -1){
			// An upload is already running whenever upload_index is not -1.
			return;
		}
		// Offline mode is marked by this literal accessToken value, and it blocks uploading here
		// and mailing in mail().
		if(app.accessToken.equals("offlinemode")){
			app.show(context,"离线模式无法上传！");
			return;
		}
		// The pending-video flag counts only while the file still exists; a missing file clears
		// the flag in settings, so it is left out of the total.
		video_needupload = app.settings.getBoolean(app.username+"_"+id+"_video", false);
		Systemout("video_needupload = "+video_needupload);
		if(!new File(newvideoPath).exists()){
			video_needupload = false;
			Systemout("delete video_needupload = "+video_needupload);
			app.settings.edit().putBoolean(app.username+"_"+id+"_video", false).commit();//防止视频没有，json中标记为有
		}
		// getPicCount_Local also refills save_pic_name. Example: three existing local photos plus
		// a pending video give upload_total 4, with the video at index 0 and the photos at 1 to 3.
		upload_total = getPicCount_Local()+(video_needupload?1:0);//算上了视频
		if(upload_total == 0){
			app.show(context,"没有需要上传的内容！");
			return;
		}else{
			// For an item never uploaded before (upload is not "1"), the upload must include both
			// a video and at least one photo. A total of 1 with a video therefore means there are
			// no photos.
			if(!upload.equals("1")){
				if(!video_needupload){
					app.show(context,"缺少视频文件，请拍摄后重试！");
					return;
				}else if(upload_total==1){
					app.show(context,"缺少照片文件，请拍照后重试！");
					return;
				}
			}
			upload_index = 0;//index开始是0
		}
		
		// The user cannot cancel the dialog. Its maximum is upload_total, and uploadFile sets its
		// progress to the current index.
		progressdialog = new ProgressDialog(context);
		progressdialog.setTitle("正在上传，请稍候");
		progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressdialog.setMax(upload_total);
		progressdialog.setCancelable(false);
		progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(app.conn!=null){
					app.conn.disconnect();
					app.conn = null;
				}
			}
		});
		progressdialog.show();
		// The id is stored as this user's pending upload before anything is sent and cleared only
		// on full completion, so an interrupted upload leaves it recorded.
		app.settings.edit().putString(app.username+"_fail", id).commit();
		uploadFile();
	}
	
	//逐个上传：视频（如需）在前，照片在后；每次上传成功后index++再次调用，超出总数则结束
	private void uploadFile(){
		//一次进入一个index
		progressdialog.setProgress(upload_index);
		
		// Each index below upload_total sends one item; reaching upload_total means every item
		// succeeded.
		if(upload_index < upload_total){
			// Index 0 is the video only when one is pending; otherwise index 0 is already the
			// first photo.
			if( (upload_index == 0) && video_needupload ){
				String utc_time = app.settings.getString(app.username+"_"+id+"_time", "");//录制时间
				// A video with no stored finish time is treated as absent: the flag is cleared and
				// the chain stops.
				if(isNull(utc_time)){
					if(progressdialog != null){
						progressdialog.dismiss();
						upload_index = -1;
					}
					app.settings.edit().putBoolean(app.username+"_"+id+"_video", false).commit();//防止视频没有，json中标记为有
					app.show(context,"请拍摄视频后再上传！");
					return;
				}
				// These are the coordinates saved by startRecord when recording began; empty
				// strings are sent if none were stored.
				String longtitude = app.settings.getString(app.username+"_"+id+"_longtitude", "");//上传经纬度
				String latitude = app.settings.getString(app.username+"_"+id+"_latitude", "");
				
				if(new File(newvideoPath).exists()){//视频是否可用 
					// The whole file is read into memory and Base64-encoded without line breaks.
					// Post_String is a key=value&... body in which form decoding would turn a
					// literal '+' into a space, so '+' is written as %2B.
					String videoString = Base64.encodeToString(app.readFile(newvideoPath), Base64.NO_WRAP).replace("+", "%2B");
					
					// Json_index and Post_String are fields on app that connectPost reads inside
					// the timer task, so this screen keeps one request in flight at a time by
					// advancing only from the response handlers.
					app.Json_index = Myapp.HTTP_UPLOAD;
					app.Post_String = "meetingId="+id+"&longtitude="+longtitude+"&latitude="+latitude+"&time="+utc_time+"&pic="+"&video="+videoString+"&accessToken="+app.accessToken;
					timer = new Timer();
					timerTask_upload = new timerTask_upload();
					// Delay 0 runs the blocking request on the Timer's own thread; the result
					// comes back to the main thread through Handler_upload.
					timer.schedule(timerTask_upload, 0);
				}else{
					if(progressdialog != null){
						progressdialog.dismiss();
						upload_index = -1;
					}
					app.settings.edit().putBoolean(app.username+"_"+id+"_video", false).commit();//防止视频没有，json中标记为有
					app.show(context,"无可用视频文件！");
					return;
				}
			}else{
				// Photos come after the video slot. Example: with a video pending, index 2 reads
				// save_pic_name.get(1).
				String picName = save_pic_name.get(upload_index-(video_needupload?1:0));
				if(new File(SAVE_PATH + "/" + picName).exists()){//是否可用
					String picFile = Base64.encodeToString(app.readFile(SAVE_PATH + "/" + picName), Base64.NO_WRAP).replace("+", "%2B");
					
					app.Json_index = Myapp.HTTP_ADDPIC;
					app.Post_String = "meetingId="+id+"&accessToken="+app.accessToken+"&pic="+picFile;
					timer = new Timer();
					timerTask_pic = new timerTask_pic();
					timer.schedule(timerTask_pic, 0);
				}else{
					if(progressdialog != null){
						progressdialog.dismiss();
						upload_index = -1;
					}
					app.show(context,"无可用照片文件！");
					return;
				}
			}
		}else{//结束
			// The finish message appears after a one-second delay, while setPhoto below runs at
			// once.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(progressdialog != null){
						progressdialog.dismiss();
					}
					upload_index = -1;
					app.show(context,"上传完成！");
					app.settings.edit().putString(app.username+"_fail", "").commit();
					//reload
					try{
						// Each photo response replaced pic_list, so this parse picks up the
						// server's final list.
						j_pic_list = new JSONArray(pic_list);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
			
			setPhoto();
		}
	}
	
	private void mail() {
		// getPicCount adds the server photos to the existing local ones, and as a side effect
		// prunes missing local entries from settings.
		if(getPicCount()==0){
			app.show(context,"无拍照图片，请拍照后重试！");
			return;
		}
		if(app.accessToken.equals("offlinemode")){
			app.show(context,"离线模式无法发送邮件！");
			return;
		}
		// The stored time later becomes part of the mail subject in onActivityResult.
		String utc_time = app.settings.getString(app.username+"_"+id+"_time", "");//录制时间
		if(isNull(utc_time)){
			app.show(context,"请拍摄视频后再发送邮件！");
			return;
		}
		
		// A_Select returns a mail_choose byte array, which is handled under SELECTBACK.
		Intent intent = new Intent(context,A_Select.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("pic_list", pic_list);//是一个size为n的json数组
		intent.putExtras(bundle);
		startActivityForResult(intent, Const.SELECTBACK);
	}
	
	private void initPlayer() {
		play_surfaceView = (VideoView) findViewById(R.id.play_surfaceView);
	}
	
	//在播放界面加载已录制的视频
	private void prepareVideo(){
		// Swaps the camera view for the player and loads the file. The state changes only when the
		// player reports prepared, so until then the previous state stays.
		try {
			record_surfaceView.setVisibility(View.INVISIBLE);
			play_surfaceView.setVisibility(View.VISIBLE);
			//1.设置
			Uri uri = Uri.parse(newvideoPath);
			play_surfaceView.setVideoURI(uri);

			play_surfaceView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Seeking to 0 and pausing shows the first frame, and STATE_PAUSE makes the
					// next play tap start playback.
					play_surfaceView.seekTo(0);
					play_surfaceView.pause();

					state = STATE_PAUSE;
					
					play.setImageResource(R.drawable.icon_play);
					tv_play.setText("播放");
				}
			});
			play_surfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer p) {
					// At the end of the clip the state returns to PAUSE so the play button offers
					// playback again.
					play_surfaceView.pause();
					state = STATE_PAUSE;
					
					play.setImageResource(R.drawable.icon_play);//播放按钮
					tv_play.setText("播放");
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the newest available photo in the thumbnail: first the newest local file that opens,
	 * else the last server photo from its local cache, downloading that photo in the background
	 * when it is not cached.
	 */
	private void setPhoto() {
		// Cleared first so the thumbnail stays empty when nothing below is found.
		photo.setImageBitmap(null);//每次setimg需要操作
		
			String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
			String[] save_pic_name = save_string.split("\\|");
			
			for(int i = 0; i < save_pic_name.length; i++ ){
				// Walks the stored list from its end, where takePic appends, so "a|b|c" is tried
				// as c, then b, then a.
				String pathid = save_pic_name[save_pic_name.length -1-i];
				File file=new File(SAVE_PATH+"/"+pathid);//从最新的本地图片开始找
				if(file.exists()) {
					try {
						FileInputStream fis = new FileInputStream(file);
						Bitmap bitmap=BitmapFactory.decodeStream(fis);
						photo.setImageBitmap(bitmap);
						fis.close();
						return ;
					}catch(Exception e){}
				}
			}
			// Reached only when no local file could be shown; the last entry of the server list is
			// taken as the newest.
			if(j_pic_list.length()>0){
				try{
					String pic = j_pic_list.getJSONObject(j_pic_list.length()-1).getString("pic");
					File file=new File(SAVE_PATH+"/"+MD5(pic));
					if(file.exists()) {
						try {
							FileInputStream fis = new FileInputStream(file);
							Bitmap bitmap=BitmapFactory.decodeStream(fis);
							fis.close();
							photo.setImageBitmap(bitmap);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_pic);
						//发送请求下载图片
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									//只下载http地址
									if(isNull(pic)||!pic.startsWith("http")){
										return;
									}
									String data = app.downmloadFile(pic);
									if(data==null){
										return;
									}
									// The downloaded string is decoded as Base64 and written under
									// the cache name MD5(pic), the same name the cache lookup
									// above uses.
									byte[] bitmapbyte = Base64.decode(data, Base64.DEFAULT);//Android的默认Base64.Default
									FileOutputStream fos = new FileOutputStream(SAVE_PATH+"/"+MD5(pic));
									fos.write(bitmapbyte);
									fos.close();
								}catch (Exception e) {
									e.printStackTrace();
									return;
								}
								// Views must be touched on the main thread, so the bitmap is set
								// through handler, which was created there.
								handler.post(new Runnable() {
									@Override
									public void run() {
										File file=new File(SAVE_PATH+"/"+MD5(pic));
										if(file.exists()) {
											try {
												FileInputStream fis = new FileInputStream(file);
												Bitmap bitmap=BitmapFactory.decodeStream(fis);
												photo.setImageBitmap(bitmap);
												fis.close();
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									}
								});
							}
						}).start();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Sets up the camera preview, the recording timer and the recorder. Preview itself starts only
	 * when the TextureView reports its surface in onSurfaceTextureAvailable.
	 */
	private void initView() {
		
		record_surfaceView = (AspectTextureView) findViewById(R.id.record_surfaceView);
		record_surfaceView.setKeepScreenOn(true);
		record_surfaceView.setSurfaceTextureListener(this);
		
		mRecordTime = (ChronometerView) findViewById(R.id.record_time);
		// The timer's base is Const.VIDEO_MAX. A tick that reports 0 seconds calls stopRecord,
		// which acts only in STATE_RECORD.
		mRecordTime.setBaseSeconds(Const.VIDEO_MAX);//视频最大长度
		mRecordTime.setOnTickChangeListener(new ChronometerView.OnTickChangeListener() {
			@Override
			public void onTickChanged(ChronometerView v, long seconds) {
				if (seconds == 0) {
					stopRecord();
				}
			}

		});
		mRecordTime.setVisibility(View.INVISIBLE);
		
		prepareStreamingClient();
		// Runs after prepareStreamingClient so that mRecorderClient exists; if prepare failed the
		// client is null and the filter step is skipped.
		onSetFilters();
	}
	
	//统计本地存在的照片，并清除已不存在的记录
	private int getPicCount_Local(){
		// Rebuilds save_pic_name from the stored list, keeping only names whose files exist and in
		// their stored order, then writes the trimmed list back. Example: "a|b|c" with b missing
		// becomes "a|c" and the method returns 2.
		save_pic_name.clear();
		String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
		if (isNull(save_string)) {
			// An empty stored list returns 0 with save_pic_name already cleared and settings left
			// untouched.
			return 0;
		}
		String[] save_string_split = save_string.split("\\|");
		//得到存在的照片Size
		int string_index = 0;
		for (int i = 0;i<save_string_split.length ;i++) {
			String item = save_string_split[i];
			File file=new File(SAVE_PATH+"/"+item);
			if (file.exists()) {
				try{
					save_pic_name.add(string_index++,item);
				}catch(Exception e){
				}
			}
		}
		//移除不存在的照片
		String after_string = "";
		for (int i = 0; i<save_pic_name.size(); i++) {
			if (i==0) {
				after_string += save_pic_name.get(i);
			}else {
				after_string +="|"+save_pic_name.get(i);
			}
		}
		app.settings.edit().putString(app.username+"_"+id+"_save_string", after_string).commit();
		return save_pic_name.size();
	}
	private int getPicCount(){
		// Server photos plus existing local photos; takePic compares this sum with Const.MAX.
		return j_pic_list.length() + getPicCount_Local();
	}

	/**
	 * Set while a capture and its shrink animation run, and cleared in onAnimationEnd, so a tap
	 * during that time is ignored.
	 */
	private boolean takepic=false;
	public void takePic(){
		if(getPicCount()>=Const.MAX){
			app.show(context,"拍照数量已达上限！");
			return;
		}
		if(mRecorderClient != null){
			// The camera comes from the recorder's video client; with no recorder or no camera the
			// tap does nothing.
			Camera camera = mRecorderClient.getVideoClient().getCamera();
			if(camera == null){
				return;
			}
			if (takepic) {//上一张未完成
				return;
			}
			takepic=true;
		
			scaleimg.setVisibility(View.VISIBLE);
			scaleimg.setImageBitmap(null);
		
			camera.takePicture(null, null, new Camera.PictureCallback() {
	            @Override
	            public void onPictureTaken(byte[] data, Camera camera) {
	                if(data == null || camera == null){
	                	return;
	                }
	                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
	                Bitmap bitmap = rotateBitmap(b, 100);

	                // Scales the shorter side to 480 and keeps the aspect ratio using integer
	                // division. Example: 1080x1920 gives 480x853 (480*1920/1080 = 853.3,
	                // truncated), and 1920x1080 gives 853x480.
	                int mWidth = 480,mHeight;
	                if(bitmap.getWidth() > bitmap.getHeight()){
	                	mWidth *= bitmap.getWidth();
	                	mWidth /= bitmap.getHeight();
	                    mHeight = 480;
	                }else{
	                    mHeight = 480;
	                    mHeight *= bitmap.getHeight();
	                    mHeight /= bitmap.getWidth();
	                }
	                Bitmap mPic = zoomImg(bitmap,mWidth, mHeight);

	            	// The file name is the MD5 of the current time in milliseconds. It is appended
	            	// to the per-item list, so setPhoto and the upload treat it as the newest
	            	// local photo.
	            	long name = System.currentTimeMillis();
	                saveImg(MD5(""+name), mPic);
	                
	                String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
	    			String after_string;
	                if(isNull(save_string)){
	                	after_string = MD5(""+name);
	                }else{
	                    after_string = save_string+"|"+MD5(""+name);
	                }
	                app.settings.edit().putString(app.username+"_"+id+"_save_string", after_string).commit();
	                
	                // The platform camera stops its preview after takePicture, so preview is
	                // restarted to bring back the live image.
	                camera.stopPreview();
	    			camera.startPreview();
	    			
	    			scaleimg.setImageBitmap(mPic);
	    			
	    			// The scale factors map scaleimg's size onto the thumbnail's size. Example: a
	    			// 100-pixel-wide thumbnail and a 500-pixel-wide scaleimg give scaleX 0.2; the
	    			// Y pivot is the parent's bottom edge.
	    			float x1 = photo.getWidth();
	    			float x2 = scaleimg.getWidth();
	    			float scaleX = x1/x2;
	    			float y1 = photo.getHeight();
	    			float y2 = scaleimg.getHeight();
	    			float scaleY = y1/y2;
	    			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,scaleX, 1.0f, scaleY, Animation.ABSOLUTE, scaleX, Animation.RELATIVE_TO_PARENT, 1.0f); 
	    			scaleAnimation.setDuration(500); 
	    			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							scaleimg.setVisibility(View.GONE);
							setPhoto();
							takepic = false;
						}
					});
	    			scaleimg.startAnimation(scaleAnimation);
	            }
	        });
		}

	}
	
	private Uri imageUri;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		  // A successful camera result is handed to the crop action, which writes back to
		  // imageUri; its result arrives as CROP_PHOTO.
		  case Const.TAKE_PHOTO:
			    if(resultCode == RESULT_OK){
			      //裁剪图片
			      Intent intent2 = new Intent("com.android.camera.action.CROP");
			      intent2.setDataAndType(imageUri, "image/*");
			      intent2.putExtra("scale", true);
			      intent2.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
			      startActivityForResult(intent2, Const.CROP_PHOTO);//启动裁剪程序
			    }
			    break;
		  case Const.CROP_PHOTO:
			    if(resultCode == RESULT_OK){
				    try {
				    	Bitmap mBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
				    	// Same shorter-side scaling as takePic, but to 320. Example: 640x480 gives
				    	// 426x320 (320*640/480 = 426.6, truncated).
				    	int mWidth = 320,mHeight;
				    	if(mBitmap.getWidth() > mBitmap.getHeight()){
				    		mWidth *= mBitmap.getWidth();
				    		mWidth /= mBitmap.getHeight();
				    		mHeight = 320;
				    	}else{
				    		mHeight = 320;
				    		mHeight *= mBitmap.getHeight();
				    		mHeight /= mBitmap.getWidth();
				    	}
				    	mBitmap = zoomImg(mBitmap,mWidth, mHeight);
				    	
				        long name = System.currentTimeMillis();
				        saveImg(MD5(""+name), mBitmap);
				        
				        String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
				        String after_string;
				        if(isNull(save_string)){
				        	after_string = MD5(""+name);
				        }else{
				        	after_string = save_string+"|"+MD5(""+name);
				        }
				        app.settings.edit().putString(app.username+"_"+id+"_save_string", after_string).commit();
				        
				      //将临时文件删除
				      File file=new File(SAVE_PATH+"/"+MD5("temp.jpg"));
				      if(file.exists()){
				    	  file.delete();
				      }
				      setPhoto();
				    } catch (Exception e) {
				      e.printStackTrace();
				    }
			    }
			    break;
		  case Const.JSONBACK:
			    try{
				    // A cancelled A_Pic may return no data. The resulting exception is caught, and
				    // the thumbnail is still refreshed below.
				    Bundle bundle = data.getExtras();
				    pic_list = bundle.getString("pic_list");
				    Systemout(pic_list);
				    j_pic_list = new JSONArray(pic_list);
			    }catch (Exception e) {
			    	e.printStackTrace();
			    }
			    setPhoto();
			    break;
			case Const.SELECTBACK:
				try{
					// The token is kept in app.access while the mail app is open. The MAILBACK
					// case puts it back.
					app.access = app.accessToken;
				    Bundle bundle = data.getExtras();
				    mail_choose = bundle.getByteArray("mail_choose");
				    
				    int mail_choose_size = 0;
				    // Counts the chosen entries; with none chosen the method returns without
				    // opening a mail app.
				    for (int i = 0; i < mail_choose.length; i++) {
						if (mail_choose[i] == 1) {
							mail_choose_size++;
						}
					}
				    if(mail_choose_size == 0){
				    	return;
				    }
				    
				    String utc_time = app.settings.getString(app.username+"_"+id+"_time", "");//录制时间
			      	Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			      	// The subject is the id followed by the stored recording time in square
			      	// brackets.
			      	intent.putExtra(Intent.EXTRA_SUBJECT, id+"["+utc_time+"]");
			      	
			      	//要传输的picuri列表
			      	ArrayList<Uri> imageUris = new ArrayList<Uri>();
			      	
				    String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
			        String[] save_string_split = save_string.split("\\|");
			        
			      	//先是服务器上的图片，再是本地图片
			      	for (int i = 0; i < mail_choose.length; i++) {
						if (mail_choose[i] == 1) {
							if (i < j_pic_list.length()) {
								try{
									String item = j_pic_list.getJSONObject(i).getString("pic");
									if(new File(SAVE_PATH+"/"+MD5(item)).exists()){
											// The cached file is copied to a name ending in .jpg,
											// and that copy is attached; a photo whose cache file
											// is missing is left out.
											final File file = new File(SAVE_PATH+"/"+MD5(item)+".jpg");
											copyFile(SAVE_PATH+"/"+MD5(item), SAVE_PATH+"/"+MD5(item)+".jpg");
											if (Build.VERSION.SDK_INT >= 24) {
												imageUris.add(FileProvider.getUriForFile(this, "renbevan.huayuan.com.bipai.fileprovider", file));
											} else {
												imageUris.add(Uri.fromFile(file));
											}
										}
									}catch(Exception e){
										e.printStackTrace();
									}
							}else if(i < j_pic_list.length() + save_string_split.length) {
								String item = save_string_split[i-j_pic_list.length()];
								if(new File(SAVE_PATH+"/"+item).exists()){
									
									final File file = new File(SAVE_PATH+"/"+item+".jpg");
									copyFile(SAVE_PATH+"/"+item, SAVE_PATH+"/"+item+".jpg");
									if (Build.VERSION.SDK_INT >= 24) {
										imageUris.add(FileProvider.getUriForFile(this, "renbevan.huayuan.com.bipai.fileprovider", file));
									} else {
										imageUris.add(Uri.fromFile(file));
									}
								}
							}else{
								break;
							}
						}
			      	}
			      	Systemout("imageUris = "+imageUris);
			      	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

			      	// The later setType replaces the earlier one, so the intent goes out as
			      	// message/rfc822.
			      	intent.setType("image/*");
			      	intent.setType("message/rfc822");
			      	// Returning from the chooser arrives as MAILBACK.
			      	startActivityForResult(Intent.createChooser(intent, "Choose Email Client"), Const.MAILBACK);

				}catch (Exception e) {
			    	e.printStackTrace();
			    }
			    break;
			case Const.MAILBACK:
				if(!isNull(app.access)){
					app.accessToken = app.access;
					app.access = "";
				}
			    break;
		}
	}
	
	/**
	 * Copies the file in 1444-byte chunks and prints the running byte total. A missing source does
	 * nothing, and errors are printed rather than thrown.
	 */
	public  void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }


	//旋转图片（固定顺时针90度）
	private  Bitmap rotateBitmap(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
		
		// Bitmap.createBitmap may hand back the source itself; only when a distinct bitmap came
		// back is the source recycled, so the returned bitmap is never one that was recycled.
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}
	/**
	 * Scales bm to exactly newWidth by newHeight with filtering, then draws the username, id and
	 * current time as three red right-aligned lines near the bottom.
	 */
	private  Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidht = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;
        
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        
        //水印
        Canvas canvas = new Canvas(newbm);
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);//设置画笔的抗锯齿效果
        textPaint.setColor(0xFFFF0000); 
        textPaint.setTextSize(20);
        String content="";
        
        Date nowtime=new Date();
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		content = app.username+"\n"+id+"\n"+format.format(nowtime);
		
		// The layout is as wide as the bitmap, and ALIGN_OPPOSITE right-aligns left-to-right text.
		// Translating by -10 leaves a 10-pixel right margin, and the block starts 90 pixels above
		// the bottom; on a 480x853 image it starts at y = 763.
		StaticLayout layout = new StaticLayout(content, textPaint, newbm.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
		canvas.translate(-10, newbm.getHeight()-90 );
		layout.draw(canvas);

        return newbm;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During recording it returns false without calling super, so back does not close the
		// screen. In the other states finish() runs and then super also handles the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			//录像中不响应返回键
			switch (state) {
			case STATE_NORMAL:
				break;
			case STATE_RECORD:
				return false;
			case STATE_PAUSE:
				break;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the recorder and nulls it, so surface callbacks that arrive later find no
		// client.
		super.onDestroy();
		if (mRecorderClient != null) {
			mRecorderClient.destroy();
			mRecorderClient = null;
		}
	}	

	private void jump_login() {
		Intent intent = new Intent(context,A_Login.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Without an access token the login screen opens, and the watermark is not rebuilt.
		if(isNull(app.accessToken)){
			jump_login();
			return ;
		}
		
		//每次回到页面时重建水印图片
		createMarkpng();
	}

	/**
	 * Saves the app's current coordinates for this item, which uploadFile sends later. It then
	 * starts the recorder on a worker thread and the on-screen timer on the main thread.
	 */
	public void startRecord() {
		String longtitude = app.Longitude;//经度
		String latitude = app.Latitude;//纬度
		app.settings.edit().putString(app.username+"_"+id+"_longtitude", longtitude).commit();
		app.settings.edit().putString(app.username+"_"+id+"_latitude", latitude).commit();

		mRecordTime.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mRecorderClient.startRecording();
				}catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// The state becomes RECORD only after startRecording returns; if it threw, nothing
				// is recorded and the state stays. Until then, taps are still handled as in
				// STATE_NORMAL.
				state = STATE_RECORD;//真开始录制
				handler.post(new Runnable() {
					@Override
					public void run() {
						mRecordTime.start();
					}
				});
			}
		}).start();
	}
	
	public void stopRecord(){
		// Acts only in STATE_RECORD, so a zero tick outside recording does nothing. The state
		// stays RECORD until the player reports prepared.
		if (state == STATE_RECORD) {
			mRecorderClient.stopRecording();
			
			mRecordTime.stop();
			mRecordTime.setVisibility(View.INVISIBLE);
			
			Date nowtime=new Date();
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// The finish time becomes the video time for the upload and the mail subject, and the
			// flag marks the video as pending upload.
			app.settings.edit().putString(app.username+"_"+id+"_time", format.format(nowtime)).commit();//视频录制完的时间。供上传时读取
			app.settings.edit().putBoolean(app.username+"_"+id+"_video", true).commit();//标记有待上传的视频
			
			//预览录好的视频
			prepareVideo();
		}
	}
	
	/**
	 * Builds one space-joined ffmpeg command. It overlays markPath on vedionPath 10 pixels in from
	 * the right and bottom edges and overwrites targetPath because of -y.
	 */
	public static String addTextMark_String(String markPath,String vedionPath,String targetPath) {
		ArrayList<String> ff_mpeg=new ArrayList<String>();
		//ffmpeg的参数，与命令行一致
		//ffmpeg -i 1.jpg(mp4) -i mark.png -filter_complex "overlay=main_w-overlay_w-10:main_h-overlay_h-10" -y output.jpg(mp4)
		ff_mpeg.add("ffmpeg");
		ff_mpeg.add("-i");
		ff_mpeg.add(vedionPath);
		ff_mpeg.add("-i");
		ff_mpeg.add(markPath);
		ff_mpeg.add("-filter_complex");
		ff_mpeg.add("overlay=main_w-overlay_w-10:main_h-overlay_h-10");
		
		ff_mpeg.add("-y");
		ff_mpeg.add(targetPath);
		
		String command_String = "";
		for (int i = 0; i < ff_mpeg.size(); i++) {
			command_String += ff_mpeg.get(i);
			if (i<ff_mpeg.size()-1) {
				command_String += " ";
			}
		}
		
		return command_String;
	}
	/**
	 * Same inputs as an argument array, with one element per token, but the overlay sits at the
	 * top-left corner (0:0).
	 */
	public static String[] addTextMark(String markPath,String vedionPath,String targetPath) {
		ArrayList<String> ff_mpeg=new ArrayList<String>();
		//ffmpeg的参数，与命令行一致
		ff_mpeg.add("ffmpeg");
		ff_mpeg.add("-i");
		ff_mpeg.add(vedionPath);
		ff_mpeg.add("-i");
		ff_mpeg.add(markPath);
		ff_mpeg.add("-filter_complex");
		ff_mpeg.add("overlay=0:0");
		
		ff_mpeg.add("-y");
		ff_mpeg.add(targetPath);
		
		String[] command = new String[ff_mpeg.size()];//转成String[]
		for (int i = 0; i < ff_mpeg.size(); i++) {
			command[i] = ff_mpeg.get(i);
		}
		return command;
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		// Keeps the preview's aspect ratio equal to the recorder's width divided by height,
		// matching what prepareStreamingClient sets at start.
		record_surfaceView.setAspectRatio(1, (double) width / height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The recorder can preview only once the TextureView has a surface; if prepare failed the
		// client is null and nothing starts.
		if (mRecorderClient != null) {
			mRecorderClient.startPreview(surface, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (mRecorderClient != null) {
			mRecorderClient.updatePreview(width, height);
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Preview is stopped first. Returning false tells TextureView not to release the
		// SurfaceTexture itself, so releasing it is left to the receiver.
		if (mRecorderClient != null) {
			mRecorderClient.stopPreview(true);
		}
		return false;
	}

	private void prepareStreamingClient() {
		mRecorderClient = new RecorderClient();

		// Requests a 640x480 square target at bit rate 1024*750 = 768000, 20 frames per second and
		// GOP 1, with camera 0 as the default.
		recordConfig = RecordConfig.obtain();
		recordConfig.setTargetVideoSize(new Size(640, 480));
		recordConfig.setSquare(true);//设置是否使用方形预览。

		recordConfig.setBitRate(1024 * 750);
		recordConfig.setVideoFPS(20);
		recordConfig.setVideoGOP(1);
		recordConfig.setRenderingMode(2);
		recordConfig.setDefaultCamera(0);
		
        // The sensor orientations of the front and back cameras, together with the screen
        // orientation, pick the direction flags below.
        int frontOritation = 0;
        int backOritation = 0;
        Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, mCameraInfo);
        frontOritation = mCameraInfo.orientation;
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, mCameraInfo);
        backOritation = mCameraInfo.orientation;
      //竖屏
      if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    	  recordConfig.setFrontCameraDirectionMode( (frontOritation == 90? 128 : 32) | 1);
    	  recordConfig.setBackCameraDirectionMode( backOritation == 90? 32 : 128);
      }
      else{
    	  recordConfig.setBackCameraDirectionMode( backOritation == 90? 16 : 64);
    	  recordConfig.setFrontCameraDirectionMode( (frontOritation == 90? 64 : 16) | 1);
      }
		
		// The recorder writes to the per-item video path, the same file that prepareVideo plays
		// and uploadFile reads.
		recordConfig.setSaveVideoPath(newvideoPath);
		// If prepare fails, the client is dropped, a message is shown and the activity finishes;
		// the surface callbacks and onSetFilters then find it null.
		if (!mRecorderClient.prepare(this, recordConfig)) {
			mRecorderClient = null;
			Log.e("RecordingActivity", "prepare,failed!!");
			Toast.makeText(this, "相机启动失败，请在设置中开启相应权限！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Size vs = mRecorderClient.getVideoSize();
		record_surfaceView.setAspectRatio(1, (double) vs.getWidth() / vs.getHeight());
		
		mRecorderClient.setVideoChangeListener(this);
		mRecorderClient.setSoftAudioFilter(new SetVolumeAudioFilter()); // 设置音量
		
	}
	
	//设置filter
	protected void onSetFilters(){
		// Installs one image overlay, the watermark PNG at imgPath, as the recorder's hardware
		// video filter.
		ArrayList<DrawMultiImageFilter.ImageDrawData> filters = new ArrayList<>();
		
		DrawMultiImageFilter.ImageDrawData drawData1 = new DrawMultiImageFilter.ImageDrawData();
		drawData1.path = imgPath;
		// The rectangle is 470 wide and 70 tall, the size createMarkpng draws, and spans y 570 to
		// 640.
		Rect rect = new Rect(0, 570, 470, 640);
		drawData1.rect = rect;
		filters.add(drawData1);
		
		if (mRecorderClient != null) {
			mRecorderClient.setHardVideoFilter(new DrawMultiImageFilter(this, filters));//设置硬编的滤镜
		}
	}
	/**
	 * Runs on the Timer thread. It sends the request that uploadFile prepared in app and posts 1
	 * to Handler_pic for a successful post, 2 otherwise.
	 */
	class timerTask_pic extends TimerTask {
		public void run() {
        	if(app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS){
        		Message msg = new Message();
                msg.what = 1;
            	Handler_pic.sendMessage(msg);
        	}else{
        		Message msg = new Message();
                msg.what = 2;
        		Handler_pic.sendMessage(msg);
        	}
        }
	}
	/**
	 * Created while the activity is constructed on the main thread, so messages from the timer
	 * thread are handled on the main thread.
	 */
	private Handler Handler_pic = new Handler( ){
		//照片上传结果处理
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject(app.Json_String);
					// success 0 stops the upload and shows the server's errorMsg; errorCode 3 also
					// opens the login screen.
					switch(json.getInt("success")){
					case 0:
						if(progressdialog != null){
							progressdialog.dismiss();
							upload_index = -1;
						}
						app.show(context, json.getString("errorMsg"));
						switch (json.getInt("errorCode")) {
						case 3:
							jump_login();
							break;
						}
						break;
					case 1:
						// The response carries the full server list, and its last entry is taken
						// as the photo just sent.
						pic_list = json.getString("data");
						j_pic_list = new JSONArray(pic_list);
						String pic = j_pic_list.getJSONObject(j_pic_list.length()-1).getString("pic");
						//上传成功后把本地图片改名为服务器图片的缓存名
						File file=new File(SAVE_PATH+"/"+MD5(pic));
						// Renaming the local file to the server cache name lets setPhoto and mail
						// find it as a server photo. Its old name no longer exists, so the next
						// getPicCount_Local drops it from the local list.
						File from_file=new File(SAVE_PATH+"/"+save_pic_name.get(upload_index-(video_needupload?1:0)));//本地图
						if(from_file.exists()){
							try{
								from_file.renameTo(file);
							}catch (Exception e) {
							}
						}
						// Advancing only after success keeps one request in flight and the
						// progress bar in step.
						upload_index ++;
						uploadFile();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(progressdialog != null){
						progressdialog.dismiss();
						upload_index = -1;
					}
					app.show(context, "网络解析失败！");
				}
				break;
        	case 2:
        		if(progressdialog != null){
					progressdialog.dismiss();
					upload_index = -1;
				}
        		app.show(context, "网络连接失败！");
        		break;
        	}

		}
	};
	/**
	 * Same pattern as timerTask_pic, reporting to Handler_upload for the video request.
	 */
	class timerTask_upload extends TimerTask {
		public void run() {
        	if(app.connectPost(app.Json_index)==Myapp.CODE_POST_SUCCESS){
        		Message msg = new Message();
                msg.what = 1;
            	Handler_upload.sendMessage(msg);
        	}else{
        		Message msg = new Message();
                msg.what = 2;
        		Handler_upload.sendMessage(msg);
        	}		
		}
	}
    private Handler Handler_upload = new Handler( ){
    	//视频上传结果处理
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject(app.Json_String);
					switch(json.getInt("success")){
					case 0:
						if(progressdialog != null){
							progressdialog.dismiss();
							upload_index = -1;
						}
						app.show(context, json.getString("errorMsg"));
						switch (json.getInt("errorCode")) {
						case 3:
							jump_login();
							break;
						}
						break;
					case 1:
						// The local video file is kept, but clearing the flag stops it from being
						// sent again.
						app.settings.edit().putBoolean(app.username+"_"+id+"_video", false).commit();//上传成功后无需删本地视频
						
						// Marking the item as uploaded means later uploads no longer need a video
						// plus a photo.
						upload = "1";//标记已上传过
						
						upload_index ++;
						uploadFile();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(progressdialog != null){
						progressdialog.dismiss();
						upload_index = -1;
					}
					app.show(context, "网络解析失败！");
				}
				break;
	    	case 2:
	    		if(progressdialog != null){
					progressdialog.dismiss();
					upload_index = -1;
				}
	    		app.show(context, "网络连接失败！");
	    		break;
	    	}
	
		}
	};
}
