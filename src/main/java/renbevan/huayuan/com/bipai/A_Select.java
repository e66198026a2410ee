/*
 * An activity that shows a grid of photos for one record id and returns either the user's
 * selection or the updated photo list to its caller. Server photos come from the JSON "pic_list"
 * extra and are cached on disk under the MD5 of their URL, with missing ones downloaded on a
 * background thread. Photos taken locally are saved under an MD5 name, and those names are kept as
 * one "|"-joined string in app.settings under username_id_save_string. The grid lists server
 * photos first, then local ones, and mail_choose holds one flag per grid position. Uploads and
 * deletes advance one item per step: each step fills app.Json_index and app.Post_String, runs the
 * POST on a Timer thread, and a Handler on the main thread reads app.Json_String and starts the
 * next step.
 */
package renbevan.huayuan.com.bipai;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.widget.TextView;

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

public class A_Select extends AppCompatActivity {
	/**
	 * Shared application object; its accessToken, settings, Json_String, Post_String and conn
	 * fields carry state between this activity and the network calls.
	 */
	private static Myapp app;
	private Context context;
	/**
	 * Token copied in takePic before the camera opens; onResume writes it back into
	 * app.accessToken once and then clears it.
	 */
	private String access;

	/**
	 * id keys the settings entry and is sent as meetingId; pic_list is the JSON array text of
	 * server photos, replaced by the reply's "data" after each successful upload or delete.
	 */
	private String id, pic_list;

	private Button button_save;

	private Handler handler = new Handler();

	private GridView pic_list_gv;
	/**
	 * Parsed anew from pic_list on every getPic_list call.
	 */
	private JSONArray j_pic_list;
	/**
	 * Server bitmaps fill positions 0..n-1, then local ones follow; with 3 server and 2 local
	 * photos, grid positions 3 and 4 map to save_pic_name 0 and 1.
	 */
	private ArrayList<Bitmap> bitmap_pic_list = new ArrayList<Bitmap>();
	private ArrayList<String> save_pic_name = new ArrayList<String>();
	private ListAdapter adapter;

	/**
	 * One byte per grid position, 1 for selected and 0 for not; sized once in onCreate after the
	 * first load.
	 */
	private byte[] mail_choose;

	private Uri imageUri;

	/**
	 * True while the grid is in selection mode; a finished or failed delete run sets it to false,
	 * which hides the check marks and enables zoom and camera.
	 */
	private boolean delete_select = true;

	/**
	 * Count of successful uploads and the current index into save_pic_name.
	 */
	private byte uploadcount, uploadindex;

	private Timer timer;
	private timerTask timerTask;
	private timerTask_delete timerTask_delete;

	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		app = (Myapp) getApplication();
		context = this;

		setContentView(R.layout.layout_pic);

