/*
 * Simulates how much of the scene a lens of a chosen focal length, sensor size and aspect ratio
 * would capture, by framing that field of view inside the device camera's live preview. Spinner
 * selections feed updateFieldOfView, which turns them into view angles and a centred framing
 * rectangle. Camera work and overlay drawing are sent as message codes to one background handler
 * thread, so they run in the order sent. The overlay SurfaceView draws crosshairs, the rectangle
 * and a dimming mask over the preview, and a touch toggles a zoom in which the preview is enlarged
 * until the rectangle fills the width.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import java.io.IOException;

public class LensSimulationActivity extends Activity {

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private HandlerThread handlerThread;
    private Handler handler;
    private SurfaceHolder previewHolder;
    private SurfaceHolder lensHolder;
    private TextView horizontalAngleText;
    private TextView verticalAngleText;
    private Spinner ratioSpinner;
    private Spinner focalSpinner;
    private Spinner targetSpinner;
    private Paint linePaint;
    private Paint maskPaint;
    private Paint clearPaint;
    private int viewWidth;
    private int viewHeight;
    private float centerX;
    private float centerY;
    private FrameLayout cameraPreviewContainer;
    /**
     * Fraction applied to the 17.6 base sensor dimension; 0.25 corresponds to the "1/4" target
     * choice.
     */
    private float sensorScale = 0.25f;
    private float cameraHorizontalAngle;
    private float cameraVerticalAngle;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private String aspectRatio = "4:3";
    private float focalLength = 4.0f;
    private float horizontalViewAngle;
    private float verticalViewAngle;
    /**
     * Framing rectangle in overlay coordinates; the touch listener replaces it with the zoomed
     * rectangle and later restores it from savedRect.
     */
    private RectF previewRect;
    /**
     * Stays true until the overlay surface first exists, so spinner callbacks before then only
     * recompute angles and queue no redraw.
     */
    private boolean firstSelection = true;
    private SurfaceView previewSurfaceView;
    private boolean isZoomed = false;
    /**
     * Holds the un-zoomed framing rectangle while zoomed, so the second touch can put it back.
     */
    public RectF savedRect = new RectF();

    /**
     * Derives sensor width and height from sensorScale and aspectRatio, computes the full view
     * angles as 2·atan(size/2/focal), then sizes the rectangle by the ratio of tangents of the
     * simulated and device half-angles. Example for 4:3, scale 0.25, focal 4: sensor 3.52 by 2.64,
     * so about 47.5° by 36.5°.
     */
    private void updateFieldOfView () {
        float horizontalSensorSize;
        float verticalSensorSize;
        if (aspectRatio.equals("4:3")) {
            horizontalSensorSize = sensorScale * 17.6f * 0.80f;
            verticalSensorSize = sensorScale * 17.6f * 0.60f;
        } else {
            horizontalSensorSize = sensorScale * 17.6f * 0.87f;
            verticalSensorSize = sensorScale * 17.6f * 0.49f;
        }
        horizontalViewAngle = (float) (Math.atan(horizontalSensorSize / 2.0f / focalLength) * 180 / Math.PI * 2);
        verticalViewAngle = (float) (Math.atan(verticalSensorSize / 2.0f / focalLength) * 180 / Math.PI * 2);

        horizontalAngleText.setText(Math.round(horizontalViewAngle) + "°");
        verticalAngleText.setText(Math.round(verticalViewAngle) + "°");

        // Half-width in pixels: the preview spans the device angle, so a narrower simulated angle
        // gives a proportionally smaller half. With viewWidth 1600, a 47.5° simulated angle and a
        // 60° device angle, tan 23.75° ≈ 0.44 over tan 30° ≈ 0.577 gives about 1600·0.762/2 ≈ 610.
        float previewHorizontalSize = (float)
                (viewWidth * Math.tan(Math.toRadians(horizontalViewAngle / 2.0f)) / Math.tan(
                        Math.toRadians(cameraHorizontalAngle / 2.0f))) / 2f;
        float previewVerticalSize = (float)
                (viewHeight * Math.tan(Math.toRadians(verticalViewAngle / 2.0f)) / Math.tan(
                        Math.toRadians(cameraVerticalAngle / 2.0f))) / 2f;

        // Centred on the overlay midpoint, so a simulated angle wider than the device's gives a
        // rectangle larger than the view.
        previewRect = new RectF(
                centerX - previewHorizontalSize,
                centerY - previewVerticalSize,
                centerX + previewHorizontalSize,
                centerY + previewVerticalSize);
    }

    /**
     * Runs only on the handler thread (message 2) and redraws the whole overlay into the lens
     * surface in one lock/post cycle.
     */
    private void drawOverlay () {
        try {
            linePaint.setStyle(Paint.Style.STROKE);

            Canvas canvas = lensHolder.lockCanvas();
            // The lens surface is transparent, so the CLEAR transfer mode wipes the previous frame
            // to full transparency before redrawing.
            canvas.drawPaint(clearPaint);

            //center circle
            canvas.drawCircle(centerX, centerY, 20, linePaint);
            //horizontal line
            canvas.drawLine(centerX - 40, centerY, centerX + 40, centerY, linePaint);
            //vertical line
            canvas.drawLine(centerX, centerY - 40, centerX, centerY + 40, linePaint);
            //preview rectangle
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(previewRect, linePaint);
            //text
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawText("本机水平视角：" + cameraHorizontalAngle + "°，" +
                    "本机垂直视角：" + cameraVerticalAngle + "°。",
                    viewWidth / 2,
                    linePaint.getTextSize(),
                    linePaint);

            // A device angle at or below the selected angle means the selection is at least as
            // wide as the preview can show. Three combinations each get a bottom-line message, and
            // when both device angles are larger no message is drawn.
            if (cameraHorizontalAngle <= horizontalViewAngle &&
                    cameraVerticalAngle > verticalViewAngle) {
                canvas.drawText("所选参数的水平视角已超出本机的水平视角",
                        viewWidth / 2,
                        viewHeight - linePaint.getTextSize(),
                        linePaint);
            } else if (cameraHorizontalAngle > horizontalViewAngle &&
                    cameraVerticalAngle <= verticalViewAngle) {
                canvas.drawText("所选参数的垂直视角已超出本机的垂直视角",
                        viewWidth / 2,
                        viewHeight - linePaint.getTextSize(),
                        linePaint);
            } else if (cameraHorizontalAngle <= horizontalViewAngle &&
                    cameraVerticalAngle <= verticalViewAngle) {
                canvas.drawText("所选参数的垂直视角和水平视角均已超出本机的视角",
                        viewWidth / 2,
                        viewHeight - linePaint.getTextSize(),
                        linePaint);
            }

            // The four mask strips dim everything outside the rectangle: a left and a right strip
            // at the rectangle's height, and a top and a bottom strip across the full width.
            canvas.drawRect(
                    new RectF(0, previewRect.top, previewRect.left, previewRect.bottom),
                    maskPaint);
            canvas.drawRect(
                    new RectF(0, 0, viewWidth, previewRect.top),
                    maskPaint);
            canvas.drawRect(new RectF(previewRect.right, previewRect.top, viewWidth, previewRect.bottom),
                    maskPaint);
            canvas.drawRect(
                    new RectF(0, previewRect.bottom, viewWidth, viewHeight),
                    maskPaint);
            lensHolder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview before releasing and clears the field, so startCameraPreview reopens the
     * camera on the next surface creation.
     */
    private void releaseCamera () {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Reached through message 3 when the camera could not be opened in onCreate; confirming the
     * dialog finishes the activity.
     */
    private void showCameraErrorDialog () {
        new AlertDialog.Builder(this).setTitle("抱歉")
                .setIcon(R.mipmap.error)
                .setMessage("打开相机遇到问题，将退出预览！")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Reopens the camera only if it was released, then reapplies the preview size and focus mode
     * chosen in onCreate before binding the preview surface.
     */
    private void startCameraPreview () {
        try {
            if (camera == null)
                camera = Camera.open();

            if (camera != null) {
                camera.setParameters(cameraParameters);
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between a normal and a zoomed preview on each call; the framing rectangle is
     * recalculated in both directions and the overlay redrawn through message 2.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint ("ClickableViewAccessibility")
        @Override
        public boolean onTouch (View v, MotionEvent event) {
            if(!isZoomed) {
                // Scale that makes the rectangle span the full overlay width, e.g. 1600 / 1220 ≈
                // 1.31.
                float fullSizeScale = viewWidth / previewRect.width();

                ViewGroup.LayoutParams params = previewSurfaceView.getLayoutParams();
                params.width = (int) (viewWidth * fullSizeScale);
                params.height = (int) (viewHeight * fullSizeScale);

                previewSurfaceView.setLayoutParams(params);
                // Negative translations of half the extra size keep the enlarged preview centred,
                // e.g. (1600 − 2098)/2 = −249 pixels.
                previewSurfaceView.setTranslationX((viewWidth - params.width)/2);
                previewSurfaceView.setTranslationY((viewHeight - params.height)/2);

                savedRect.set(previewRect);
                // The rectangle now runs across the full width, and its height grows by the same
                // scale about the vertical centre.
                previewRect.set(0, (viewHeight - previewRect.height()*fullSizeScale) /2f,viewWidth,
                        (viewHeight + previewRect.height()*fullSizeScale) /2f);

                handler.sendEmptyMessage(2);

                // Spinners are locked while zoomed, because a new selection would rebuild
                // previewRect from the un-zoomed geometry.
                focalSpinner.setEnabled(false);
                ratioSpinner.setEnabled(false);
                targetSpinner.setEnabled(false);
                isZoomed = true;
            }else if(isZoomed){
                ViewGroup.LayoutParams params = previewSurfaceView.getLayoutParams();
                params.width = viewWidth;
                params.height = viewHeight;
                previewSurfaceView.setLayoutParams(params);
                previewSurfaceView.setTranslationX(0);
                previewSurfaceView.setTranslationY(0);
                previewRect.set(savedRect);
                handler.sendEmptyMessage(2);

                focalSpinner.setEnabled(true);
                ratioSpinner.setEnabled(true);
                targetSpinner.setEnabled(true);
                isZoomed = false;
            }
            // Returning false leaves the event unconsumed.
            return false;
        }
    };

    private SurfaceHolder.Callback cameraCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated (SurfaceHolder holder) {
            // Camera open and release follow the preview surface's life, using codes 1 and 0 on
            // the handler thread.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void surfaceDestroyed (SurfaceHolder holder) {
            handler.sendEmptyMessage(0);
        }
    };

    private SurfaceHolder.Callback lensCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated (SurfaceHolder holder) {
            // On first creation, selecting target index 3 sets the sensor scale through the target
            // listener, which then queues the first redraw because firstSelection is already
            // false. Later creations redraw directly.
            if (firstSelection) {
                firstSelection = false;
                targetSpinner.setSelection(3);
            } else
                handler.sendEmptyMessage(2);
        }

        @Override
        public void surfaceDestroyed (SurfaceHolder holder) {
        }
    };

    /**
     * Resets the configuration to defaults on every lookup, so resources resolve with default
     * values such as a font scale of 1 whatever the system settings are.
     */
    @Override
    public Resources getResources () {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @SuppressLint ("ClickableViewAccessibility")
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lens_simulation);

        handlerThread = new HandlerThread("LensSimulationActivity");
        handlerThread.start();
        // Message codes: 0 releases the camera, 1 starts the preview, 2 redraws the overlay, 3
        // shows the error dialog.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case 0:
                        releaseCamera();
                        break;
                    case 1:
                        startCameraPreview();
                        break;
                    case 2:
                        drawOverlay();
                        break;
                    case 3:
                        showCameraErrorDialog();
                        break;
                }
            }
        };

        // Opened here to read parameters and view angles before any surface exists.
        // startCameraPreview reuses this instance when the preview surface is created.
        camera = Camera.open();
        horizontalAngleText = findViewById(R.id.tv_horizontal);
        verticalAngleText = findViewById(R.id.tv_vertical);
        if (camera != null) {
            cameraParameters = camera.getParameters();
            // Keeps the supported size with the largest width; on equal widths the first one
            // listed wins.
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                if (previewWidth < size.width) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }
            cameraHorizontalAngle = cameraParameters.getHorizontalViewAngle();
            cameraVerticalAngle = cameraParameters.getVerticalViewAngle();

            cameraParameters.setPreviewSize(previewWidth, previewHeight);
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            handler.sendEmptyMessage(3);
        }

        cameraPreviewContainer = findViewById(R.id.fl_camera_preview);
        cameraPreviewContainer.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout () {
                        // Removed on first call so the sizing below runs once; setting new layout
                        // params would otherwise trigger it again.
                        cameraPreviewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewHeight = cameraPreviewContainer.getHeight();
                        // Forces a 4:3 container from the measured height, e.g. 1080 high gives
                        // 1440 wide and a centre at (720, 540).
                        viewWidth = viewHeight * 4 / 3;
                        centerX = viewWidth / 2;
                        centerY = viewHeight / 2;
                        cameraPreviewContainer.setLayoutParams(
                                new LinearLayout.LayoutParams(viewWidth, viewHeight));

                        linePaint = new Paint();
                        linePaint.setAntiAlias(true);
                        // Integer division scales stroke and text with width: 1440 gives a stroke
                        // of 4 and a text size of 28.
                        linePaint.setStrokeWidth(viewWidth / 350);
                        linePaint.setTextSize(viewWidth / 50);
                        linePaint.setColor(Color.RED);
                        linePaint.setTextAlign(Paint.Align.CENTER);

                        maskPaint = new Paint();
                        maskPaint.setColor(Color.argb(127, 0, 0, 0));
                        maskPaint.setAntiAlias(true);
                        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    }
                });

        previewSurfaceView = findViewById(R.id.sv_camera_preview);
        previewHolder = previewSurfaceView.getHolder();
        previewHolder.addCallback(cameraCallback);

        SurfaceView lensSurface = findViewById(R.id.sv_draw_lens_simulation);
        lensSurface.setOnTouchListener(touchListener);
        lensHolder = lensSurface.getHolder();
        lensHolder.addCallback(lensCallback);
        lensHolder.setFormat(PixelFormat.TRANSPARENT);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ratioSpinner = findViewById(R.id.spinner_ratio);
        ratioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is 4:3; any other position is treated as 16:9.
                aspectRatio = position == 0 ? "4:3" : "16:9";
                updateFieldOfView();
                if (!firstSelection)
                    handler.sendEmptyMessage(2);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {

            }
        });

        focalSpinner = findViewById(R.id.spinner_focal);
        // Set before the listener is attached, so this initial choice is applied only when the
        // spinner later reports its selection.
        focalSpinner.setSelection(2);
        focalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                // The selected item's text is parsed directly as the focal length.
                focalLength = Float.parseFloat(focalSpinner.getSelectedItem().toString());
                updateFieldOfView();
                if (!firstSelection)
                    handler.sendEmptyMessage(2);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {

            }
        });

        targetSpinner = findViewById(R.id.spinner_target);
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                // Maps the sensor label to a scale factor; a label that matches none of the four
                // keeps the previous sensorScale.
                if (targetSpinner.getSelectedItem().toString().equals("1/2"))
                    sensorScale = 0.5f;
                else if (targetSpinner.getSelectedItem().toString().equals("1/2.5"))
                    sensorScale = 0.4f;
                else if (targetSpinner.getSelectedItem().toString().equals("1/3"))
                    sensorScale = 0.33333334f;
                else if (targetSpinner.getSelectedItem().toString().equals("1/4"))
                    sensorScale = 0.25f;

                updateFieldOfView();
                if (!firstSelection)
                    handler.sendEmptyMessage(2);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Quitting the looper stops the handler thread, and messages still queued are not
        // processed.
        handlerThread.quit();
    }
}
