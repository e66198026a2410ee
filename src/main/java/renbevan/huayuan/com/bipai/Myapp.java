/*
 * Holds app-wide state and helpers for an Android client that exchanges form-style POST bodies and
 * JSON-looking replies with a server, caches images on external storage and keeps a list of
 * meetings. A caller sets Post_String and calls connectPost or connectPost_forget. When
 * CODE_POST_SUCCESS comes back, it reads the reply from Json_String. Both calls share the conn and
 * stream fields with a watchdog thread from startTimer, which disconnects after completion or 20
 * seconds. onCreate prepares SAVE_PATH, removes leftover .jpg files, loads the saved username,
 * builds the device string and counts started activities so accessToken is emptied when none
 * remain. The image helpers fetch, scale, encode and store bitmaps, naming cached files by an MD5
 * of the URL's last path segment.
 */
package renbevan.huayuan.com.bipai;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class Myapp extends Application {
	/**
	 * Json_String is set to null at the start of each request and holds the response text
	 * afterwards; Post_String is the request body that connectPost writes, so it must be set
	 * before the call.
	 */
	public String Json_String,Post_String;
	public byte Json_index;
	public HttpPost post=null;
	public HttpURLConnection conn=null;
	/**
	 * Result codes returned by connectPost and connectPost_forget; any exception during a request
	 * yields CODE_POST_FAIL.
	 */
	public final static byte CODE_POST_SUCCESS=1;
	public final static byte CODE_POST_FAIL=2;

	public String accessToken="";
	public String username="";
	public String access="";
	public String version;
	public String devideinfo;
	/**
	 * Indexes into JSON_ACTION_NAME: connectPost appends the entry at this index to BASE_URL, e.g.
	 * HTTP_LOGIN (1) gives BASE_URL + "user/login".
	 */
	public final static byte HTTP_VERSION = 0;
	public final static byte HTTP_LOGIN = 1;
	public final static byte HTTP_MODIFY = 2;
	public final static byte HTTP_MEETINGLIST = 3;
	public final static byte HTTP_ADDPIC = 4;
	public final static byte HTTP_DELPIC = 5;
	public final static byte HTTP_UPLOAD = 6;
	public final static byte HTTP_FORGET = 6;

	// Settings so that a run can point the app at another server; the defaults are the company's.
	public final static String BASE_URL=System.getProperty("bipai.base_url","http://203.0.113.7/api/");
	public final static String FORGET_URL=System.getProperty("bipai.forget_url","http://203.0.113.7:8080/pass/sendEmail");

	public boolean quitApp;
	/**
	 * Computed once when the class loads, as the external storage root followed by "/bipai"; all
	 * cache and write helpers put files here.
	 */
	public final static String SAVE_PATH= Environment.getExternalStorageDirectory().getPath()+"/bipai";
	public SharedPreferences settings;

	/**
	 * Entry order must match the HTTP_* index values, since connectPost looks paths up by
	 * position.
	 */
	public final static String[] JSON_ACTION_NAME=new String[]
			{
					"app/version",
					"user/login",
					"user/password/modify",
					"meeting/listLastMonth",
					"meeting/addPic",
					"meeting/delPic",
					"meeting/upload",
					"",
			};
	/**
	 * Number of activities started but not yet stopped, kept by the lifecycle callbacks registered
	 * in onCreate.
	 */
	public int appCount=0;
	public String Latitude="0";
	public String Longitude="0";
	public ArrayList<Meeting> MeetingList=new ArrayList<Meeting>();
	public boolean showfail;
	/**
	 * Value holder for one meeting, with every field kept as a string; it is an inner class, so
	 * instances need a Myapp, which createMeeting supplies.
	 */
	public class Meeting {
		private String id;
		private String start_time;
		private String end_time;
		private String upload;
		private String pic;
		private String video;
		private String pic_list;
		private String upload_time;
		public Meeting(String _id,String _start_time,String _end_time,String _upload,String _pic,String _video,String _pic_list,String _upload_time){
			id=_id;
			start_time=_start_time;
			end_time=_end_time;
			upload=_upload;
			pic=_pic;
			video=_video;
			pic_list=_pic_list;
			upload_time=_upload_time;
		}
		public String getid(){
			return id;
		}
		public   String getstart_time(){
			return start_time;
		}
		public String getend_time(){
			return end_time;
		}
		public String getupload(){
			return upload;
		}
		public String getpic(){
			return pic;
		}
		public String getvideo(){
			return video;
		}
		public String getpic_list(){
			return pic_list;
		}
		public String getupload_time(){
			return upload_time;
		}
	}
	/**
	 * Assigned in onCreate, so getContext returns null before the application has been created.
	 */
	private static Context mContext;
	public static Context getContext() {
		return mContext;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		// Makes sure the save directory exists before deletejpg and the image helpers use it.
		File f=new File(SAVE_PATH);
		if(!f.exists())f.mkdirs();
		if(!f.isDirectory())f.mkdirs();		
		
		// Removes only files ending in ".jpg"; image cache files from loadImgFromUrl are named by
		// a bare MD5 hex string with no extension, so they survive a restart.
		deletejpg();
		version=getVerName(this);
		settings=getSharedPreferences("android", Activity.MODE_PRIVATE);
		username=settings.getString("username", "");
		// Combines OS release, brand, model and app version, separated by spaces and prefixed with
		// "Android".
		devideinfo="Android "+android.os.Build.VERSION.RELEASE+" "+android.os.Build.BRAND+" "+android.os.Build.MODEL+" "+version;
		// Clears the access token once the app goes to the background
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity arg0) {
				// Example: A starts (1), B starts (2), A stops (1), B stops (0); only the last
				// stop clears accessToken.
				appCount--;
		        if(appCount==0){
		        	   accessToken=""; 
		        }
			}
			
			@Override
			public void onActivityStarted(Activity arg0) {
				appCount++;
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
				
			}
			
			@Override
			public void onActivityResumed(Activity arg0) {
				
			}
			
			@Override
			public void onActivityPaused(Activity arg0) {
				
			}
			
			@Override
			public void onActivityDestroyed(Activity arg0) {
				
			}
			
			@Override
			public void onActivityCreated(Activity arg0, Bundle arg1) {
				
			}
		});
	}
	/**
	 * listFiles can return null on an unreadable directory; the resulting exception is swallowed
	 * along with any delete failure.
	 */
	private void deletejpg(){
		try{
		File f=new File(SAVE_PATH);
		if(f==null)return;
		if(!(f.exists()&&f.isDirectory()))return;
		File files[]=f.listFiles();
		for(File file:files){
			if(file.getPath().endsWith(".jpg")&&file.isFile())file.delete();
		}
		}catch(Exception e){}
	}
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVerName(Context context) {
		String verName="";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
	/**
	 * Runs a blocking POST to BASE_URL plus the action path and stores the reply in Json_String.
	 * The watchdog from startTimer can disconnect conn mid-request, which surfaces here as an
	 * exception and so as CODE_POST_FAIL.
	 */
	public byte connectPost(byte action_index){
		boolean rlt=false;
		try{            		
			Json_String=null;		
			rlt=true;
			String url=BASE_URL+JSON_ACTION_NAME[action_index];
			// Add-picture and forget requests log the URL without the body; every other request
			// logs URL and body, though Systemout does nothing.
			if(action_index==HTTP_ADDPIC||action_index==HTTP_FORGET) {
				Systemout(url);
			}else Systemout(url+"?"+Post_String);
			// finish must be reset before the watchdog starts, or a true left from the previous
			// request would make it disconnect at once.
			finish=false;
			startTimer();
			conn = (HttpURLConnection) new URL(url).openConnection();  			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST"); 

			outputStream = conn.getOutputStream();
			// getBytes uses the platform default charset, so the server receives the body in that
			// encoding.
			outputStream.write(Post_String.getBytes());
			outputStream.flush();
			inputStream=conn.getInputStream();
			Json_String=getString(inputStream);
			// After a completed read, failure is reported only if getString returned null.
			rlt=Json_String!=null;
			finish=true;
			Systemout(Json_String);
		}catch(Exception e){  
			e.printStackTrace();
			return CODE_POST_FAIL;
		}finally{ 
			try{ 
				if(inputStream!=null){
					inputStream.close();
					inputStream=null;
				}
				if(outputStream!=null){
					outputStream.close();
					outputStream=null;
				}
				if(conn!=null){
					conn.disconnect();
					conn=null;
				}
			}catch(Exception e){       	
				e.printStackTrace();
			}
		}

		if(rlt)return CODE_POST_SUCCESS;
		else return CODE_POST_FAIL;
	}
	/**
	 * Same flow as connectPost, but always posts to FORGET_URL; the action index plays no part in
	 * the URL.
	 */
	public byte connectPost_forget(byte action_index){
		boolean rlt=false;
		try{
			Json_String=null;
			rlt=true;
			Systemout(FORGET_URL+"?"+Post_String);
			finish=false;
			startTimer();
			conn = (HttpURLConnection) new URL(FORGET_URL).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			outputStream = conn.getOutputStream();
			outputStream.write(Post_String.getBytes());
			outputStream.flush();
			inputStream=conn.getInputStream();
			Json_String=getString(inputStream);
			rlt=Json_String!=null;
			finish=true;
			Systemout(Json_String);
		}catch(Exception e){
			e.printStackTrace();
			return CODE_POST_FAIL;
		}finally{
			try{
				if(inputStream!=null){
					inputStream.close();
					inputStream=null;
				}
				if(outputStream!=null){
					outputStream.close();
					outputStream=null;
				}
				if(conn!=null){
					conn.disconnect();
					conn=null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if(rlt)return CODE_POST_SUCCESS;
		else return CODE_POST_FAIL;
	}
	private OutputStream outputStream ; 
	private InputStream inputStream;
	/**
	 * Set true when a response has been read; the watchdog polls it to decide when to disconnect.
	 */
	boolean finish;
	/**
	 * Incremented for every startTimer call; each watchdog keeps running only while its own number
	 * is the latest.
	 */
	private volatile int requests;
	// Disconnects the current request once it finishes or after 20 seconds; a later request ends
	// the timer of the one before, so it never disconnects the later request
	private void startTimer(){
		// Example: the watchdog of request 3 exits on its next check once a new request raises
		// requests to 4.
		final int request=++requests;
		Runnable R=new Runnable() {            		

			long enableTime,startTime;
			boolean isRun;
			{
				isRun=true;
				startTime=System.currentTimeMillis();								
			}

			public void run() {
				while(isRun&&request==requests){
					enableTime=System.currentTimeMillis()-startTime;  
					// 1000 * 20 gives the 20,000 ms limit; the thread checks every 50 ms until
					// then.
					if(finish||(enableTime>=1000*20)){

						isRun=false;
						if(conn!=null){
							conn.disconnect();
							conn=null;
						}

						break;
					}else{
						try{
							Thread.sleep(50);
						}catch(Exception ex){}
					}
				}
			}
		};
		Thread t=new Thread(R);
		t.start();
	}
	/**
	 * Decodes the stream as UTF-8, reading up to 9,999 chars at a time; returns an empty string
	 * for an empty body and null if any read fails.
	 */
	protected static String getString(InputStream inStream){ 
		StringBuffer buffer=new StringBuffer();
		try{
			InputStreamReader inReader=new InputStreamReader(inStream,"UTF-8");
			char b[] = new char[10000];
			int len;
			while((len = inReader.read(b,0,b.length-1))>0){
				buffer.append(b,0,len);
			}
		}catch(Exception e){  
			return null;
		}

		return buffer.toString();		
	}
	/**
	 * Returns the body of a GET as text, or null on any failure.
	 */
	public String downmloadFile(String url){
		try{
			Systemout(url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");    
			InputStream is=conn.getInputStream();
			String ret=Myapp.getString(is);
			is.close();
			conn.disconnect();
			return ret;
		}catch(Exception e){  
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Scales each axis independently, so the aspect ratio changes when the factors differ; e.g.
	 * 200x100 to 100x100 uses 0.5 and 1.0.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight) {    
		// 获得图片的宽高    
		int width = bm.getWidth();    
		int height = bm.getHeight();    
		// 计算缩放比例    
		float scaleWidth = ((float) newWidth) / width;    
		float scaleHeight = ((float) newHeight) / height;    
		// 取得想要缩放的matrix参数    
		Matrix matrix = new Matrix();    
		matrix.postScale(scaleWidth, scaleHeight);    
		// 得到新的图片    
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);    
		return newbm;    
	}  
	/**
	 * Encodes as JPEG at quality 100, so any alpha channel is not kept.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();    
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);    
		return baos.toByteArray();    
	} 

	/**
	 * Writes only while external storage is mounted and replaces any existing file of that name;
	 * IO errors are silently ignored.
	 */
	public void write(byte[] buffer,String filename){      
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			try { 
				File dir = new File(SAVE_PATH);        
				if(!dir.exists()){
					dir.mkdirs();        
				}
				if(!dir.isDirectory())dir.mkdirs();   

				File f = new File(SAVE_PATH+"/"+filename);		            

				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));	

				outputStream.write( buffer );
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {    	        		
			} 
		}
	}

	/**
	 * Copies the first size elements; if size exceeds the array length, the exception stops the
	 * loop and the elements copied so far are returned.
	 */
	public ArrayList<String> getData(String[] Array,int size){
		ArrayList<String> dataList = new ArrayList<String>();
		try{
			for(int i=0;i<size;i++){
				dataList.add(Array[i]);
			}
		}catch(Exception e){}
		return dataList;
	}

	/**
	 * Returns the 32-character lowercase hex digest of the default-charset bytes, or null if
	 * hashing fails.
	 */
	public static String MD5(String value){            
		String md5 = null;            
		byte[] keyb=value.getBytes();            
		try{                 
			MessageDigest MD5=MessageDigest.getInstance("MD5");

			MD5.update(keyb);                        
			StringBuffer  buf=new StringBuffer();                
			for (byte b : MD5.digest()) {                                
				buf.append(String.format("%02x", b & 0xff ));                
			}                        
			md5= buf.toString();                   
		}catch(Exception e){}            
		return md5;       
	}

	/**
	 * Reads to end of stream and closes it; returns null on any error.
	 */
	public static byte[] readStream(InputStream inStream){
		try{
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while( (len=inStream.read(buffer)) != -1){
				outSteam.write(buffer, 0, len); 
			}
			outSteam.close();
			inStream.close();
			return outSteam.toByteArray();  
		}catch(Exception e){

		}
		return null;
	}

	/**
	 * Connect timeout is 5 seconds; any status other than 200 returns null.
	 */
	public static byte[] getImage(String path)throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inputStream = conn.getInputStream();
		if(conn.getResponseCode() == 200){
			return readStream(inputStream);
		}
		return null;            
	}

	// Loads an image from the local cache, downloading and caching it when missing
	public Bitmap loadImgFromUrl(String Url){
		// Null, empty and the literal text "null" all mean no image.
		if((Url==null)||(Url.length()==0)||(Url.equals("null")))return null;

		int i=Url.lastIndexOf("/");        	        
		String filename=MD5(Url.substring(i+1));
		boolean needDown=false;
		File f=null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			f=new File(SAVE_PATH+"/"+filename);
		}else needDown=true;

		if(!needDown)
		{
			// Files of 1000 bytes or less count as missing and are downloaded again.
			if(f.exists()&&(f.length()>1000))			    
			{ 
				Systemout("load image "+Url);
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
				} catch (FileNotFoundException e) {            				
				}  
				// If the file cannot be opened or decoded, the method returns null instead of
				// falling back to a download.
				try{
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;   
				}catch(Exception  e)
				{            					
					return null;
				} 	           
			}
		}

		byte buf[]=null;
		try{     			    
			buf=getImage(Url);	
		} catch (Exception e) {
		}
		Bitmap bitmap_loaded=null;
		if(buf!=null)
		{
			try{
				bitmap_loaded=BitmapFactory.decodeByteArray(buf, 0,buf.length);
			}catch(Exception  e)
			{ 
				return null;
			}
		}	
		// Stores the decoded bitmap as JPEG under the MD5 name, so the next call is served from
		// disk.
		if(bitmap_loaded!=null)saveImg(filename,bitmap_loaded);
		return bitmap_loaded;
	}
	/**
	 * Writes a JPEG into SAVE_PATH; does nothing when storage is not mounted and swallows errors.
	 */
	public static void saveImg(String n,Bitmap bm)
	{
		try{				     			
		  	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))return;

			File f = new File(SAVE_PATH+"/"+n);
			OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));	
			bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);	   		    
			outputStream.flush();
			outputStream.close();			
		}catch(Exception  e)
		{ 
		} 
	}
	/**
	 * Unlike saveImg, f is a full path, not a name inside SAVE_PATH.
	 */
	public static void saveImg_PNG(String f,Bitmap bm)
	{
		try{				     			
		  	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))return;

			File file = new File(f);
			OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
			bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);	   		    
			outputStream.flush();
			outputStream.close();			
		}catch(Exception  e)
		{ 
		} 
	}

	/**
	 * The empty body makes every logging call in this class a no-op.
	 */
	public static void Systemout(String str){
	}

	/**
	 * Loads the whole file into memory; returns null on any IO error.
	 */
	public byte[]  readFile(String path){
		try{
			File fle=new File(path);        		

			FileInputStream inStream = new FileInputStream(fle);

			ByteArrayOutputStream outStream=new ByteArrayOutputStream(1000);

			byte[] buffer=new byte[1000];
			int length=-1;
			while((length=inStream.read(buffer))!=-1)   {
				outStream.write(buffer,0,length);   
			}

			inStream.close();
			outStream.close();

			return outStream.toByteArray();
		}catch(IOException e) {    	        		
		}   

		return null;
	}
	/**
	 * Returns null for a null bitmap. Only '+' is escaped as %2B for use in a form-encoded body;
	 * '/' and '=' stay as they are.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {  
			if (bitmap != null) {  
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
				baos.flush();  
				baos.close();  

				byte[] bitmapBytes = baos.toByteArray();  
				result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP).replace("+","%2B");
			}  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {  
			try {  
				if (baos != null) {  
					baos.flush();  
					baos.close();  
				}  
			} catch (IOException e) {  
				e.printStackTrace();  
			}  
		}  
		return result;  
	}

	/**
	 * Ten digits from month through seconds, so two calls within the same second return the same
	 * key.
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		return key;
	}
	/**
	 * The "null" check ignores case, so "NULL" also counts as empty.
	 */
	public static boolean isNull(String s){
		return ((s==null)||(s.length()==0)||(s.toLowerCase().equals("null")));
	}
	public void show(Context mContext, String mString){
		Toast.makeText(mContext, mString, Toast.LENGTH_SHORT).show();
	}
	public void show_long(Context mContext,String mString){
		Toast.makeText(mContext, mString, Toast.LENGTH_LONG).show();
	}
	/**
	 * True only when an active network exists and reports itself available.
	 */
	public boolean hasnet(){
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isAvailable());
	}
	/**
	 * Rebuilds both arrays as one JSON text and parses it; e.g. [a,b] and [c] give [a,b,c]. The
	 * comma between the parts is added only when both are non-empty. Any element that is not a
	 * JSONObject causes an exception, and the method returns null.
	 */
	public static JSONArray joinJSONArray(JSONArray JSONArray1, JSONArray JSONArray2) {
		try {
			StringBuffer jsonStr = new StringBuffer();
			int ma = JSONArray1.length();
			for (int i = 0; i < ma; i++) {
				JSONObject obj = (JSONObject) JSONArray1.get(i);
				if (i == ma - 1) jsonStr.append(obj.toString());
				else {
					jsonStr.append(obj.toString());
					jsonStr.append(",");
				}
			}
			ma = JSONArray2.length();
			if (ma > 0 && jsonStr.length() > 0) jsonStr.append(",");
			for (int i = 0; i < ma; i++) {
				JSONObject obj = (JSONObject) JSONArray2.get(i);
				if (i == ma - 1) jsonStr.append(obj.toString());
				else {
					jsonStr.append(obj.toString());
					jsonStr.append(",");
				}
			}
			jsonStr.insert(0, "[").append("]");
			return new JSONArray(jsonStr.toString());
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Lets code outside this class build a Meeting, which needs this Myapp as its enclosing
	 * instance.
	 */
	public Meeting createMeeting(String id,String start_time,String end_time,String upload,String pic,String video,String pic_list,String upload_time){
		return new Meeting(id,start_time,end_time,upload,pic,video,pic_list,upload_time);
	}
}