		((ImageButton) findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel returns an all-zero selection, so the caller sees nothing chosen.
						for (int i = 0; i < mail_choose.length; i++) {
							mail_choose[i] = 0;
						}
						Intent intent = new Intent();
						intent.putExtra("mail_choose", mail_choose);
						setResult(Const.SELECTBACK, intent);
						finish();
					}
				});
		((TextView) findViewById(R.id.top)).setText("选择照片");

		Intent intent = getIntent();
		// Reads the id and pic_list extras; a missing key leaves that field null.
		if (!intent.equals(null)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("id")) {
					id = bundle.getString("id");
				}
				if (bundle.containsKey("pic_list")) {
					pic_list = bundle.getString("pic_list");
				}
			}
		}

		button_save = (Button)findViewById(R.id.button_save);
		button_save.setText("确定");
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Outside selection mode the button does nothing.
				if(delete_select) {
					Intent intent = new Intent();
					intent.putExtra("mail_choose", mail_choose);
					setResult(Const.SELECTBACK, intent);
					finish();
				}
			}
		});
		pic_list_gv = (GridView) findViewById(R.id.pic_list_gv);
		adapter = new ListAdapter(context, bitmap_pic_list);
		pic_list_gv.setAdapter(adapter);
		pic_list_gv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long rowId) {
						// Positions below the combined server and local count are photos; any
						// other position is the add slot, which opens the camera outside selection
						// mode.
						if (position < j_pic_list.length() + save_pic_name.size()) {
							if(delete_select) {
								// Guards the flag array, which keeps its onCreate size even if a
								// capture later grows the list.
								if(position < mail_choose.length) {
									if (mail_choose[position] == 0)
										mail_choose[position] = 1;
									else
										mail_choose[position] = 0;
									adapter.notifyDataSetChanged();
								}
							}
							else {
								Intent intent = new Intent(context,
										A_Zoom.class);
								Bundle bundle = new Bundle();
								// Builds the path list in grid order: server entries as the MD5 of
								// their URL, then local names, joined by "|"; 2 server and 1 local
								// give "m1|m2|n1".
								String name = "";
								for (int i = 0; i < j_pic_list.length(); i++) {
									try {
										if (i == 0)
											name += Myapp.MD5(j_pic_list
													.getJSONObject(i).getString(
															"pic"));
										else
											name
													+= "|"
													+ Myapp.MD5(j_pic_list
															.getJSONObject(i)
													.getString("pic"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								for (int i = 0; i < save_pic_name.size(); i++) {
									// With no server entries, the first local name gets no leading
									// separator.
									if (i == 0 && j_pic_list.length() == 0)
										name += save_pic_name.get(i);
									else
										name += "|" + save_pic_name.get(i);
								}
								bundle.putString("path", name);
								// The tapped position indexes into that joined list.
								bundle.putInt("p", position);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						} else {
							if(delete_select)
								return;
							takePic();
						}
					}
				});

		getPic_list();

		// Sized after getPic_list so the array covers both server and local photos.
		mail_choose = new byte[j_pic_list.length() + save_pic_name.size()];

	}

	public void takePic() {
		access = app.accessToken;

		// The temp file is recreated empty so the camera writes into a known path that
		// onActivityResult reads back.
		File f_temp = new File(Myapp.SAVE_PATH + "/" + "temp" + ".jpg");
		try {
			if (f_temp.exists()) {
				f_temp.delete();
			}
			f_temp.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageUri = Uri.fromFile(f_temp);

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// MediaStore.EXTRA_OUTPUT指定输出的文件路径
		// Request code 2 goes straight to the decode branch.
		startActivityForResult(intent, 2);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The crop branch writes back to the same uri and resubmits with code 2, so both paths
			// end in the decode step.
			case 1:
				if (resultCode == RESULT_OK) {
					// 启动裁剪
					Intent intent2 = new Intent("com.android.camera.action.CROP");
					intent2.setDataAndType(imageUri, "image/*");
					intent2.putExtra("scale", true);
					intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent2, 2);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					try {
						InputStream input = getContentResolver().openInputStream(imageUri);
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						input.close();
						int newwidth,newheight ;
						// Scales the short side to 320 and keeps the aspect ratio with integer
						// maths: 1280x960 becomes 426x320, and 960x1280 becomes 320x426.
						if (bitmap.getWidth() > bitmap.getHeight()) {
							newwidth = 320 * bitmap.getWidth() / bitmap.getHeight();
							newheight = 320;
						} else {
							newwidth = 320;
							newheight = 320 * bitmap.getHeight() / bitmap.getWidth();
						}
						bitmap = zoomImg(bitmap, newwidth, newheight);

						// The file is named with the MD5 of the current millisecond time, and the
						// same name is appended to the settings string.
						String time = System.currentTimeMillis() + "";
						Myapp.saveImg(Myapp.MD5(time), bitmap);

						String name = app.settings.getString(app.username+"_"+id+"_save_string", "");
						// The first entry gets no separator, so the string grows as "a", then
						// "a|b".
						if (Myapp.isNull(name))
							name = Myapp.MD5(time);
						else
							name += "|"+ Myapp.MD5(time);
						app.settings.edit().putString(app.username+"_"+id+"_save_string", name).commit();

						File f_temp = new File(Myapp.SAVE_PATH + "/" + "temp" + ".jpg");
						if (f_temp.exists()) {
							f_temp.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The grid is reloaded even when decoding or saving failed.
						getPic_list();
					}

				}
				break;
		}
	}

	/**
	 * Scales src to exactly newWidth x newHeight through a matrix, then stamps the username, id
	 * and current time in red 16px text.
	 */
	private Bitmap zoomImg(Bitmap src, int newWidth, int newHeight) {

		// 记录src的宽高
		int width = src.getWidth();

		int height = src.getHeight();

		// 创建一个matrix容器

		Matrix matrix = new Matrix();

		// 计算缩放比例
		float scaleWidth = (float) newWidth / width;

		float scaleHeight = (float) newHeight / height;

		// 开始缩放

		matrix.postScale(scaleWidth, scaleHeight);

		// The matrix turns this copy of the whole source into the scaled bitmap.
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

		Canvas canvas = new Canvas(dst);

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(16);


		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str_text = app.username+"\n"+id+"\n"+sdf.format(date);
		// Three lines of text wrap to the bitmap's width; ALIGN_OPPOSITE puts them against the
		// right edge.
		StaticLayout layout = new StaticLayout(str_text, textPaint, dst.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);

		// Places the text block's top 70px above the bottom edge and shifts it 10px left of the
		// right margin.
		canvas.translate(-10, dst.getHeight() - 70);
		layout.draw(canvas);
		return dst;
	}

	/**
	 * Rebuilds bitmap_pic_list and save_pic_name from pic_list and the settings string, then
	 * refreshes the adapter.
	 */
	public void getPic_list() {
		try {
			// Parsing anew here lets a pic_list replaced by upload or delete replies show up.
			j_pic_list = new JSONArray(pic_list);

			bitmap_pic_list.clear();

			for (int i = 0; i < j_pic_list.length(); i++) {
				final String pic = j_pic_list.getJSONObject(i).getString("pic");
				// Server photos are cached under the MD5 of their URL.
				File f_pic = new File(Myapp.SAVE_PATH + "/" + Myapp.MD5(pic));
				if (f_pic.exists()) {
					try {
						FileInputStream fis = new FileInputStream(f_pic);
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
						bitmap_pic_list.add(i, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A placeholder icon holds slot i while a background thread fetches the image.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pic);
					bitmap_pic_list.add(i, bitmap);

					// The slot index is captured so the download can replace exactly this
					// placeholder.
					final int index = i;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (Myapp.isNull(pic))
									return;
								// Only entries whose value starts with "http" are downloaded.
								if (!pic.startsWith("http"))
									return;
								// The download returns Base64 text, which is decoded to raw bytes
								// before it is written to the cache file.
								String data = app.downmloadFile(pic);
								if (data == null)
									return;
								byte[] bytes = Base64.decode(data, Base64.DEFAULT);
								FileOutputStream fos = new FileOutputStream(Myapp.SAVE_PATH + "/" + Myapp.MD5(pic));
								fos.write(bytes);
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}

							// Bitmap and adapter changes are posted back to the main thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									File f_pic = new File(Myapp.SAVE_PATH + "/"
											+ Myapp.MD5(pic));
									if (f_pic.exists()) {
										try {
											FileInputStream fis = new FileInputStream(
													f_pic);
											Bitmap bitmap = BitmapFactory
													.decodeStream(fis);

											Myapp.Systemout("download success = " + index + " name = " + pic);

											// Swaps the placeholder in place, keeping grid
											// positions unchanged.
											bitmap_pic_list.set(index, bitmap);
											fis.close();
											adapter.updateList(bitmap_pic_list);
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

			save_pic_name.clear();

			String save_string = app.settings.getString(app.username+"_"+id+"_save_string", "");
			if (!Myapp.isNull(save_string)) {
				// The separator is escaped because split takes a regular expression.
				String[] save_pic = save_string.split("\\|");
				int count = 0;
				for (int i = 0; i < save_pic.length; i++) {
					final String s = save_pic[i];
					File f_pic = new File(Myapp.SAVE_PATH + "/" + s);
					// Names whose files no longer exist, such as photos uploaded or deleted, are
					// skipped; count keeps the local part contiguous after the server part.
					if (f_pic.exists()) {
						try {
							FileInputStream fis = new FileInputStream(f_pic);
							Bitmap bitmap = BitmapFactory.decodeStream(fis);
							bitmap_pic_list.add(j_pic_list.length() + count, bitmap);
							save_pic_name.add(count, s);
							count++;
							fis.close();
						} catch (Exception e) {
						}
					}
				}
				// Rewrites the setting with surviving names only, so "a|b|c" with b's file gone
				// becomes "a|c".
				String name = "";
				for(int i = 0; i < save_pic_name.size(); i++) {
					if(i == 0) {
						name += save_pic_name.get(i);
					}
					else {
						name += "|"+save_pic_name.get(i);
					}
				}
				app.settings.edit().putString(app.username+"_"+id+"_save_string", name).commit();
			}

			// The same list object is passed in; the call mainly forces a redraw.
			adapter.updateList(bitmap_pic_list);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Refuses in offline mode or with no local photos; otherwise shows a cancelable progress
	 * dialog and uploads local photos in order, starting from index 0.
	 */
	private void upload() {
		if(app.accessToken.equals("offlinemode")) {
			app.show(context, "离线模式无法上传！");
			return;
		}

		if(save_pic_name.size() == 0) {
			app.show(context, "没有需要上传的照片！");
			return;
		}

		progressdialog = new ProgressDialog(context);
		progressdialog.setMessage("加载中，请稍候");
		progressdialog.setCancelable(true);
		progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling breaks the open connection held on app.
				if (app.conn != null) {
					app.conn.disconnect();
					app.conn = null;
				}
			}
		});
		progressdialog.show();

		uploadcount = 0;
		uploadindex = 0;
		uploadPic(uploadindex);
	}



	/**
	 * Sends local photo number index; an index past the end finishes the run with a count message
	 * and a reload.
	 */
	private void uploadPic(int index) {
		if(index >= save_pic_name.size()) {
			if (progressdialog != null) {
				progressdialog.dismiss();
			}
			app.show(context, "成功上传"+uploadcount+"张照片！");
			getPic_list();
			return;
		}
		app.Json_index = Myapp.HTTP_ADDPIC;
		// Local photos sit after the server ones in the bitmap list, so the index is offset by the
		// server count.
		String pic = Myapp.bitmapToBase64(bitmap_pic_list.get(index + j_pic_list.length()));
		app.Post_String = "meetingId=" + id + "&accessToken=" + app.accessToken+"&pic="+pic;
		// A zero-delay Timer runs the blocking POST off the main thread.
		timer = new Timer();
		timerTask = new timerTask();
		timer.schedule(timerTask, 0);
	}

	@SuppressLint("HandlerLeak")
	private Handler Handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					try {
						JSONObject json = new JSONObject(app.Json_String);
						switch (json.getInt("success")) {
							// A server error closes the dialog and stops the chain without
							// advancing; error code 3 opens the login screen.
							case 0:
								if (progressdialog != null) {
									progressdialog.dismiss();
								}
								app.show(context, json.getString("errorMsg"));
								if(json.getInt("errorCode") == 3) {
									jump_login();
								}
								return;
							// On success the returned list replaces pic_list, and the local file
							// is deleted so the next getPic_list drops its name from settings.
							case 1:
								pic_list = json.getString("data");
								uploadcount ++;
								File f = new File(Myapp.SAVE_PATH + "/" + save_pic_name.get(uploadindex));
								if(f.exists()) {
									try {
										f.delete();
									} catch (Exception e) {}
								}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:

					break;
			}

			// Moves on to the next photo, or at the end reports how many uploaded and reloads.
			uploadindex++;
			if(uploadindex >= save_pic_name.size()) {
				if (progressdialog != null) {
					progressdialog.dismiss();
				}
				app.show(context, "成功上传"+uploadcount+"张照片！");
				getPic_list();
			}
			else {
				uploadPic(uploadindex);
			}
		}
	};

	/**
	 * Runs on the Timer thread and only posts the POST outcome to Handler, so the UI work stays on
	 * the main thread.
	 */
	class timerTask extends TimerTask {
		@Override
		public void run() {
			if (app.connectPost(app.Json_index) == Myapp.CODE_POST_SUCCESS) {
				Message message = new Message();
				message.what = 1;
				Handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				Handler.sendMessage(message);
			}
		}

	}

	/**
	 * Cursor over mail_choose positions during a delete run.
	 */
	private int delete_index;

	/**
	 * Walks the flags recursively: unselected positions are skipped, and a selected one goes to
	 * deletePic, which, or whose handler, advances the cursor and calls back in. Past the end it
	 * leaves selection mode and reloads.
	 */
	private void start_delete() {
		if(delete_index < mail_choose.length) {
			if(mail_choose[delete_index] == 1) {
				deletePic();
			}
			else {
				delete_index++;
				start_delete();
			}
		}
		else {
			if (progressdialog != null) {
				progressdialog.dismiss();
			}
			delete_select = false;
			button_save.setText("");
			getPic_list();
		}
	}

	/**
	 * Server positions send HTTP_DELPIC with the entry's picId asynchronously; local positions
	 * delete the file directly and continue synchronously. With 2 server photos, position 2 maps
	 * to save_pic_name 0.
	 */
	private void deletePic(){
		if(delete_index < j_pic_list.length()){
			try {
				String picId = j_pic_list.getJSONObject(delete_index).getString("picId");
				app.Json_index = Myapp.HTTP_DELPIC;
				app.Post_String = "meetingId=" + id + "&accessToken=" + app.accessToken + "&picId=" + picId;
				timer = new Timer();
				timerTask_delete = new timerTask_delete();
				timer.schedule(timerTask_delete, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(delete_index < j_pic_list.length() + save_pic_name.size()){
			// delete local
			File f = new File(Myapp.SAVE_PATH + "/" + save_pic_name.get(delete_index - j_pic_list.length()));
			if(f.exists()) {
				try {
					f.delete();
					app.show(context, "删除成功！");
				} catch (Exception e) {}
			}
			delete_index++;
			start_delete();
		}
	}

	class timerTask_delete extends TimerTask {
		@Override
		public void run() {
			if (app.connectPost(app.Json_index) == Myapp.CODE_POST_SUCCESS) {
				Message message = new Message();
				message.what = 1;
				Handler_delete.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				Handler_delete.sendMessage(message);
			}
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler Handler_delete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					try {
						JSONObject json = new JSONObject(app.Json_String);
						switch (json.getInt("success")) {
							// A server error ends the whole run: it shows the message, opens login
							// for code 3, leaves selection mode and reloads.
							case 0:
								app.show(context, json.getString("errorMsg"));
								if(json.getInt("errorCode") == 3) {
									jump_login();
								}
								if (progressdialog != null) {
									progressdialog.dismiss();
								}
								delete_select = false;
								button_save.setText("");
								getPic_list();
								break;
							case 1:
								// pic_list is updated but not reparsed until the run ends, so
								// later indices still refer to the list as it was when the run
								// began.
								pic_list = json.getString("data");
								delete_index ++;
								start_delete();
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A reply that fails to parse, like a failed POST below, skips to the next
						// position.
						delete_index ++;
						start_delete();
					}
					break;
				case 2:
					delete_index ++;
					start_delete();
					break;
				default:
					break;
			}
		}
	};

	private void jump_login() {
		startActivity(new Intent(context, A_Login.class));
	}

	/**
	 * Back in selection mode returns an all-zero selection; otherwise it returns the current
	 * pic_list text, including upload and delete changes, with JSONBACK.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(delete_select) {
				for (int i = 0; i < mail_choose.length; i++) {
					mail_choose[i] = 0;
				}
				Intent intent = new Intent();
				intent.putExtra("mail_choose", mail_choose);
				setResult(Const.SELECTBACK, intent);
				finish();
				return false;
			}
			else {
				Intent intent = new Intent();
				intent.putExtra("pic_list", pic_list);
				setResult(Const.JSONBACK, intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the token saved in takePic, since the camera round trip resumes this activity;
		// a token that is still empty sends the user to login.
		if (!Myapp.isNull(access)) {
			app.accessToken = access;
			access = "";
		}

		if (Myapp.isNull(app.accessToken)) {
			jump_login();
			return;
		}
	}

	// pic_list
	private class ListAdapter extends BaseAdapter {
		/**
		 * Holds the activity's bitmap list itself, so changes made by getPic_list and the download
		 * callbacks appear on the next notify.
		 */
		private LayoutInflater inflater;
		private List<Bitmap> src;
		private Context context;

		public ListAdapter(Context context, List<Bitmap> src) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.src = src;
		}
		public void updateList(List<Bitmap> src) {
			this.src = src;
		}

		public int getCount() {
			return src.size();
		}

		public Object getItem(int item) {
			return src.get(item);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on each call; in selection mode the check overlay shows the flag
			// for positions within mail_choose.
			View view = null;
			try {
				view = inflater.inflate(R.layout.css_pic_list, null);

				ImageView pic = (ImageView) view.findViewById(R.id.pic);
				pic.setImageBitmap(src.get(position));

				ImageView choose = (ImageView)view.findViewById(R.id.choose);
				if(delete_select) {
					choose.setVisibility(View.VISIBLE);
					if(position < mail_choose.length) {
						if (mail_choose[position] == 1)
							choose.setImageResource(R.drawable.image_choose);
						else
							choose.setImageResource(R.drawable.image_unchoose_2);
					}
				}
				else {
					choose.setVisibility(View.INVISIBLE);
				}
				return view;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fall back to the recycled view only when inflation itself failed
			return view != null ? view : convertView;
		}

	}
}
