/*
 * Crops a picked image and sets the crop as the user's forum avatar. The OK click derives a server
 * directory and a two-digit file prefix from the stored uid. One background thread then saves
 * three PNG sizes of the crop, uploads each one, posts the combined result to the UI-thread
 * handler, and deletes the saved files. The handler ends the activity with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.gallery.BitmapUtils;
import app.gallery.ConfigLoader;
import app.gallery.FileUtils;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.ClipImageLayout;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetHeadActivity extends Activity {

	private String avatarFilePrefix;
	/**
	 * Holds the big, middle and small file paths at indexes 0 to 2, written by saveScaledBitmap
	 * and read by the upload and cleanup tasks.
	 */
	private String[] savedPaths = new String[3];
	private ClipImageLayout clipImageLayout;
	private Button okButton;
	private Bitmap currentBitmap;
	private String userId;
	private ProgressDialog progressDialog;
	private static String avatarDir;

	/**
	 * Created on the main thread, so messages from the worker run on the UI thread. What 6 means
	 * all three uploads succeeded and 7 that any failed; both dismiss the dialog and finish.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				Toast.makeText(SetHeadActivity.this, "设置头像成功", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				setResult(RESULT_OK);
				SetHeadActivity.this.finish();
				break;
			case 7:
				Toast.makeText(SetHeadActivity.this, "设置头像失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				setResult(RESULT_CANCELED);
				SetHeadActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * Takes a fresh crop on each call, so every size is scaled from the full crop rather than from
	 * the previous size. A crop larger than size is scaled by size/width: a 600-pixel crop with
	 * size 200 gets factor 0.333 and comes out 200 wide. Crops no larger than size are written
	 * unchanged. The path is stored at savedPaths[index] even if writing fails, since IOException
	 * is only printed.
	 */
	private void saveScaledBitmap(int size, String fileName, int index) {
		currentBitmap = clipImageLayout.getClippedBitmap();
		int bitmapWidth = currentBitmap.getWidth();
		int bitmapHeight = currentBitmap.getHeight();
		if (bitmapWidth > size || bitmapHeight > size) {
			Matrix matrix = new Matrix();
			float scaleFactor = (float) size / bitmapWidth;
			matrix.postScale(scaleFactor, scaleFactor);
			Bitmap scaledBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, bitmapWidth, bitmapWidth, matrix, true);
			currentBitmap.recycle();
			currentBitmap = scaledBitmap;
		}
		savedPaths[index] = FileUtils.PICTURES_DIR + "/" + fileName;
		File file = new File(savedPaths[index]);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream stream = null;
		try {
			file.createNewFile();
			stream = new FileOutputStream(file);
			currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Posts one file as a hand-built multipart/form-data body with a single part named img and a
	 * random UUID boundary. avatarDir goes in the headpath query, so it must be set before this
	 * runs. A null file or any exception returns false.
	 */
	private boolean uploadAvatar(File file) {
		String boundary = UUID.randomUUID().toString();
		String delimiter = "--" + boundary;
		String LINE_END = "\r\n";
		String type = "application/octet-stream";
		String charset = "utf-8";
		String setHeadUrl = ConfigLoader.getInstance().getConfig("set_head");
		try {
			URL url = new URL(setHeadUrl + "?headpath=" + avatarDir);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(15000);
			connection.setConnectTimeout(15000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", charset);
			connection.setRequestProperty("connection", "keep-alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			if (file != null) {
				OutputStream outputStream = connection.getOutputStream();
				DataOutputStream dos = new DataOutputStream(outputStream);
				StringBuffer sb = new StringBuffer();
				sb.append(delimiter).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: " + type + "; charset=" + charset + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				// CRLF ends the file data; the boundary plus two dashes closes the body.
				dos.write(LINE_END.getBytes());
				byte[] endData = (delimiter + "--" + LINE_END).getBytes();
				dos.write(endData);
				dos.flush();
				// A 405 response code is treated as a successful upload
				return connection.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	/**
	 * Resets the configuration to defaults on every call, so resource lookups ignore system
	 * settings such as font scale.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head);
		clipImageLayout = findViewById(R.id.clipImageLayout);
		String path = getIntent().getStringExtra("path");
		Bitmap temp = BitmapUtils.decodeSampledBitmap(path, 1500, 1500);
		clipImageLayout.setImageBitmap(temp);
		okButton = findViewById(R.id.bt_head_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing sessionid falls back to -1, which the negative check below rejects
				// with a toast.
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				userId = sp.getString("sessionid", "-1");
				long uid = Long.parseLong(userId);
				if (uid < 0) {
					Toast.makeText(SetHeadActivity.this, "信息有误，无法完成设置，请清除数据重新登陆", Toast.LENGTH_LONG).show();
					return;
				}
				progressDialog = ProgressDialog.show(SetHeadActivity.this, "", "正在保存设置，请等待...");
				// Avatar directory and file prefix are derived from the digits of the uid
				if (uid <= 99) {
					if (uid <= 9) {
						// uid 7 gives prefix 07 and 42 gives 42; all uids up to 99 share one
						// directory.
						avatarFilePrefix = "0" + uid;
					} else {
						avatarFilePrefix = userId;
					}
					avatarDir="/var/www/html/forum/uc_server/data/avatar/000/00/00";
				} else if (uid <= 9999) {
					// 345 gives prefix 45 and directory segment 03; 1234 gives prefix 34 and
					// segment 12.
					avatarFilePrefix = userId.substring(userId.length() - 2);
					if (uid <= 999) {
						avatarDir= "/var/www/html/forum/uc_server/data/avatar/000/00/0" + userId.charAt(0);
					} else {
						avatarDir= "/var/www/html/forum/uc_server/data/avatar/000/00/" + userId.substring(0, 2);
					}
				} else if (uid <= 999999) {
					avatarFilePrefix = userId.substring(userId.length() - 2);
					// 12345 gives segments 01/23 and prefix 45; 123456 gives 12/34 and prefix 56.
					if (uid <= 99999) {
						avatarDir="/var/www/html/forum/uc_server/data/avatar/000/0" + userId.charAt(0) + "/"
								+ userId.substring(1, 3);
					} else {
						avatarDir="/var/www/html/forum/uc_server/data/avatar/000/" + userId.substring(0, 2) + "/"
								+ userId.substring(2, 4);
					}
				} else {
					// Larger uids are zero-padded to nine digits and split 3/2/2 for the
					// directories, with the last two digits as prefix. 1234567 becomes 001234567,
					// giving 001/23/45 and prefix 67. The shorter branches match this split; for
					// example, 345 pads to 000000345.
					String padded = String.format("%09d", uid);
					avatarFilePrefix = padded.substring(7);
					avatarDir = "/var/www/html/forum/uc_server/data/avatar/" + padded.substring(0, 3) + "/"
							+ padded.substring(3, 5) + "/" + padded.substring(5, 7);
				}
				// A single-thread executor keeps the crop saving and the network work off the UI
				// thread.
				ExecutorService es = Executors.newSingleThreadExecutor();
				es.execute(new Runnable() {
					@Override
					public void run() {
						// All three sizes are saved before any upload, since the uploads read the
						// paths these calls store.
						saveScaledBitmap(200, avatarFilePrefix + "_avatar_big.jpg", 0);
						saveScaledBitmap(120, avatarFilePrefix + "_avatar_middle.jpg", 1);
						saveScaledBitmap(50, avatarFilePrefix + "_avatar_small.jpg", 2);
						// one result for the three uploads
						boolean uploaded = uploadAvatar(new File(savedPaths[0]));
						// The non-short-circuit &= still tries the remaining uploads after a
						// failure, so uploaded stays true only if all three succeed.
						uploaded &= uploadAvatar(new File(savedPaths[1]));
						uploaded &= uploadAvatar(new File(savedPaths[2]));
						handler.sendEmptyMessage(uploaded ? 6 : 7);
					}
				});
				// Runs after the uploads on the same single thread and removes the temporary files
				es.execute(new Runnable() {
					@Override
					public void run() {
						for (int index = 0; index < 3; index++) {
							File file = new File(savedPaths[index]);
							if (file.exists()) {
								file.delete();
							}
						}

					}
				});
				// Lets both queued tasks finish but accepts no more; each click builds a new
				// executor.
				es.shutdown();
			}
		});
	}
}
