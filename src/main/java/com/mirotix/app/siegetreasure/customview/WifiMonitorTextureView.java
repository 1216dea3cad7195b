/*
 * Draws a live Wi-Fi signal chart in which each access point is a curved hump over its channel,
 * and the hump's height is the signal strength in dBm. When the surface becomes available,
 * startMonitoring draws the empty axes and starts a HandlerThread whose loop repeats four steps:
 * scan, count the frames needed, build one curve map per frame, then paint the frames one after
 * another. scanNetworks, countFrames, buildFrames and fillLevelMaps share currentLevels,
 * previousLevels and the scratch field currentBssid, so each cycle must call them in that order.
 * stopMonitoring interrupts that thread, and setCurrentFrequency switches the band and restarts
 * the loop through messageHandler.
 */
package com.mirotix.app.siegetreasure.customview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.TextureView;

import app.gallery.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiMonitorTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Replaced on each scan by the list that getScanResults returns.
     */
    private List<ScanResult> scanResults;
    private WifiManager wifiManager;
    // BSSID -> {level, channel column, color, SSID}
    private Map<String, Object[]> currentLevels;
    /**
     * The previous scan's currentLevels, in the same layout; fillLevelMaps starts each curve's
     * animation from here.
     */
    private Map<String, Object[]> previousLevels;
    /**
     * Ordered frames for the draw loop; each entry is one of the levelMaps maps.
     */
    private List<Map<String, Object[]>> frames;
    // per animation step: BSSID -> {curve path, label position, color, SSID}
    private Map<String, Object[]>[] levelMaps = new Map[100];
    /**
     * When empty, every access point is shown; otherwise only the listed BSSIDs are shown.
     * startMonitoring clears it.
     */
    public List<String> bssidFilter;
    /**
     * Exactly 2.4f selects the 2.4 GHz channel mapping and axis; any other value selects the 5 GHz
     * ones.
     */
    public float frequency;
    private Paint grayPaint;
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint textPaint;
    /**
     * True until initDimensions has measured the current surface; it is set true again when the
     * surface is destroyed.
     */
    private boolean needsInit;
    private HandlerThread monitorThread;
    /**
     * Written by startMonitoring on the calling thread and by the monitor loop.
     */
    private volatile Canvas canvas;
    private Context context;
    /**
     * One twentieth of the view width, used as the horizontal unit for channel columns.
     */
    private float cellSize;
    /**
     * Height of one 10 dBm grid row: a ninth of the height left after two cells are kept at the
     * bottom for labels.
     */
    private float rowHeight;
    private float viewWidth;
    private float viewHeight;
    /**
     * Number of frames the current animation needs; countFrames sets it.
     */
    private int frameCount;
    /**
     * Scratch value, overwritten as each scan loop runs.
     */
    private String currentSsid;
    private boolean running;
    /**
     * Scratch value that scanNetworks, countFrames and fillLevelMaps each overwrite as they loop.
     */
    private String currentBssid;
    /**
     * Restarts monitoring for any message; setCurrentFrequency uses it to delay the restart by 100
     * ms.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startMonitoring();
        }
    };

    public WifiMonitorTextureView(Context context) {
        this(context, null);
    }

    public WifiMonitorTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes that depend on the view's dimensions are not set here, because width and height are
     * only known once the surface exists (see initDimensions).
     */
    public WifiMonitorTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        scanResults = new ArrayList<>();
        currentLevels = new HashMap<>();
        previousLevels = new HashMap<>();
        bssidFilter = new ArrayList<>();
        frames = new ArrayList<>();
        // One reusable map for each possible frame, so an animation can have at most 100 frames.
        for (int i = 0; i < 100; i++) {
            levelMaps[i] = new HashMap<>();
        }
        frequency = 2.4f;
        needsInit = true;
        running = false;
    }

    /**
     * The old loop is stopped before the band changes, and a fresh thread starts 100 ms later with
     * all levels cleared.
     */
    public void setCurrentFrequency(float currentFrequency) {
        stopMonitoring();
        frequency = currentFrequency;
        messageHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Dimensions are measured once for each surface, on the first availability after creation
        // or destruction.
        if (needsInit) {
            initDimensions();
            needsInit = false;
        }
        startMonitoring();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        needsInit = true;
        // The next surface starts a new loop, so this one's loop ends here.
        stopMonitoring();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Example: a 1000x900 view gives cellSize 50 and rowHeight (900 - 100) / 9 ≈ 88.9, and all
     * text and stroke sizes scale from these two values.
     */
    private void initDimensions() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        cellSize = viewWidth / 20;
        rowHeight = (viewHeight - cellSize * 2) / 9;
        grayPaint.setTextSize(cellSize * 0.5f);
        grayPaint.setStrokeWidth(cellSize / 20);
        strokePaint.setStrokeWidth(cellSize / 12);
        textPaint.setTextSize(rowHeight / 4);
    }

    /**
     * Moves the last scan into previousLevels, then fills currentLevels from the scan results.
     * Because startScan is asynchronous, the results read right after it may come from an earlier
     * scan.
     */
    private void scanNetworks() {
        previousLevels.clear();
        previousLevels.putAll(currentLevels);
        currentLevels.clear();
        scanResults.clear();
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        for (ScanResult sr : scanResults) {
            currentBssid = sr.BSSID;
            currentSsid = sr.SSID;
            if (bssidFilter.size() == 0 || bssidFilter.contains(currentBssid)) {
                // An access point that is already known keeps its column and colour, so its curve
                // only changes height.
                if (previousLevels.containsKey(currentBssid)) {
                    Object[] previous = previousLevels.get(currentBssid);
                    currentLevels.put(currentBssid, new Object[]{sr.level, previous[1], previous[2], currentSsid});
                } else {
                    // A random colour is picked once, when an access point first appears.
                    int randomColor = (int) (Math.random() * -16777216 - 1);
                    // On 2.4 GHz, channel n at 2407 + 5n MHz maps to column n, and 2484 MHz maps
                    // to 14; for example 2437 gives 6. A frequency that matches no case is never
                    // added, so that access point is not shown.
                    if (frequency == 2.4f) {
                        switch (sr.frequency) {
                            case 2412:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 1, randomColor, currentSsid});
                                break;
                            case 2417:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 2, randomColor, currentSsid});
                                break;
                            case 2422:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 3, randomColor, currentSsid});
                                break;
                            case 2427:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 4, randomColor, currentSsid});
                                break;
                            case 2432:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 5, randomColor, currentSsid});
                                break;
                            case 2437:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 6, randomColor, currentSsid});
                                break;
                            case 2442:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 7, randomColor, currentSsid});
                                break;
                            case 2447:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 8, randomColor, currentSsid});
                                break;
                            case 2452:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 9, randomColor, currentSsid});
                                break;
                            case 2457:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 10, randomColor, currentSsid});
                                break;
                            case 2462:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 11, randomColor, currentSsid});
                                break;
                            case 2467:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 12, randomColor, currentSsid});
                                break;
                            case 2472:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 13, randomColor, currentSsid});
                                break;
                            case 2484:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 14, randomColor, currentSsid});
                                break;
                        }
                    } else {
                        // On 5 GHz, 5180–5240 maps to columns 3–6 and 5745–5825 to 7–11. addCurve
                        // peaks at column + 3, so 5180 peaks at cellSize * 6, where drawGrid
                        // writes "36", and 5745 peaks at cellSize * 10, under "149".
                        switch (sr.frequency) {
                            case 5180:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 3, randomColor, currentSsid});
                                break;
                            case 5200:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 4, randomColor, currentSsid});
                                break;
                            case 5220:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 5, randomColor, currentSsid});
                                break;
                            case 5240:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 6, randomColor, currentSsid});
                                break;
                            case 5745:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 7, randomColor, currentSsid});
                                break;
                            case 5765:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 8, randomColor, currentSsid});
                                break;
                            case 5785:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 9, randomColor, currentSsid});
                                break;
                            case 5805:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 10, randomColor, currentSsid});
                                break;
                            case 5825:
                                currentLevels.put(currentBssid, new Object[]{sr.level, 11, randomColor, currentSsid});
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * frameCount is the number of animation frames: the largest dBm move any curve needs. Level +
     * 100 is the distance from the -100 dBm floor. Example: a new AP at -60 needs 40 frames, -70
     * to -65 needs 5, and a vanished AP at -80 needs 20 to sink. buildFrames indexes
     * levelMaps[frameCount - 1], so this must stay at most 100.
     */
    private void countFrames() {
        int tmp;
        frameCount = 0;
        if (previousLevels.isEmpty()) {
            for (Map.Entry<String, Object[]> levelEntry : currentLevels.entrySet()) {
                tmp = (int) levelEntry.getValue()[0] + 100;
                frameCount = tmp > frameCount ? tmp : frameCount;
            }
        } else {
            for (Map.Entry<String, Object[]> levelEntry : currentLevels.entrySet()) {
                currentBssid = levelEntry.getKey();
                if (previousLevels.containsKey(currentBssid)) {
                    tmp = Math.abs((int) levelEntry.getValue()[0] - (int) previousLevels.get(currentBssid)[0]);
                } else {
                    tmp = (int) levelEntry.getValue()[0] + 100;
                }
                frameCount = tmp > frameCount ? tmp : frameCount;
            }
            for (Map.Entry<String, Object[]> levelEntry : previousLevels.entrySet()) {
                if (!currentLevels.containsKey(levelEntry.getKey())) {
                    tmp = (int) levelEntry.getValue()[0] + 100;
                    frameCount = tmp > frameCount ? tmp : frameCount;
                }
            }
        }
    }

    /**
     * frames holds the levelMaps maps themselves, so they stay valid only until the next
     * buildFrames clears them.
     */
    private void buildFrames() {
        // All 100 maps are cleared, because an access point that is skipped in this cycle would
        // otherwise keep its curve from the last cycle in that frame's map.
        for (int i = 0; i < 100; i++) {
            levelMaps[i].clear();
        }
        frames.clear();
        for (int i = 1; i <= frameCount; i++) {
            fillLevelMaps(i);
            frames.add(levelMaps[i - 1]);
        }
    }

    // Moves each curve one dBm per frame from its previous level towards its current one
    private void fillLevelMaps(int frameNumber) {
        int currentLevel, previousLevel;
        for (Map.Entry<String, Object[]> levelEntry : currentLevels.entrySet()) {
            currentBssid = levelEntry.getKey();
            currentLevel = (int) levelEntry.getValue()[0];
            if (previousLevels.containsKey(currentBssid)) {
                previousLevel = (int) previousLevels.get(currentBssid)[0];
                // A rising curve moves up one dBm per frame and then holds. Example: from -70 to
                // -65, frame 3 gives -67 and frame 7 stays at -65.
                if (currentLevel > previousLevel) {
                    addCurve(levelMaps[frameNumber - 1],
                            currentBssid, (String) levelEntry.getValue()[3], currentLevel < previousLevel + frameNumber ? currentLevel : previousLevel + frameNumber,
                            (int) levelEntry.getValue()[1], (int) levelEntry.getValue()[2]);
                } else if (currentLevel < previousLevel) {
                    // A falling curve mirrors the rising case: it moves down one dBm per frame
                    // until it reaches currentLevel.
                    addCurve(levelMaps[frameNumber - 1],
                            currentBssid, (String) levelEntry.getValue()[3], currentLevel > previousLevel - frameNumber ? currentLevel : previousLevel - frameNumber,
                            (int) levelEntry.getValue()[1], (int) levelEntry.getValue()[2]);
                } else {
                    addCurve(levelMaps[frameNumber - 1], currentBssid, (String) levelEntry.getValue()[3], currentLevel, (int) levelEntry.getValue()[1], (int) levelEntry.getValue()[2]);
                }
            } else {
                // A new access point rises from the -100 floor. Example: with a target of -60,
                // frame 10 gives -90 and frame 40 reaches -60.
                addCurve(levelMaps[frameNumber - 1],
                        currentBssid, (String) levelEntry.getValue()[3], currentLevel < frameNumber - 100 ? currentLevel : frameNumber - 100,
                        (int) levelEntry.getValue()[1], (int) levelEntry.getValue()[2]);
            }
        }
        // An access point missing from this scan sinks one dBm per frame and is left out once it
        // passes -100; addCurve also skips -100 itself.
        for (Map.Entry<String, Object[]> levelEntry : previousLevels.entrySet()) {
            currentBssid = levelEntry.getKey();
            if (!currentLevels.containsKey(currentBssid)) {
                currentLevel = (int) levelEntry.getValue()[0] - frameNumber;
                if (currentLevel >= -100) {
                    addCurve(levelMaps[frameNumber - 1], currentBssid, (String) levelEntry.getValue()[3], currentLevel, (int) levelEntry.getValue()[1], (int) levelEntry.getValue()[2]);
                }
            }
        }
    }

    /**
     * Clears every level and the filter, then draws the empty grid on the calling thread. The loop
     * runs inside the single message handled by a new HandlerThread. running becomes true at once,
     * even if the loop later returns at the location check.
     */
    public void startMonitoring() {
        scanResults.clear();
        currentLevels.clear();
        previousLevels.clear();
        bssidFilter.clear();
        canvas = lockCanvas();
        drawGrid(canvas);
        unlockCanvasAndPost(canvas);
        // Each start creates a new thread and overwrites this field, so stopMonitoring can only
        // reach the latest thread.
        monitorThread = new HandlerThread(Long.toString(System.currentTimeMillis()));
        monitorThread.start();
        new Handler(monitorThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                // On Android 6.0 and later, if location is off or coarse location is denied, a
                // dialog offers the location settings and the handler returns without entering the
                // loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!LocationUtils.isLocationEnabled(context) || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(context).setTitle("位置信息已关闭").setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }).show();
                        return;
                    }
                }
                // An interrupt ends the loop here, or it ends the loop through the
                // InterruptedException that Thread.sleep throws into the catch, which breaks. Any
                // other exception also ends monitoring.
                while (!monitorThread.isInterrupted()) {
                    try {
                        scanNetworks();
                        countFrames();
                        // A frame count of zero means there is nothing to animate, including when
                        // no access point is in view, so the loop waits 2 s before it scans again.
                        if (frameCount == 0) {
                            Thread.sleep(2000);
                        } else {
                            buildFrames();
                            // Each frame repaints the grid, then every curve: first an opaque
                            // stroke, then a translucent fill, then the SSID label. Frames are 5
                            // ms apart, and the loop pauses 1 s after the last frame.
                            for (Map<String, Object[]> levels : frames) {
                                canvas = lockCanvas();
                                drawGrid(canvas);
                                for (Map.Entry<String, Object[]> levelEntry : levels.entrySet()) {
                                    Path path = (Path) levelEntry.getValue()[0];
                                    PointF point = (PointF) levelEntry.getValue()[1];
                                    int color = (int) levelEntry.getValue()[2];
                                    strokePaint.setColor(color);
                                    canvas.drawPath(path, strokePaint);
                                    fillPaint.setColor(color);
                                    // setColor resets the alpha, so the alpha of 30 out of 255
                                    // must be set after it.
                                    fillPaint.setAlpha(30);
                                    canvas.drawPath(path, fillPaint);
                                    textPaint.setColor(color);
                                    canvas.drawText((String) levelEntry.getValue()[3], point.x, point.y, textPaint);
                                }
                                unlockCanvasAndPost(canvas);
                                Thread.sleep(5);
                            }
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 100);
        running = true;
    }

    /**
     * Interrupts the loop and quits the thread's looper, so the thread ends once the loop breaks;
     * startMonitoring starts a new one.
     */
    public void stopMonitoring() {
        // The field is null until the first startMonitoring call.
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread.quit();
        }
        running = false;
    }

    /**
     * Rows 1–9 are labelled -(row + 1) * 10, so row 1 is -20 and the row-9 baseline is -100 dBm,
     * which is the floor addCurve draws from. On 2.4 GHz, column c is labelled channel c - 3.
     */
    private void drawGrid(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawText("Wi-Fi 信道", viewWidth / 2, viewHeight - cellSize * 0.8f, grayPaint);
        if (frequency == 2.4f) {
            for (int column = 4; column < 18; column++) {
                canvas.drawText(column - 3 + "", column * cellSize, viewHeight - cellSize * 1.5f, grayPaint);
            }
        } else {
            for (int column = 6, channel = 36; column < 10 && channel < 52; column++, channel += 4) {
                canvas.drawText(channel + "", column * cellSize, viewHeight - cellSize * 1.5f, grayPaint);
            }
            for (int column = 10, channel = 149; column < 15 && channel < 169; column++, channel += 4) {
                canvas.drawText(channel + "", column * cellSize, viewHeight - cellSize * 1.5f, grayPaint);
            }
        }
        for (int row = 1; row < 10; row++) {
            canvas.drawText(-(row + 1) * 10 + "", cellSize * 1.5f, rowHeight * row, grayPaint);
            canvas.drawLine(cellSize * 2, rowHeight * row, viewWidth, rowHeight * row, grayPaint);
        }
        canvas.drawLine(cellSize * 2, rowHeight * 9, cellSize * 2, 0, grayPaint);
        // The canvas is rotated to draw the vertical axis title, then rotated back around the same
        // pivot, so later drawing is not affected.
        canvas.rotate(-90, cellSize - 10, viewHeight / 2);
        canvas.drawText("信号强度 [dBm]", cellSize, viewHeight / 2, grayPaint);
        canvas.rotate(90, cellSize - 10, viewHeight / 2);
    }

    /**
     * Draws a quadratic curve from column channel + 1 to column channel + 5. The control point is
     * raised by twice the height, and the midpoint of a quadratic curve lies halfway to its
     * control point, so the apex sits rowHeight / 10 * (level + 100) above the baseline. Example:
     * -60 rises 4 rows, to the -60 line. The label sits 1 dBm above the apex.
     */
    private void addCurve(Map<String, Object[]> levels, String bssid, String ssid, int level, int channel, int color) {
        if (level > -100) {
            Path path = new Path();
            path.moveTo(cellSize * (channel + 1), rowHeight * 9);
            float controlX = cellSize * (channel + 3);
            float controlY = rowHeight * 9 - rowHeight / 10 * (level + 100) * 2.0f;
            float endX = cellSize * (channel + 5);
            float endY = rowHeight * 9;
            path.quadTo(controlX, controlY, endX, endY);
            // The colour int goes through a hex string and Color.parseColor before it is stored.
            levels.put(bssid,
                    new Object[]{path, new PointF(cellSize * (channel + 3), 9 * rowHeight - rowHeight / 10 * (level + 101)), Color.parseColor("#" + Integer.toHexString(color)), ssid});
        }
    }

    /**
     * True once the current surface has been measured.
     */
    public boolean isLayoutReady() {
        return !needsInit;
    }

    /**
     * Follows the start and stop calls, not whether the loop thread is still running.
     */
    public boolean isRunning() {
        return running;
    }
}
