/*
 * Lets the user pick a base image from the camera, the gallery or a hand-drawing screen and shows
 * it on a SurfaceView with pan, pinch zoom and double-tap zoom. On that image the user places one
 * marker for a chosen Wi-Fi SSID and probe markers whose icon and dBm label come from a fresh scan
 * of that SSID. The integer mode field drives the flow: onActivityResult sets it to 1,
 * surfaceCreated then posts BackgroundLoader to a HandlerThread, and the radio group switches
 * touches between browsing, placing and deleting. Points are kept as ratios of the image size, so
 * the screen redraw and the full-resolution JPEG export can both place them at any scale.
 * Background work reaches the UI through messageHandler codes 3, 4 and 5.
 */
package com.mirotix.app.siegetreasure.fragmentwifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.BitmapUtils;
import app.gallery.FileUtils;
import app.gallery.LocationUtils;
import app.gallery.ShareDialogHelper;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.fragmentdraw.DrawnHandActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own MediaScannerConnectionClient, so the connection made after an export calls back
 * into this activity to scan exportFile and then disconnect.
 */
public class WifiMapDrawnActivity
        extends AppCompatActivity
        implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Set by BackgroundLoader only for gallery picks (request code 0), and kept static so it
     * outlives this instance.
     */
    public static Uri lastImageUri;
    /**
     * These two bounds are passed to BitmapUtils.decodeSampledBitmap for every image source, so a
     * background never exceeds this size by their sampling.
     */
    private static int maxBitmapWidth = 4160;
    private static int maxBitmapHeight = 3120;
    /**
     * Posts BackgroundLoader onto handlerThread's looper; onDestroy quits that looper.
     */
    private Handler workHandler;
    private HandlerThread handlerThread;
    private Toolbar toolbar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RadioGroup choiceGroup;
    private ImageButton photoButton;
    private PopupMenu photoMenu;
    private PopupMenu apMenu;
    private Bitmap backgroundImage;
    //0:初始化 1:已选底图待加载 2:浏览 3:放置AP 4:放置探测点 5:删除点位
    private int mode;
    private Dialog cancelDialog;
    /**
     * Shared slot read by messageHandler case 3, so it must be written before message 3 is sent; a
     * second write before the message is handled changes the text shown.
     */
    private String toastMessage;
    /**
     * Fit-to-view scale computed by BackgroundLoader; pinch zoom and the clamp in ScaleListener
     * never go below it.
     */
    private float minScale;
    /**
     * Zoom level targeted by a double tap, at least twice minScale.
     */
    private float doubleTapScale;
    /**
     * Set to twice doubleTapScale; the upper bound enforced in ScaleListener.onScale.
     */
    private float maxScale;  //设置最大缩放级别
    /**
     * Pixel size of the decoded background; it is both the source rect for getImageBounds and the
     * size of the exported bitmap.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Surface size captured once in initBoard; clampOffset, BackgroundLoader and export scaling
     * all depend on it.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Stays identity, so the tiled baseMap is drawn unmoved behind the image.
     */
    private Matrix baseMatrix = new Matrix();
    /**
     * Maps image pixels to surface pixels; scroll, pinch, double tap and the snap-back in
     * clampOffset all post changes onto it.
     */
    private Matrix viewMatrix = new Matrix();
    /**
     * Scratch buffer reused by getScale.
     */
    private float[] matrixValues = new float[9];
    private Menu apMenuBar;
    private List<ScanResult> scanResults;
    /**
     * SSIDs in scan order; scanWifi gives the SSID at index i the menu item id i+1.
     */
    private List<String> apNames = new ArrayList<String>();
    /**
     * Reused: scanWifi leaves it at the last scan entry, and mode 4 resets it to null before
     * searching for the chosen SSID.
     */
    private ScanResult selectedResult;
    private String selectedApName = "";
    private WifiManager wifiManager;
    /**
     * True once the AP marker is placed; gates the add-probe button.
     */
    private boolean hasApPoint = false;
    /**
     * Next free point key and count of all points placed since the last reset; keys are never
     * reused, so live points are pointCount minus removedCount.
     */
    private int pointCount = 0;
    private int removedCount = 0;
    /**
     * Maps deletion order to the deleted point key; all lookups use containsValue, so it works as
     * a set of removed keys while the other maps keep their entries.
     */
    private Map<Integer, Integer> removedIndices = new HashMap<Integer, Integer>();
    /**
     * The four maps below are parallel, keyed by point key; key 0 is drawn as the AP with
     * selectedApName, other keys use pointLabels.
     */
    private Map<Integer, Bitmap> pointBitmaps = new HashMap<Integer, Bitmap>();
    private Map<Integer, String> pointLabels = new HashMap<Integer, String>();
    /**
     * Horizontal position as a fraction of image width, e.g. 0.5 is the image centre, so it
     * survives any zoom or export scale.
     */
    private Map<Integer, Float> pointXRatios = new HashMap<Integer, Float>();
    private Map<Integer, Float> pointYRatios = new HashMap<Integer, Float>();
    /**
     * Output of clampOffset: the x and y shift needed to bring the image back into a valid
     * position.
     */
    private float[] panOffset = new float[2];
    /**
     * Icon cache: slot 0 is the AP, slots 1 to 5 are signal bands from weakest to strongest, each
     * decoded on first use and scaled by iconMatrix.
     */
    private Bitmap[] pointIcons = new Bitmap[6];
    /**
     * Holds the uniform scale from initBoard so every icon ends up one tenth of the view width
     * wide.
     */
    private Matrix iconMatrix = new Matrix();
    private float iconScale;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Finger-down position recorded in browse mode.
     */
    private float touchDownX;
    private float touchDownY;
    private Intent intent;
    /**
     * Target file the camera app writes to; BackgroundLoader reads it back for request code 1.
     */
    private File cameraFile;
    /**
     * Request code and result intent are saved here because the image is decoded later, when the
     * surface is recreated.
     */
    private int requestCode;
    private Intent resultIntent;
    private Dialog replaceDialog;
    private Dialog shareDialog;
    private Dialog nameDialog;
    private EditText nameInput;
    /**
     * Written by the save task and read by onMediaScannerConnected, so it must be set before the
     * scanner connects.
     */
    private File exportFile;
    /**
     * Surface-sized tile pattern built once in initBoard and drawn under everything on each frame.
     */
    private Bitmap baseMap;
    private ShareDialogHelper shareHelper;
    /**
     * Used both as the bitmap paint and for probe labels; the export temporarily multiplies its
     * text size and then divides it back.
     */
    private Paint textPaint;
    private MediaScannerConnection mediaScanner;
    /**
     * Ratio of the image's shorter side to the view width, used to scale icons in the export.
     */
    private float exportScale;
    private Bitmap exportBitmap;
    private String fileName;
    /**
     * Red, slightly larger text used only for the AP name under key 0.
     */
    private Paint markerPaint;
    private Canvas drawCanvas;
    /**
     * Shared by photoMenu and apMenu; ids from 1 to apNames.size() are treated as SSID choices,
     * anything else as an image source.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // scanWifi gave the SSID at index i the id i+1, so the third SSID has id 3 and maps
            // back to apNames.get(2).
            if (item.getItemId() <= apNames.size()) {//SSID
                selectedApName = apNames.get(item.getItemId() - 1);
                // Mode 3 makes the next finger-up on the image place the AP marker.
                mode = 3;
                redraw();
            } else {
                switch (item.getItemId()) {
                    case R.id.item_camera:
                        File cameraDir = new File(FileUtils.PICTURES_DIR);
                        if (!cameraDir.exists()) {
                            cameraDir.mkdirs();
                        }
                        // The current time in milliseconds names the photo, giving each capture
                        // its own file.
                        String cameraFileName = String.valueOf(System.currentTimeMillis());
                        cameraFile = new File(cameraDir.getPath() + File.separator + cameraFileName + ".jpg");
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.removeExtra(MediaStore.EXTRA_OUTPUT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // EXTRA_OUTPUT asks the camera app to write the full image into cameraFile
                        // instead of returning a thumbnail.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.toUri(getApplicationContext(), cameraFile));
                        // Request code 1 later tells BackgroundLoader to decode cameraFile.
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.item_gallery:
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 0 makes BackgroundLoader resolve the returned content URI.
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.item_hand_drawn:
                        intent = new Intent("com.mirotix.app.siegetreasure.fragmentdraw.DrawnHandActivity");
                        intent.putExtra("from", "WifiMapDrawnActivity");
                        // Request code 2 makes BackgroundLoader decode
                        // DrawnHandActivity.lastSavedFile.
                        startActivityForResult(intent, 2);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };
    /**
     * The radio buttons act as action triggers; clearCheck calls this listener again with -1,
     * which falls to the default branch and returns.
     */
    private RadioGroup.OnCheckedChangeListener choiceListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.srb_choice_ap_wifi_map_drawn:
                    // Any live point, the AP included, blocks choosing a new SSID, because probe
                    // labels are tied to the current one.
                    if (pointCount != removedCount) {
                        toastMessage = "已有AP时不允许更改信号！";
                        messageHandler.sendEmptyMessage(3);
                        choiceGroup.clearCheck();
                        return;
                    }
                    scanWifi();
                    break;
                case R.id.srb_point_add_wifi_map_drawn:
                    // Mode 3 means an SSID is chosen but its marker is not yet placed, so probes
                    // need both a placed AP and no pending placement.
                    if (mode == 3 || !hasApPoint) {
                        toastMessage = "请先放置AP！";
                        messageHandler.sendEmptyMessage(3);
                        choiceGroup.clearCheck();
                        return;
                    }
                    // Returning here keeps the button checked; the touch handler clears it after
                    // the tap is handled.
                    mode = 4;
                    return;
                case R.id.srb_point_del_wifi_map_drawn:
                    // Equal counts mean every placed point has been deleted.
                    if (pointCount == removedCount) {
                        toastMessage = "没有可删除的点位！";
                        messageHandler.sendEmptyMessage(3);
                        choiceGroup.clearCheck();
                        return;
                    }
                    mode = 5;
                    return;
                case R.id.srb_save_share_wifi_map_drawn:
                    // Saving needs at least one live point.
                    if (pointCount - removedCount < 1) {
                        toastMessage = "无需保存！";
                        messageHandler.sendEmptyMessage(3);
                        choiceGroup.clearCheck();
                        return;
                    }
                    // Built once and reused; onShow empties the input on each showing.
                    if (nameDialog == null) {
                        nameInput = new EditText(WifiMapDrawnActivity.this);
                        nameInput.setSingleLine(true);
                        nameDialog = new AlertDialog.Builder(WifiMapDrawnActivity.this)
                                .setView(nameInput)
                                .setTitle("请输入文件名")
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fileName = nameInput.getText().toString();
                                        if (TextUtils.isEmpty(fileName)) {
                                            toastMessage = "文件名不可为空！";
                                            messageHandler.sendEmptyMessage(3);
                                            return;
                                        }
                                        // The name is rejected if a JPEG with it already exists in
                                        // WIFI_MAP_DIR, so an export does not overwrite an earlier
                                        // map.
                                        File fileDir = ensureDirectory(FileUtils.WIFI_MAP_DIR);
                                        File checkFile = new File(fileDir, fileName + ".jpg");
                                        if (checkFile.exists()) {
                                            toastMessage = "文件名重复！";
                                            messageHandler.sendEmptyMessage(3);
                                            return;
                                        }
                                        nameDialog.dismiss();
                                        // Message 4 shows the progress dialog; onPostExecute sends
                                        // 5 to hide it.
                                        messageHandler.sendEmptyMessage(4);
                                        new AsyncTask<Void, Void, File>() {
                                            @Override
                                            protected File doInBackground(Void... params) {
                                                File saveDir = ensureDirectory(FileUtils.WIFI_MAP_DIR);
                                                exportFile = new File(saveDir, fileName + ".jpg");
                                                try {
                                                    OutputStream os = new FileOutputStream(exportFile);
                                                    // The export is drawn at the decoded image's own
                                                    // pixel size, not the screen size, so markers are
                                                    // placed by their ratios in full resolution.
                                                    exportBitmap = Bitmap.createBitmap((int)imageWidth, (int)imageHeight, Bitmap.Config.ARGB_8888);
                                                    //水印、缩放、偏移
                                                    float bitmapScale = (imageWidth < imageHeight) ? imageWidth : imageHeight;
                                                    textPaint.setTextSize(textPaint.getTextSize() * bitmapScale / viewWidth);
                                                    Canvas canvasExport = new Canvas(exportBitmap);
                                                    Matrix exportMatrix = new Matrix();
                                                    // An identity matrix draws the background one to one
                                                    // at the origin.
                                                    canvasExport.drawBitmap(backgroundImage, exportMatrix, textPaint);
                                                    textPaint.setAlpha(50);
                                                    String watermark = getSharedPreferences("userinfo", MODE_PRIVATE).getString("username", "null") + "的攻城宝绘制";
                                                    // With centred alignment this puts the watermark's
                                                    // right edge one text size in from the right border
                                                    // and its baseline one text size above the bottom.
                                                    canvasExport.drawText(watermark, imageWidth - textPaint.measureText(watermark)/2 - textPaint.getTextSize(), imageHeight - textPaint.getTextSize(), textPaint);
                                                    textPaint.setAlpha(255);
                                                    // Same factor as the text scaling, so icons keep the
                                                    // same size relative to the image as on screen.
                                                    exportScale = bitmapScale / viewWidth;
                                                    Matrix scaleMatrix = new Matrix();
                                                    scaleMatrix.postScale(exportScale, exportScale);
                                                    // Walks every key ever placed and skips removed
                                                    // ones, mirroring redraw.
                                                    for (int i = 0; i < pointCount; i++) {
                                                        if (!removedIndices.containsValue(i)) {
                                                            Bitmap exportBitmapPoint = Bitmap.createBitmap(pointBitmaps.get(i), 0, 0, pointBitmaps.get(i).getWidth(), pointBitmaps.get(i).getHeight(), scaleMatrix, true);
                                                            canvasExport.drawBitmap(exportBitmapPoint, exportBitmap.getWidth() * pointXRatios.get(i) - (exportBitmapPoint.getWidth() / 2), exportBitmap.getHeight() * pointYRatios.get(i) - (exportBitmapPoint.getHeight() / 2), textPaint);
                                                            if (i == 0) {
                                                                canvasExport.drawText(selectedApName, exportBitmap.getWidth() * pointXRatios.get(i), exportBitmap.getHeight() * pointYRatios.get(i) + (exportBitmapPoint.getHeight() / 2), markerPaint);
                                                            } else {
                                                                canvasExport.drawText(pointLabels.get(i), exportBitmap.getWidth() * pointXRatios.get(i), exportBitmap.getHeight() * pointYRatios.get(i) + (exportBitmapPoint.getHeight() / 2) + textPaint.getTextSize(), textPaint);
                                                            }
                                                        }
                                                    }
                                                    // Divides by the same factor to return textPaint to
                                                    // its screen size before redraw uses it again.
                                                    textPaint.setTextSize((textPaint.getTextSize() * viewWidth / bitmapScale));
                                                    if (exportBitmap != null) {
                                                        // JPEG quality 100; the export bitmap is recycled
                                                        // once written.
                                                        exportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                                        exportBitmap.recycle();
                                                    }
                                                    os.close();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                    return null;
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    return null;
                                                }
                                                return exportFile;
                                            }

                                            @Override
                                            protected void onPostExecute(File file) {
                                                messageHandler.sendEmptyMessage(5);
                                                if (file != null) {
                                                    // Read by finish, which passes it to setResult.
                                                    resultCode = Activity.RESULT_OK;
                                                    if (!mediaScanner.isConnected()) {
                                                        // Connecting triggers onMediaScannerConnected, which
                                                        // scans exportFile.
                                                        mediaScanner.connect();
                                                    }
                                                    shareDialog = shareHelper.createShareDialog(WifiMapDrawnActivity.this, FileUtils.toUri(getApplicationContext(), file));
                                                    shareDialog.show();
                                                } else {
                                                    resultCode = Activity.RESULT_CANCELED;
                                                }
                                            }
                                        }.execute();
                                    }
                                })
                                .create();
                        // The focus request and toggleSoftInput run here because the keyboard does
                        // not open on its own when the dialog appears.
                        nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {//Dialog显示后，键盘无法自动显示，需手动调用
                                nameInput.requestFocus();
                                InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                nameInput.setText("");
                            }
                        });
                    }
                    nameDialog.show();
                    break;
                default:
                    return;
            }
            choiceGroup.clearCheck();
        }
    };
    /**
     * Handles the photo button and, in its else branch, the toolbar navigation icon.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_photo_wifi_map_drawn) {
                // With no background yet the source menu opens directly; otherwise the user
                // confirms first, since a new image discards the markers.
                if (backgroundImage == null) {
                    photoMenu.show();
                } else {
                    if (replaceDialog == null) {
                        TextView dialogTip = new TextView(WifiMapDrawnActivity.this);
                        dialogTip.setText("注意：此操作不会保存当前的绘制！");
                        dialogTip.setGravity(Gravity.CENTER);
                        replaceDialog = new AlertDialog.Builder(WifiMapDrawnActivity.this)
                                .setTitle("是否更换底图？")
                                .setView(dialogTip)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        photoMenu.show();
                                    }
                                })
                                .create();
                    }
                    replaceDialog.show();
                }
            } else {
                // Without a background there is nothing to lose, so it frees the tile bitmap and
                // finishes at once.
                if (backgroundImage == null) {
                    baseMap.recycle();
                    finish();
                } else {
                    if (cancelDialog == null) {
                        TextView dialogTip = new TextView(WifiMapDrawnActivity.this);
                        dialogTip.setText("注意：此操作不会保存当前的绘制！");
                        dialogTip.setGravity(Gravity.CENTER);
                        cancelDialog = new AlertDialog.Builder(WifiMapDrawnActivity.this)
                                .setTitle("是否取消当前绘制？")
                                .setView(dialogTip)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both bitmaps are recycled before finishing when the user
                                        // confirms.
                                        backgroundImage.recycle();
                                        baseMap.recycle();
                                        finish();
                                    }
                                })
                                .create();
                    }
                    cancelDialog.show();
                }
            }
        }
    };
    //3:提示 4:显示等待框 5:关闭等待框
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread, so BackgroundLoader and the save task use it to show
            // toasts and the progress dialog from other threads.
            switch (msg.what) {
                case 3:
                    Toast.makeText(WifiMapDrawnActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // ProgressDialog.show creates and shows it the first time; later messages
                    // re-show the same instance.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(WifiMapDrawnActivity.this, "", "正在处理，请等待...");
                    }
                    progressDialog.show();
                    break;
                case 5:
                    progressDialog.dismiss();
                    break;
            }
        }
    };
    private ProgressDialog progressDialog;

    //放置、删除探针时mode为对应的操作模式，操作完成后恢复为浏览模式
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are ignored until a background exists; a completed action in modes 3, 4 or 5
            // falls through to the mode = 2 reset below.
            if (backgroundImage != null) {
                if (mode == 3) {
                    // Only the finger-up places the AP; other actions are consumed.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float x = event.getX();
                        float y = event.getY();
                        RectF bounds = getImageBounds();
                        // The point must land inside the image's on-screen rectangle; a miss keeps
                        // mode 3 so the user can tap again.
                        if (!bounds.contains(x, y)) {
                            toastMessage = "位置无效，请重新放置";
                            messageHandler.sendEmptyMessage(3);
                            return true;
                        }
                        // Converts screen to image ratio; e.g. bounds left 100 and width 800 with
                        // a tap at x 500 gives 0.5.
                        pointXRatios.put(pointCount, (x - bounds.left) / bounds.width());
                        pointYRatios.put(pointCount, (y - bounds.top) / bounds.height());
                        if (pointIcons[0] == null) {
                            pointIcons[0] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint0);
                            pointIcons[0] = Bitmap.createBitmap(pointIcons[0], 0, 0, pointIcons[0].getWidth(), pointIcons[0].getHeight(), iconMatrix, true);
                        }
                        // The AP uses the current key, and redraw and export draw key 0 with the
                        // SSID label.
                        pointBitmaps.put(pointCount, pointIcons[0]);
                        pointCount++;
                        redraw();
                        hasApPoint = true;
                    } else {
                        return true;
                    }
                } else if (mode == 2) {
                    // One finger goes to the gesture detector for scrolling and double taps; on
                    // finger-up the image snaps back into range.
                    if (event.getPointerCount() == 1) {
                        gestureDetector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                clampOffset();
                                // Shifts over 50 pixels on either axis are applied in six equal
                                // steps, each redrawn, giving a short slide; e.g. 120 pixels
                                // becomes six moves of 20.
                                if (Math.abs(panOffset[0]) > 50.0f || Math.abs(panOffset[1]) > 50.0f) {
                                    for (int i = 0; i < 6; i++) {
                                        viewMatrix.postTranslate(panOffset[0] / 6, panOffset[1] / 6);
                                        redraw();
                                    }
                                } else {
                                    viewMatrix.postTranslate(panOffset[0], panOffset[1]);
                                    redraw();
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (event.getPointerCount() == 2) {
                        // Two fingers go to the scale detector.
                        if (scaleDetector.onTouchEvent(event)) {
                            return true;
                        }
                    }
                    return true;
                } else if (mode == 4) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float x = event.getX();
                        float y = event.getY();
                        RectF bounds = getImageBounds();
                        // A miss keeps mode 4 and the button checked, so the user can tap again.
                        if (!bounds.contains(x, y)) {
                            Toast.makeText(WifiMapDrawnActivity.this, "位置无效，请重新放置", Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            selectedResult = null;
                            // startScan requests a new scan, and getScanResults returns the
                            // results currently available to the app.
                            wifiManager.startScan();
                            scanResults = wifiManager.getScanResults();
                            // The first result whose SSID equals the chosen name supplies the
                            // signal level.
                            for (ScanResult result : scanResults) {
                                if (result.SSID.equals(selectedApName)) {
                                    selectedResult = result;
                                    break;
                                }
                            }
                            if (selectedResult != null) {//不为null说明WIFI可用!
                                pointXRatios.put(pointCount, (x - bounds.left) / bounds.width());
                                pointYRatios.put(pointCount, (y - bounds.top) / bounds.height());
                                // Signal bands map to icons: (-50, 0] → 5, (-60, -50] → 4, (-70,
                                // -60] → 3, (-80, -70] → 2, -80 and below → 1. Icon 0 is reserved
                                // for the AP.
                                if (selectedResult.level <= 0 && selectedResult.level > -50) {
                                    if (pointIcons[5] == null) {
                                        pointIcons[5] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint5);
                                        pointIcons[5] = Bitmap.createBitmap(pointIcons[5], 0, 0, pointIcons[5].getWidth(), pointIcons[5].getHeight(), iconMatrix, true);
                                    }
                                    pointBitmaps.put(pointCount, pointIcons[5]);
                                } else if (selectedResult.level <= -50 && selectedResult.level > -60) {
                                    if (pointIcons[4] == null) {
                                        pointIcons[4] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint4);
                                        pointIcons[4] = Bitmap.createBitmap(pointIcons[4], 0, 0, pointIcons[4].getWidth(), pointIcons[4].getHeight(), iconMatrix, true);
                                    }
                                    pointBitmaps.put(pointCount, pointIcons[4]);
                                } else if (selectedResult.level <= -60 && selectedResult.level > -70) {
                                    if (pointIcons[3] == null) {
                                        pointIcons[3] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint3);
                                        pointIcons[3] = Bitmap.createBitmap(pointIcons[3], 0, 0, pointIcons[3].getWidth(), pointIcons[3].getHeight(), iconMatrix, true);
                                    }
                                    pointBitmaps.put(pointCount, pointIcons[3]);
                                } else if (selectedResult.level <= -70 && selectedResult.level > -80) {
                                    if (pointIcons[2] == null) {
                                        pointIcons[2] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint2);
                                        pointIcons[2] = Bitmap.createBitmap(pointIcons[2], 0, 0, pointIcons[2].getWidth(), pointIcons[2].getHeight(), iconMatrix, true);
                                    }
                                    pointBitmaps.put(pointCount, pointIcons[2]);
                                } else if (selectedResult.level <= -80) {
                                    if (pointIcons[1] == null) {
                                        pointIcons[1] = BitmapFactory.decodeResource(WifiMapDrawnActivity.this.getResources(), R.mipmap.wifipoint1);
                                        pointIcons[1] = Bitmap.createBitmap(pointIcons[1], 0, 0, pointIcons[1].getWidth(), pointIcons[1].getHeight(), iconMatrix, true);
                                    }
                                    pointBitmaps.put(pointCount, pointIcons[1]);
                                }
                                // The label shows the raw level; e.g. a level of -63 falls in the
                                // -60 to -70 band, gets icon 3 and the label -63dBm.
                                pointLabels.put(pointCount, "" + selectedResult.level + "dBm");
                                pointCount++;
                                redraw();
                            } else {
                                Toast.makeText(WifiMapDrawnActivity.this, "无信号！", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Clearing the button here, then mode = 2 below, ends probe mode whether
                        // or not the SSID was found.
                        choiceGroup.clearCheck();
                    } else {
                        return true;
                    }
                } else if (mode == 5) {
                    if (event.getPointerCount() == 1) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // tryRemovePoint reports through pointHit; a miss keeps mode 5 so the
                            // user can tap again.
                            tryRemovePoint(event.getX(), event.getY());
                            redraw();
                            if (!pointHit) {
                                return true;
                            }
                            choiceGroup.clearCheck();
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                // Reached only after a completed placement or deletion, returning to browse mode.
                mode = 2;
            }
            return true;
        }
    };
    /**
     * Set by tryRemovePoint: true when the tap landed on a live marker.
     */
    private boolean pointHit;
    /**
     * Passed to setResult by finish; stays 0, which is RESULT_CANCELED, unless a save finishes.
     */
    private int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The board is not drawn here because the surface has no size yet; surfaceCreated with
        // mode 0 runs initBoard.
        setContentView(R.layout.activity_drawn_wifi_map);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mode = 0;

        toolbar = findViewById(R.id.tb_wifi_map_drawn);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(clickListener);

        surfaceView = findViewById(R.id.sv_wifi_map_drawn);
        surfaceView.setOnTouchListener(touchListener);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());

        choiceGroup = findViewById(R.id.rg_wifi_map_drawn);
        choiceGroup.setOnCheckedChangeListener(choiceListener);

        photoButton = findViewById(R.id.ib_photo_wifi_map_drawn);
        photoMenu = new PopupMenu(this, photoButton);
        photoMenu.inflate(R.menu.menu_photo_source);
        photoMenu.setOnMenuItemClickListener(menuItemListener);
        photoButton.setOnClickListener(clickListener);

        // The looper thread that runs BackgroundLoader.
        handlerThread = new HandlerThread("mapDrawn");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        // Anchored to the AP radio button and refilled by every scanWifi call.
        apMenu = new PopupMenu(this, findViewById(R.id.srb_choice_ap_wifi_map_drawn));
        apMenu.setOnMenuItemClickListener(menuItemListener);
        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        shareHelper = ShareDialogHelper.getInstance();
        mediaScanner = new MediaScannerConnection(this, this);
    }

    /**
     * The mkdirs result is ignored; the File is returned whether or not the directory was created.
     */
    private File ensureDirectory(String path) {
        File result = new File(path);
        result.mkdirs();
        return result;
    }

    /**
     * Hit-tests each live marker by its icon's box centred on the point; e.g. a 108-pixel icon at
     * screen x 500 accepts taps from 446 to 554. The first hit in key order wins.
     */
    private void tryRemovePoint(float touchX, float touchY) {
        pointHit = false;
        RectF bounds = getImageBounds();
        for (int i = 0; i < pointCount; i++) {
            if (!removedIndices.containsValue(i)) {
                float upperLimitX = bounds.width() * pointXRatios.get(i) + (pointBitmaps.get(i).getWidth() / 2) + bounds.left;
                float lowerLimitX = bounds.width() * pointXRatios.get(i) - (pointBitmaps.get(i).getWidth() / 2) + bounds.left;
                float upperLimitY = bounds.height() * pointYRatios.get(i) + (pointBitmaps.get(i).getHeight() / 2) + bounds.top;
                float lowerLimitY = bounds.height() * pointYRatios.get(i) - (pointBitmaps.get(i).getHeight() / 2) + bounds.top;
                if (touchX <= upperLimitX
                        && touchX >= lowerLimitX
                        && touchY <= upperLimitY
                        && touchY >= lowerLimitY) {
                    // Deleting the AP needs a confirmation that resets all points and the SSID;
                    // since the dialog is asynchronous, pointHit is set at once and the mode
                    // returns to browse either way.
                    if (i == 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("是否删除AP点位？")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hasApPoint = false;
                                        removedCount = pointCount = 0;
                                        pointBitmaps.clear();
                                        pointLabels.clear();
                                        pointXRatios.clear();
                                        pointYRatios.clear();
                                        removedIndices.clear();
                                        selectedApName = "";
                                        redraw();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        // Probe deletion is only recorded: the maps keep the entry and pointCount
                        // is not reduced, so keys stay stable.
                        removedIndices.put(removedCount, i);
                        removedCount++;
                    }
                    pointHit = true;
                    return;
                }
            }
        }
    }

    /**
     * Computes the shift, without applying it, that returns the image to a valid place: centred on
     * any axis where it fits, edge gaps closed where it is larger than the view.
     */
    private void clampOffset() {
        panOffset[0] = 0.0f;
        panOffset[1] = 0.0f;
        RectF bounds = getImageBounds();
        if (bounds.width() <= viewWidth && bounds.height() <= viewHeight) {
            // Fits on both axes, so it centres; e.g. a view 1080 wide with the image centred at x
            // 400 gives +140.
            panOffset[0] = viewWidth / 2 - bounds.centerX();
            panOffset[1] = viewHeight / 2 - bounds.centerY();
        } else if (bounds.width() <= viewWidth && bounds.height() > viewHeight) {
            panOffset[0] = viewWidth / 2 - bounds.centerX();
            // Taller than the view: a gap above the image moves it up, otherwise a gap below moves
            // it down.
            if (bounds.top > 0) {
                panOffset[1] = -(bounds.top);
            } else if (bounds.bottom < viewHeight) {
                panOffset[1] = viewHeight - bounds.bottom;
            }
        } else if (bounds.width() > viewWidth && bounds.height() <= viewHeight) {
            panOffset[1] = viewHeight / 2 - bounds.centerY();
            if (bounds.left > 0) {
                panOffset[0] = -(bounds.left);
            } else if (bounds.right < viewWidth) {
                panOffset[0] = viewWidth - bounds.right;
            }
        } else if (bounds.width() > viewWidth && bounds.height() > viewHeight) {
            // Larger on both axes: each edge gap is closed on its own, and the offsets add up.
            if (bounds.left > 0) {
                panOffset[0] -= bounds.left;
            }
            if (bounds.top > 0) {
                panOffset[1] -= bounds.top;
            }
            if (bounds.right < viewWidth) {
                panOffset[0] = panOffset[0] + viewWidth - bounds.right;
            }
            if (bounds.bottom < viewHeight) {
                panOffset[1] = panOffset[1] + viewHeight - bounds.bottom;
            }
        }
    }

    /**
     * Draws one frame: tiles, the image through viewMatrix, then each live marker centred on its
     * ratio times the on-screen bounds. It runs on whichever thread calls it, including
     * handlerThread from BackgroundLoader.
     */
    private void redraw() {
        drawCanvas = surfaceHolder.lockCanvas();
        drawCanvas.drawBitmap(baseMap, baseMatrix, textPaint);
        if (backgroundImage != null) {
            RectF bounds = getImageBounds();
            drawCanvas.drawBitmap(backgroundImage, viewMatrix, textPaint);
            for (int i = 0; i < pointCount; i++) {
                if (!removedIndices.containsValue(i)) {
                    drawCanvas.drawBitmap(pointBitmaps.get(i), bounds.width() * pointXRatios.get(i) - (pointBitmaps.get(i).getWidth() / 2) + bounds.left, bounds.height() * pointYRatios.get(i) - (pointBitmaps.get(i).getHeight() / 2) + bounds.top, textPaint);
                    if (i == 0) {
                        // The AP name's baseline sits at the icon's bottom edge; probe labels sit
                        // one text size lower.
                        drawCanvas.drawText(selectedApName, bounds.width() * pointXRatios.get(i) + bounds.left, bounds.height() * pointYRatios.get(i) + (pointBitmaps.get(i).getHeight() / 2) + bounds.top, markerPaint);
                    } else {
                        drawCanvas.drawText(pointLabels.get(i), bounds.width() * pointXRatios.get(i) + bounds.left, bounds.height() * pointYRatios.get(i) + (pointBitmaps.get(i).getHeight() / 2) + bounds.top + textPaint.getTextSize(), textPaint);
                    }
                }
            }
        }
        surfaceHolder.unlockCanvasAndPost(drawCanvas);
    }

    /**
     * Maps the image's pixel rectangle through viewMatrix; e.g. a 4160 by 3120 image at scale 0.25
     * and offset (20, 500) covers 20 to 1060 across and 500 to 1280 down.
     */
    private RectF getImageBounds() {
        RectF bounds = new RectF();
        bounds.set(0.0f, 0.0f, imageWidth, imageHeight);
        viewMatrix.mapRect(bounds);
        return bounds;
    }

    /**
     * Needs the surface size, so it runs from surfaceCreated; it clears the counters and builds
     * icons, paints and the tiled base.
     */
    private void initBoard() {
        hasApPoint = false;
        removedCount = pointCount = 0;
        viewWidth = surfaceView.getWidth();
        viewHeight = surfaceView.getHeight();
        if (pointIcons[0] == null) {
            pointIcons[0] = BitmapFactory.decodeResource(getResources(), R.mipmap.wifipoint0);
        }
        // Sizes icons to one tenth of the view width; e.g. a 1080-pixel view and a 216-pixel icon
        // give 108 / 216 = 0.5.
        iconScale = (viewWidth / 10.0f) / pointIcons[0].getWidth();
        iconMatrix.postScale(iconScale, iconScale);
        pointIcons[0] = Bitmap.createBitmap(pointIcons[0], 0, 0, pointIcons[0].getWidth(), pointIcons[0].getHeight(), iconMatrix, true);
        textPaint = new Paint();
        // Integer division sets the sizes; e.g. a 1080-pixel width gives 30 for labels and 36 for
        // the AP name.
        textPaint.setTextSize((viewWidth / 35));
        textPaint.setColor(getResources().getColor(R.color.colorPrimary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        markerPaint = new Paint();
        markerPaint.setTextSize((viewWidth / 30));
        markerPaint.setColor(Color.RED);
        markerPaint.setTextAlign(Paint.Align.CENTER);

        Bitmap base = BitmapFactory.decodeResource(getResources(), R.mipmap.tile_bgm);
        // The extra column and row cover the partial tile at the edge; e.g. a 1080-pixel view with
        // 256-pixel tiles needs 4 + 1 columns.
        int columns = viewWidth / base.getWidth() + 1;
        int rows = viewHeight / base.getHeight() + 1;
        baseMap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(baseMap);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                canvas.drawBitmap(base, base.getWidth() * j, base.getHeight() * i, null);
            }
        }
        drawCanvas = surfaceHolder.lockCanvas();
        drawCanvas.drawBitmap(baseMap, baseMatrix, textPaint);
        surfaceHolder.unlockCanvasAndPost(drawCanvas);
        // Browse mode is set with no image loaded; the touch handler ignores input until
        // backgroundImage exists.
        mode = 2;
    }

    /**
     * Rebuilds apNames and the AP menu from the latest results, giving each SSID the item id index
     * + 1 that menuItemListener expects; a null result list shows a toast instead.
     */
    private void scanWifi() {
        if (!apNames.isEmpty()) {
            apNames.clear();
        }
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                selectedResult = scanResults.get(i);
                apNames.add(selectedResult.SSID);
            }
            apMenuBar = apMenu.getMenu();
            apMenuBar.clear();
            for (int i = 0; i < apNames.size(); i++) {
                apMenuBar.add(0, i+1, i, apNames.get(i));
            }
            apMenu.show();
        } else {
            Toast.makeText(this, "未检测到WIFI信号", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * viewMatrix only ever gets uniform scales and translations, so its x scale entry is the
     * current zoom factor.
     */
    public final float getScale() {
        viewMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void finish() {
        // Reports the outcome of the last save to the caller before the exit animation.
        setResult(resultCode);
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    //使用默认配置，不随系统字体设置变化
    @Override
    public Resources getResources() {
        // Resets the configuration on each call, so resources ignore the system font scale.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (choiceGroup.getVisibility() == View.GONE) {
                choiceGroup.setVisibility(View.VISIBLE);
            }
            mode = 1;
            // Kept for BackgroundLoader, which decodes from a different source per code.
            this.requestCode = requestCode;
            resultIntent = data;
            if (backgroundImage != null) {
                // The old background is recycled here; BackgroundLoader replaces it.
                backgroundImage.recycle();
            }
            hasApPoint = false;
            removedCount = pointCount = 0;
            pointBitmaps.clear();
            pointLabels.clear();
            pointXRatios.clear();
            pointYRatios.clear();
            removedIndices.clear();
            selectedApName = "";
        } else {
            toastMessage = "获取底图资源失败，请重新选择";
            messageHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back behaves like the toolbar navigation: finish at once without a background, otherwise
        // confirm first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backgroundImage == null) {
                baseMap.recycle();
                finish();
            } else {
                if (cancelDialog == null) {
                    TextView dialogTip = new TextView(WifiMapDrawnActivity.this);
                    dialogTip.setText("注意：此操作不会保存当前的绘制！");
                    dialogTip.setGravity(Gravity.CENTER);
                    cancelDialog = new AlertDialog.Builder(WifiMapDrawnActivity.this)
                            .setTitle("是否取消当前绘制？")
                            .setView(dialogTip)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backgroundImage.recycle();
                                    baseMap.recycle();
                                    finish();
                                }
                            })
                            .create();
                }
                cancelDialog.show();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switches Wi-Fi on if it is off, since both scanning paths need it.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        //WIFI扫描需要开启位置信息并具有位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, scan results may be empty without location services or the
            // coarse location permission, so the user is offered the location settings.
            if (!LocationUtils.isLocationEnabled(this) ||
                    getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this)
                        .setTitle("位置信息已关闭")
                        .setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loader thread's looper.
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public void onMediaScannerConnected() {
        mediaScanner.scanFile(exportFile.getPath(), "image/*");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects once the scan of the export finishes.
        if (mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }
    }

    /**
     * surfaceCreated picks the start-up action from mode; changes and destruction of the surface
     * are not handled.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Mode 0 is the first surface, which also needs the board built.
            if (mode == 0) {
                initBoard();
            } else if (mode == 1) {//已选底图，后台加载
                // Tiles are drawn right away so the surface is not empty while the image decodes
                // off the main thread.
                drawCanvas = surfaceHolder.lockCanvas();
                drawCanvas.drawBitmap(baseMap, baseMatrix, textPaint);
                surfaceHolder.unlockCanvasAndPost(drawCanvas);
                workHandler.post(new BackgroundLoader());
            } else {
                // Any other mode restores the current drawing on a recreated surface.
                redraw();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }

    /**
     * Runs on handlerThread: decodes the chosen image, computes the zoom limits, centres the image
     * and draws it.
     */
    private class BackgroundLoader implements Runnable {

        @Override
        public void run() {
            messageHandler.sendEmptyMessage(4);
            // For gallery picks the URI path is tried as a file first, and FileUtils resolves the
            // real path when that file does not exist.
            if (requestCode == 0) {
                lastImageUri = resultIntent.getData();
                String pathFromData = lastImageUri.getPath();
                File fileFromData = new File(pathFromData);
                if (!fileFromData.exists()) {
                    String realPathFromUri = FileUtils.getPathFromUri(WifiMapDrawnActivity.this, lastImageUri);
                    if (realPathFromUri == null) {
                        backgroundImage = null;
                    } else {
                        backgroundImage = BitmapUtils.decodeSampledBitmap(realPathFromUri, maxBitmapWidth, maxBitmapHeight);
                    }
                } else {
                    backgroundImage = BitmapUtils.decodeSampledBitmap(pathFromData, maxBitmapWidth, maxBitmapHeight);
                }
            } else if (requestCode == 1) {
                backgroundImage = BitmapUtils.decodeSampledBitmap(cameraFile.getPath(), maxBitmapWidth, maxBitmapHeight);
            } else if (requestCode == 2) {
                backgroundImage = BitmapUtils.decodeSampledBitmap(DrawnHandActivity.lastSavedFile.getPath(), maxBitmapWidth, maxBitmapHeight);
            }
            if (backgroundImage != null) {
                imageWidth = backgroundImage.getWidth();
                imageHeight = backgroundImage.getHeight();
                // E.g. a 1080 by 1920 view and a 4160 by 3120 image give 0.26 and 0.62, so
                // minScale is 0.26 and doubleTapScale 0.62.
                float scaleX = viewWidth / imageWidth;
                float scaleY = viewHeight / imageHeight;
                minScale = Math.min(scaleX, scaleY);
                doubleTapScale = Math.max(scaleX, scaleY);
                // Raises doubleTapScale to twice minScale when the two fit scales are close, so a
                // double tap always zooms noticeably; with the example above the ratio is about
                // 2.4 and stays.
                if (doubleTapScale / minScale < 2.0f) {
                    doubleTapScale = minScale * 2.0f;
                }
                maxScale = doubleTapScale * 2;
                viewMatrix.reset();
                // Moves the image's centre onto the view's centre and then scales about that
                // centre, so it appears fitted and centred.
                viewMatrix.postTranslate((viewWidth - imageWidth) / 2, (viewHeight - imageHeight) / 2);
                viewMatrix.postScale(minScale, minScale, viewWidth / 2, viewHeight / 2);
                redraw();
            } else {
                toastMessage = "加载底图失败，请重新选择";
                messageHandler.sendEmptyMessage(3);
            }
            messageHandler.sendEmptyMessage(5);
            // Browse mode is set even on failure; with a null background the touch handler ignores
            // input.
            mode = 2;
        }
    }

    /**
     * Scrolling and double taps in browse mode.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getPointerCount() == 1) {
                // distanceX and distanceY are the previous minus the current position, so negating
                // them moves the image with the finger; clamping waits for finger-up.
                viewMatrix.postTranslate(-distanceX, -distanceY);
                redraw();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // Toggles between the double-tap zoom and the fit scale, centred on the tap.
            if (getScale() < doubleTapScale) {
                surfaceView.post(new ZoomRunnable(doubleTapScale, x, y));
            }else {
                surfaceView.post(new ZoomRunnable(minScale, x, y));
            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * Animates a zoom toward targetScale by re-posting itself to the view, scaling 8 percent per
     * frame about the focus point.
     */
    private class ZoomRunnable implements Runnable {

        private float targetScale;
        private float focusX, focusY;
        private float stepFactor;

        public ZoomRunnable(float scale, float x, float y) {
            targetScale = scale;
            focusX = x;
            focusY = y;
            // Direction is fixed once: zoom in by 1.08 per frame when below the target, out by
            // 0.92 otherwise.
            stepFactor = getScale() < targetScale ? 1.08f : 0.92f;
        }

        @Override
        public void run() {
            viewMatrix.postScale(stepFactor, stepFactor, focusX, focusY);
            // Each frame is re-clamped so the image stays centred or edge-bound while the zoom
            // runs.
            clampOffset();
            viewMatrix.postTranslate(panOffset[0], panOffset[1]);
            redraw();
            float currentScale = getScale();
            if (stepFactor < 1.0f && targetScale < currentScale) {
                // When zooming out, the last step is cut to land exactly on the target; e.g. at
                // scale 0.27 with target 0.26, 0.92 would give 0.248, so the factor becomes 0.26 /
                // 0.27.
                if (stepFactor * currentScale < targetScale) {
                    stepFactor = targetScale / currentScale;
                }
            }
            // Keeps posting until the target is reached; a zoom-in stops on the first frame at or
            // above the target.
            if ((stepFactor > 1.0f && currentScale < targetScale) || (stepFactor < 1.0f && targetScale < currentScale)) {
                surfaceView.post(this);
            }
        }
    }

    /**
     * Pinch zoom within minScale and maxScale.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }//注意：此处始终返回true

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float viewScale = getScale();
            float touchScaleFactor = detector.getScaleFactor();
            // Scales only when moving toward the allowed range, then trims the factor to land on
            // the limit; e.g. at 1.2 with maxScale 1.23 and factor 1.1, the factor becomes 1.23 /
            // 1.2.
            if ((viewScale < maxScale && touchScaleFactor > 1.0f) || (viewScale > minScale && touchScaleFactor < 1.0f)) {
                if (touchScaleFactor * viewScale < minScale) {
                    touchScaleFactor = minScale / viewScale;
                }
                if (touchScaleFactor * viewScale > maxScale) {
                    touchScaleFactor = maxScale / viewScale;
                }
                viewMatrix.postScale(touchScaleFactor, touchScaleFactor, detector.getFocusX(), detector.getFocusY());
                clampOffset();
                // The clamp offset is applied after each pinch step, so the image stays centred or
                // edge-bound during the gesture.
                viewMatrix.postTranslate(panOffset[0], panOffset[1]);
                redraw();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }
}
