/*
 * Runs a diagram editor on a large FrameLayout canvas called drawArea. One touch listener reads
 * toolMode: in modes 0 to 4 it creates TextRemarkView, AnnotationView, LineShapeView,
 * TextLabelView or DrawnTopologyView items, and in mode -1 it pans, pinch-zooms, double-tap-zooms
 * and selects. Every new item goes through addItem, which adds it to the canvas, to the static
 * items list and to the static undoStack. A background from the camera, gallery or hand-drawing
 * screen resizes the canvas to the bitmap and resets the zoom limits. Saving writes a JPEG
 * snapshot, the background as ".0" and serialized item lines as ".1", and onResume reads them back
 * for a "filename" extra.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import app.gallery.BitmapUtils;
import app.gallery.FileUtils;
import app.gallery.ShareDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DrawnTopologyActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient
{
    /**
     * Viewport measurements, recorded once by the global layout listener in onCreate before the
     * canvas is resized. centerCanvas measures the scaled canvas against this box, and the zoom
     * limits are derived from its width and height.
     */
    private static int viewportTop;
    private static float viewportWidth;
    private static float viewportHeight;
    /**
     * Zoom levels used by double tap and clamping. Without a background, setupCanvasLayout sets
     * max to 1, min to the smaller viewport side over the canvas side, and mid halfway between.
     * With a background, min fits the whole bitmap, mid is twice min and max four times min.
     */
    private static float minScale;
    private static float midScale;
    private static float maxScale;
    /**
     * Receives the canvas's on-screen position after each layout change made by setupCanvasLayout
     * or by installing a background.
     */
    private static int[] canvasLocation = new int[2];

    /**
     * Position of the latest ACTION_UP in drawArea's own coordinates, possibly snapped in line
     * mode. Mode 3 keeps them in fields because the text dialog places its label using them after
     * the gesture has ended.
     */
    private float touchX;
    private float touchY;
    /**
     * Current tool. -1 pans, zooms and selects; 0 and 1 drag out a TextRemarkView or
     * AnnotationView; 2 draws a line; 3 asks for text at the tap point; 4 drops the chosen node
     * icon. Every creation mode except 3 falls back to -1 at the end of its ACTION_UP.
     */
    private int toolMode;
    /**
     * Raw screen position of the last ACTION_DOWN in mode -1. Panning adds the raw finger movement
     * to the translation saved with it, and a release within 10 pixels of it counts as a tap.
     */
    private PointF touchDownPoint;
    /**
     * Translation of drawArea when the gesture started. Panning offsets from it, and re-pivoting
     * adds a correction to it.
     */
    private float startTranslationX;
    private float startTranslationY;
    /**
     * Current zoom applied to drawArea. It is also passed to new items and pushed to every item
     * through setSuperScale so they track the canvas zoom.
     */
    private float scale = 1;
    /**
     * Time in milliseconds of the last mode -1 release. A second release less than 200 ms later is
     * treated as a double tap; the initial 0 keeps the first tap from ever matching.
     */
    private long lastTapTime = 0;
    /**
     * Pinch distance at the previous move event. Each move scales by the ratio of the new distance
     * to this one, so the zoom accumulates step by step.
     */
    private double lastPinchDistance;
    /**
     * Finger count tracked from this listener's own events: set to 1 on ACTION_DOWN and raised on
     * each ACTION_POINTER_DOWN. Pinching only runs when it is exactly 2.
     */
    private int pointerCount;

    private GridView graphGrid;
    private GridView shapeGrid;
    private FrameLayout drawArea;
    private ImageButton photoButton;

    /**
     * Target file handed to the camera app. onActivityResult takes the background path from it for
     * request code 6.
     */
    private File cameraFile;
    private PopupMenu photoMenu;
    private Uri photoUri;
    /**
     * Image view holding the background, always inserted at child index 0. While it is non-null,
     * save keeps the full canvas instead of cropping, and deselected lines are reinserted at index
     * 1 so they stay above it.
     */
    private NoTouchImageView backgroundView;
    private String backgroundPath;
    /**
     * Decoded background bitmap. It is written out as the ".0" file on save and is the source of
     * the canvas size when a background is installed.
     */
    private Bitmap backgroundBitmap;
    private FrameLayout.LayoutParams canvasParams;

    /**
     * exitDialog and replaceBackgroundDialog are built on first use and then reused. textDialog
     * and fileNameDialog are rebuilt for each use because each one wraps a fresh EditText.
     */
    private AlertDialog exitDialog;
    private AlertDialog textDialog;
    private AlertDialog fileNameDialog;
    private AlertDialog replaceBackgroundDialog;

    private ProgressDialog progressDialog;
    private DisplayMetrics displayMetrics;
    /**
     * File the last save wrote. onMediaScannerConnected scans this path once the connection opens.
     */
    private File savedFile;
    private Bitmap snapshotBitmap;
    /**
     * Item description lines, one per visible item. Save rebuilds this list and serializes it;
     * loading replaces it with the deserialized list.
     */
    private List<String> contentLines;
    private MediaScannerConnection mediaScanner;

    /**
     * Every item added since the last clear, in insertion order, including items hidden by undo.
     * Hit tests, saving and exit confirmation all walk this list, and selectedIndex indexes into
     * it.
     */
    public static ArrayList<ScaleBaseView> items;
    /**
     * Items in the order addItem pushed them. Undo pops the last entry and flips its visibility,
     * which hides it. The item stays in items, so hidden items must keep being skipped wherever
     * visibility is checked.
     */
    public static ArrayList<ScaleBaseView> undoStack;
    /**
     * Index in items of the item passed true by setEnableEdit, or -1 for none. deselectItem uses
     * it to undo that state.
     */
    private int selectedIndex;

    /**
     * Entries of the graph grid. Positions 0, 1 and 2 map to tool modes 0, 1 and 3 in
     * gridItemListener, so reordering these arrays changes which tool each entry starts.
     */
    private Object[] graphLabels = new Object[]{"矩形", "椭圆", "文字"};
    private int[] graphIcons = new int[]{R.drawable.selector_rect, R.drawable.selector_oval, R.drawable.selector_text};

    /**
     * Node grid labels with icons in the same order. onCreate walks the labels and reads the icon
     * at the same index, so both arrays must keep the same length and order.
     */
    private Object[] nodeLabels = new Object[]{"路由器", "小交换机", "大交换机", "服务器", "机柜", "配线架", "面板AP", "吸顶AP", "枪机", "半球", "球机", "录像机", "面板", "报警灯", "报警探头", "道闸", "门禁", "灭火器", "消防", "手机", "笔记本", "台式机", "对讲机", "光纤收发器", "弱电箱", "网桥", "吸顶喇叭"};
    private int[] nodeIcons = new int[]{R.mipmap.lu_you_qi, R.mipmap.xiao_jiao_huan_ji, R.mipmap.da_jiao_huan_ji, R.mipmap.fu_wu_qi, R.mipmap.ji_gui, R.mipmap.pei_xian_jia, R.mipmap.mian_ban_ap, R.mipmap.xi_ding_ap, R.mipmap.qiang_ji, R.mipmap.ban_qiu, R.mipmap.qiu_ji, R.mipmap.lu_xiang_ji, R.mipmap.mian_ban, R.mipmap.bao_jing_deng, R.mipmap.bao_jing_tan_tou, R.mipmap.dao_zha, R.mipmap.men_jin, R.mipmap.mie_huo_qi, R.mipmap.xiao_fang, R.mipmap.shou_ji, R.mipmap.bi_ji_ben, R.mipmap.tai_shi_ji, R.mipmap.dui_jiang_ji, R.mipmap.guang_qian_shou_fa_qi, R.mipmap.ruo_dian_xiang, R.mipmap.wang_qiao, R.mipmap.xi_ding_la_ba};
    /**
     * Icon resource picked from the node grid. Mode 4 passes it to the DrawnTopologyView it
     * creates on release.
     */
    private int selectedIconRes;

    /**
     * Handles every touch on drawArea. getX and getY arrive in drawArea's own unscaled
     * coordinates, the same space as the children's getLeft and getTop, so hit tests compare them
     * directly. getRawX and getRawY are screen pixels and are used for panning. Returning true
     * keeps the whole gesture coming to this listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            ScaleBaseView item;

            // Masking removes the pointer-index bits, so a second finger arrives as
            // ACTION_POINTER_DOWN whichever index it has.
            switch(event.getAction() & MotionEvent.ACTION_MASK)
            {
                // 点击
                case MotionEvent.ACTION_DOWN:
                    {
                        pointerCount = 1;
                        float sx = event.getX();
                        float sy = event.getY();
                        switch(toolMode)
                        {
                            // Panning measures finger movement in raw screen pixels because the
                            // local coordinates shift as the canvas itself moves under the finger.
                            case -1:
                                touchDownPoint.set(event.getRawX(), event.getRawY());
                                startTranslationX = drawArea.getTranslationX();
                                startTranslationY = drawArea.getTranslationY();
                                break;
                            case 0:
                                // Both corners start at the down point. ACTION_MOVE then drags the
                                // second corner of this last-added item, and the current scale is
                                // passed so the item matches the zoom.
                                item = new TextRemarkView(DrawnTopologyActivity.this, sx, sy, sx, sy, scale, "", 0);
                                addItem(item);
                                break;
                            case 1:
                                item = new AnnotationView(DrawnTopologyActivity.this, sx, sy, sx, sy, scale, "", 0);
                                addItem(item);
                                break;
                            // Snaps the line's start. A down point inside a visible box-shaped
                            // item moves to that item's centre; a point within handleRadius of an
                            // existing line's endpoint moves onto that endpoint. The first match
                            // in items order wins. Example: an item with bounds
                            // (100,100)-(300,200) and a down point at (150,120) give a start of
                            // (200,150).
                            case 2:
                                // 连线时，起点是否落在图形或其端点上
                                for(ScaleBaseView itemView: items)
                                {
                                    // Only VISIBLE items can be snapped to, so items hidden by
                                    // undo are ignored.
                                    if(itemView.getVisibility() != View.VISIBLE)
                                    {
                                        continue;
                                    }
                                    if(itemView instanceof DrawnTopologyView
                                            || itemView instanceof TextRemarkView
                                            || itemView instanceof AnnotationView
                                            || itemView instanceof TextLabelView)
                                    {
                                        RectF rect = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                                        if(rect.contains(sx, sy))
                                        {
                                            sx = (rect.left + rect.right) / 2;
                                            sy = (rect.top + rect.bottom) / 2;
                                            // 跳出循环
                                            break;
                                        }
                                    }
                                    else if(itemView instanceof LineShapeView)
                                    {
                                        LineShapeView lineItem = (LineShapeView) itemView;
                                        // Square of side twice handleRadius centred on the
                                        // endpoint. With handleRadius 20 and an endpoint at
                                        // (50,50), any start inside (30,30)-(70,70) snaps to
                                        // (50,50).
                                        RectF rect = new RectF(lineItem.endpoints[0].x - lineItem.handleRadius, lineItem.endpoints[0].y - lineItem.handleRadius, lineItem.endpoints[0].x + lineItem.handleRadius, lineItem.endpoints[0].y + lineItem.handleRadius);
                                        if(rect.contains(sx, sy))
                                        {
                                            sx = lineItem.endpoints[0].x;
                                            sy = lineItem.endpoints[0].y;
                                            break;
                                        }
                                        RectF rect2 = new RectF(lineItem.endpoints[1].x - lineItem.handleRadius, lineItem.endpoints[1].y - lineItem.handleRadius, lineItem.endpoints[1].x + lineItem.handleRadius, lineItem.endpoints[1].y + lineItem.handleRadius);
                                        if(rect2.contains(sx, sy))
                                        {
                                            sx = lineItem.endpoints[1].x;
                                            sy = lineItem.endpoints[1].y;
                                            break;
                                        }
                                    }
                                }
                                // The line is created whether or not the start snapped. The up
                                // handler relies on it being the last entry in items.
                                item = new LineShapeView(DrawnTopologyActivity.this, sx, sy, sx, sy, scale, 0);
                                addItem(item);
                                break;
                        }
                        break;
                    }
                // 落点
                case MotionEvent.ACTION_UP:
                    {
                        touchX = event.getX();
                        touchY = event.getY();

                        EditText textInput;

                        switch(toolMode)
                        {
                            // Double tap: a second mode -1 release within 200 ms of the previous
                            // one steps through the zoom levels around the tap point.
                            case -1:
                                // 双击
                                if(lastTapTime != 0 && (System.currentTimeMillis() - lastTapTime) < 200)
                                {
                                    // Moves the pivot to the tap point without letting the canvas
                                    // jump. Changing the pivot of a scaled view shifts where it is
                                    // drawn, so its screen position is read before and after and
                                    // the difference is added to the translation. The setScale
                                    // calls only reapply the current scale.
                                    startTranslationX = drawArea.getTranslationX();
                                    startTranslationY = drawArea.getTranslationY();
                                    int[] location = new int[2];
                                    drawArea.getLocationOnScreen(location);
                                    drawArea.setPivotX(touchX);
                                    drawArea.setPivotY(touchY);
                                    drawArea.setScaleX(scale);
                                    drawArea.setScaleY(scale);
                                    int[] movedLocation = new int[2];
                                    drawArea.getLocationOnScreen(movedLocation);
                                    drawArea.setTranslationX(startTranslationX + location[0] - movedLocation[0]);
                                    drawArea.setTranslationY(startTranslationY + location[1] - movedLocation[1]);
                                    // Steps to the next zoom level. Exactly min goes to mid; below
                                    // the midpoint of min and mid snaps back to min; exactly mid
                                    // goes to max; below the midpoint of mid and max snaps to mid;
                                    // anything higher goes to max, or wraps to min once at max.
                                    // With min 0.28125, mid 0.640625 and max 1, a scale of 0.5 is
                                    // under 0.8203125 and becomes mid.
                                    float oldScale = scale;
                                    // 最小
                                    if(scale == minScale)
                                    {
                                        scale = midScale;
                                    }
                                    else if(scale < (minScale + midScale) / 2)
                                    {
                                        scale = minScale;
                                    }
                                    // 中
                                    else if(scale == midScale)
                                    {
                                        scale = maxScale;
                                    }
                                    else if(scale < (midScale + maxScale) / 2)
                                    {
                                        scale = midScale;
                                    }
                                    // 最大
                                    else
                                    {
                                        if(scale < maxScale)
                                        {
                                            scale = maxScale;
                                        }
                                        else
                                        {
                                            scale = minScale;
                                        }
                                    }
                                    // 动态变形
                                    animateScale(oldScale, scale);
                                    lastTapTime = System.currentTimeMillis();
                                    // 跳出
                                    return true;
                                }
                                // Stamps even a plain release, so the next release within 200 ms
                                // counts as the second tap.
                                lastTapTime = System.currentTimeMillis();
                                // 视为单击：选中落点处的图形
                                if(Math.abs(touchDownPoint.x - event.getRawX()) < 10 && Math.abs(touchDownPoint.y - event.getRawY()) < 10)
                                {
                                    // The previous selection is cleared before searching. The
                                    // first hit in items order wins, which is insertion order
                                    // rather than drawing order. Items marked GONE are skipped,
                                    // and the search returns as soon as it finds a hit.
                                    deselectItem();
                                    for(ScaleBaseView itemView: items)
                                    {
                                        if(itemView.getVisibility() == View.GONE)
                                        {
                                            continue;
                                        }
                                        if(itemView instanceof DrawnTopologyView
                                                || itemView instanceof TextRemarkView
                                                || itemView instanceof AnnotationView
                                                || itemView instanceof TextLabelView)
                                        {
                                            RectF rect = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                                            // 是否落在图形内
                                            if(rect.contains(touchX, touchY))
                                            {
                                                // Selecting moves the item to the top of drawing
                                                // order, passes true to setEnableEdit, and records
                                                // its index so deselectItem can reverse both.
                                                drawArea.bringChildToFront(itemView);
                                                itemView.setEnableEdit(true);
                                                selectedIndex = items.indexOf(itemView);
                                                // 跳出循环
                                                return true;
                                            }
                                        }
                                        else if(itemView instanceof LineShapeView)
                                        {
                                            LineShapeView lineItem = (LineShapeView) itemView;
                                            // Lines are hit-tested against the rectangles in their
                                            // dotRects rather than their bounding box, so a tap
                                            // inside a diagonal line's box but away from the line
                                            // does not select it.
                                            for(RectF rect: lineItem.dotRects)
                                            {
                                                // 是否落在线上
                                                if(rect.contains(touchX, touchY))
                                                {
                                                    drawArea.bringChildToFront(itemView);
                                                    itemView.setEnableEdit(true);
                                                    selectedIndex = items.indexOf(itemView);
                                                    // 跳出循环
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // After a pan or pinch, clampScale brings the zoom back within
                                    // its limits and then recentres the canvas.
                                    clampScale();
                                }
                                break;
                            // Snaps the line's end with the same rules as its start. The new line
                            // is itself in items, so a release within handleRadius of its own
                            // dragged end snaps to where the last move left that end.
                            case 2:
                                for(ScaleBaseView itemView: items)
                                {
                                    if(itemView.getVisibility() != View.VISIBLE)
                                    {
                                        continue;
                                    }
                                    if(itemView instanceof DrawnTopologyView
                                            || itemView instanceof TextRemarkView
                                            || itemView instanceof AnnotationView
                                            || itemView instanceof TextLabelView)
                                    {
                                        RectF rect = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                                        if(rect.contains(touchX, touchY))
                                        {
                                            touchX = (rect.left + rect.right) / 2;
                                            touchY = (rect.top + rect.bottom) / 2;
                                            // 跳出循环
                                            break;
                                        }
                                    }
                                    else if(itemView instanceof LineShapeView)
                                    {
                                        LineShapeView lineItem = (LineShapeView) itemView;
                                        RectF rect = new RectF(lineItem.endpoints[0].x - lineItem.handleRadius, lineItem.endpoints[0].y - lineItem.handleRadius, lineItem.endpoints[0].x + lineItem.handleRadius, lineItem.endpoints[0].y + lineItem.handleRadius);
                                        if(rect.contains(touchX, touchY))
                                        {
                                            touchX = lineItem.endpoints[0].x;
                                            touchY = lineItem.endpoints[0].y;
                                            break;
                                        }
                                        RectF rect2 = new RectF(lineItem.endpoints[1].x - lineItem.handleRadius, lineItem.endpoints[1].y - lineItem.handleRadius, lineItem.endpoints[1].x + lineItem.handleRadius, lineItem.endpoints[1].y + lineItem.handleRadius);
                                        if(rect2.contains(touchX, touchY))
                                        {
                                            touchX = lineItem.endpoints[1].x;
                                            touchY = lineItem.endpoints[1].y;
                                            break;
                                        }
                                    }
                                }
                                // The last item is the LineShapeView that ACTION_DOWN created in
                                // mode 2, so the cast holds as long as nothing else is added in
                                // between.
                                LineShapeView lineView = (LineShapeView) items.get(items.size() - 1);
                                lineView.endpoints[1].set(touchX, touchY);
                                lineView.refreshLayout();
                                break;
                            // Text mode opens a dialog and returns early, so toolMode stays 3
                            // until a dialog button sets it back to -1. The dialog cannot be
                            // cancelled, so one of its two buttons must be used.
                            case 3:
                                textInput = new EditText(DrawnTopologyActivity.this);
                                textInput.setTextColor(Color.BLACK);
                                textInput.setGravity(Gravity.CENTER);
                                textDialog = new AlertDialog.Builder(DrawnTopologyActivity.this)
                                        .setTitle("请输文字")
                                        .setView(textInput)
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setCancelable(false)
                                        .create();
                                // The button listeners are replaced once the dialog is showing,
                                // because AlertDialog's own button handling would dismiss it even
                                // when the input is empty. This way OK can refuse empty text and
                                // keep the dialog open.
                                textDialog.setOnShowListener(new DialogInterface.OnShowListener()
                                {
                                    @Override
                                    public void onShow(DialogInterface dialog)
                                    {
                                        textInput.requestFocus();
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(textInput, 0);
                                        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Trims the text, then collapses runs of blank lines
                                                // until none remain. Example: "a\n\n\nb" becomes
                                                // "a\n\nb" after one pass and "a\nb" after the
                                                // second.
                                                String text = textInput.getText().toString().trim();
                                                while(text.contains("\n\n"))
                                                {
                                                    text = text.replaceAll("\n\n", "\n");
                                                }
                                                // Text that is empty after trimming is refused with
                                                // a toast, and the dialog stays open for another
                                                // try.
                                                if(text.length() == 0)
                                                {
                                                    Toast.makeText(DrawnTopologyActivity.this, "未输入信息", Toast.LENGTH_SHORT).show();
                                                }
                                                else
                                                {
                                                    // The label is placed at the release point saved in
                                                    // touchX and touchY, using the zoom current when OK
                                                    // is pressed.
                                                    TextLabelView textLabelView = new TextLabelView(DrawnTopologyActivity.this, touchX, touchY, scale, text, 0, 0);
                                                    addItem(textLabelView);
                                                    textDialog.dismiss();
                                                    toolMode = -1;
                                                }
                                            }
                                        });
                                        textDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                textDialog.dismiss();
                                                toolMode = -1;
                                            }
                                        });
                                    }
                                });
                                textDialog.show();
                                return true;
                            case 4:
                                // Drops the chosen node icon centred on the release point at the
                                // current zoom.
                                DrawnTopologyView drawnTopologyView = new DrawnTopologyView(DrawnTopologyActivity.this, selectedIconRes, touchX, touchY, 0, scale, 0, 0);
                                addItem(drawnTopologyView);
                                break;
                        }
                        // Each creation tool places a single item and then returns to
                        // pan-and-select mode.
                        toolMode = -1;
                        break;
                    }
                // 平移
                case MotionEvent.ACTION_MOVE:
                    {
                        switch(toolMode)
                        {
                            // Drag modes move the second point of the item created on ACTION_DOWN,
                            // which is the last entry in items, and then relayout it.
                            case 0:
                                TextRemarkView remarkView = (TextRemarkView) items.get(items.size() - 1);
                                remarkView.endpoints[1].set(event.getX(), event.getY());
                                remarkView.updateLayout();
                                break;
                            case 1:
                                AnnotationView annotationView = (AnnotationView) items.get(items.size() - 1);
                                annotationView.corners[1].set(event.getX(), event.getY());
                                annotationView.updateLayout();
                                break;
                            case 2:
                                LineShapeView lineView = (LineShapeView) items.get(items.size() - 1);
                                lineView.endpoints[1].set(event.getX(), event.getY());
                                lineView.refreshLayout();
                                break;
                            // Single-finger pan: translation is the saved start plus the raw
                            // finger movement since ACTION_DOWN.
                            case -1:
                                if(pointerCount == 1)
                                {
                                    drawArea.setTranslationX(startTranslationX + event.getRawX() - touchDownPoint.x);
                                    drawArea.setTranslationY(startTranslationY + event.getRawY() - touchDownPoint.y);
                                }
                                // 双指操作
                                else if(pointerCount == 2 && event.getPointerCount() == 2)
                                {
                                    double pinchDistance = getPinchDistance(event);
                                    // 缩放倍数
                                    scale = (float) (scale * pinchDistance / lastPinchDistance);
                                    drawArea.setScaleX(scale);
                                    drawArea.setScaleY(scale);

                                    applyScaleToItems(scale);

                                    lastPinchDistance = pinchDistance;
                                }
                                break;
                        }
                        break;
                    }
                // 双指触摸
                case MotionEvent.ACTION_POINTER_DOWN:
                    // When a second finger lands, the first pinch distance is recorded and the
                    // pivot moves to the midpoint of the two fingers. The same before-and-after
                    // screen reading as the double tap cancels the jump that the pivot change
                    // would cause.
                    pointerCount++;
                    if(pointerCount == 2 && event.getPointerCount() == 2)
                    {
                        lastPinchDistance = getPinchDistance(event);
                        int[] location = new int[2];
                        drawArea.getLocationOnScreen(location);
                        drawArea.setPivotX((event.getX(0) + event.getX(1)) / 2);
                        drawArea.setPivotY((event.getY(0) + event.getY(1)) / 2);
                        drawArea.setScaleX(scale);
                        drawArea.setScaleY(scale);
                        int[] movedLocation = new int[2];
                        drawArea.getLocationOnScreen(movedLocation);
                        drawArea.setTranslationX(startTranslationX + location[0] - movedLocation[0]);
                        drawArea.setTranslationY(startTranslationY + location[1] - movedLocation[1]);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Distance in screen pixels between the two fingers. Pointer 0 comes from getRawX and getRawY;
     * pointer 1 is converted from local coordinates by scaling its offset and adding the canvas's
     * screen position. Example: a canvas at (100,200), scale 0.5 and pointer 1 at local (400,300)
     * put it at (300,350); with pointer 0 at (300,450) the result is 100.
     */
    private double getPinchDistance(MotionEvent event)
    {
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        int[] location = new int[2];
        drawArea.getLocationOnScreen(location);
        float rawX2 = location[0] + x2 * scale;
        float rawY2 = location[1] + y2 * scale;
        float tx = event.getRawX() - rawX2;
        float ty = event.getRawY() - rawY2;
        return Math.sqrt(tx * tx + ty * ty);
    }

    /**
     * Graph grid positions 0, 1 and 2 select tool modes 0, 1 and 3. A click from any other grid,
     * the node grid, selects mode 4 with the icon at that position. The grid is hidden so the next
     * canvas touch reaches the tool.
     */
    private AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if(parent == graphGrid)
            {
                switch(position)
                {
                    case 0:
                        toolMode = 0;
                        break;
                    case 1:
                        toolMode = 1;
                        break;
                    case 2:
                        toolMode = 3;
                        break;
                }
                graphGrid.setVisibility(View.GONE);
            }
            else
            {
                toolMode = 4;
                selectedIconRes = nodeIcons[position];
                shapeGrid.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Picks the background source. Request code 6 is the camera, 5 the gallery and 7 the
     * hand-drawing screen, and onActivityResult switches on these same codes to find the image
     * path.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            Intent intent = null;
            switch(item.getItemId())
            {
                case R.id.item_camera:
                    File pictureDir = new File(FileUtils.PICTURES_DIR);
                    if(!pictureDir.exists())
                    {
                        pictureDir.mkdirs();
                    }
                    // The camera output file is named from the current time in milliseconds and
                    // sits in the pictures directory. EXTRA_OUTPUT hands the camera a Uri for it,
                    // and the read-permission flag lets the receiving app use that Uri.
                    String name = String.valueOf(System.currentTimeMillis());
                    cameraFile = new File(pictureDir.getPath() + File.separator + name + ".jpg");
                    photoUri = FileUtils.toUri(getApplicationContext(), cameraFile);
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.removeExtra(MediaStore.EXTRA_OUTPUT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, 6);
                    break;
                case R.id.item_gallery:
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 5);
                    break;
                case R.id.item_hand_drawn:
                    // Opens the hand-drawing screen through an action string. On return the path
                    // comes from DrawnHandActivity.lastSavedFile.
                    intent = new Intent("com.mirotix.app.siegetreasure.fragmentdraw.DrawnHandActivity");
                    intent.putExtra("from", "DrawnTopologyActivity");
                    startActivityForResult(intent, 7);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
            }
            return true;
        }
    };

    /**
     * Each button click first clears any selection. A click from a view with no id, such as the
     * toolbar navigation button registered in onCreate, asks to leave the editor.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            deselectItem();
            switch(v.getId())
            {
                case View.NO_ID:
                    confirmExit();
                    break;
                // The two grids behave as toggles: opening one hides the other.
                case R.id.ib_shape_drawn_topology:
                    graphGrid.setVisibility(View.GONE);
                    if(shapeGrid.getVisibility() == View.VISIBLE)
                    {
                        shapeGrid.setVisibility(View.GONE);
                    }
                    else
                    {
                        shapeGrid.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ib_graphs_drawn_topology:
                    shapeGrid.setVisibility(View.GONE);
                    if(graphGrid.getVisibility() == View.VISIBLE)
                    {
                        graphGrid.setVisibility(View.GONE);
                    }
                    else
                    {
                        graphGrid.setVisibility(View.VISIBLE);
                    }
                    break;
                // Line tool: the next ACTION_DOWN on the canvas starts a line.
                case R.id.ib_line_drawn_topology:
                    graphGrid.setVisibility(View.GONE);
                    shapeGrid.setVisibility(View.GONE);
                    toolMode = 2;
                    break;
                case R.id.ib_photo_drawn_topology:
                    graphGrid.setVisibility(View.GONE);
                    shapeGrid.setVisibility(View.GONE);
                    // The popup menu is built on first use and then reused.
                    if(photoMenu == null)
                    {
                        photoMenu = new PopupMenu(DrawnTopologyActivity.this, photoButton);
                        photoMenu.inflate(R.menu.menu_photo_source);
                        photoMenu.setOnMenuItemClickListener(menuItemListener);
                    }
                    // If a background or any item, even a hidden one, exists, the user must
                    // confirm first. clearCanvas wipes the canvas, setupCanvasLayout restores the
                    // blank-canvas size and zoom, and only then does the source menu open.
                    if(backgroundView != null || !items.isEmpty())
                    {
                        if(replaceBackgroundDialog == null)
                        {
                            replaceBackgroundDialog = new AlertDialog.Builder(DrawnTopologyActivity.this)
                                    .setTitle("是否更换底图？")
                                    .setMessage("注意：此操作会清空当前所绘图形！")
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            clearCanvas();
                                            setupCanvasLayout();
                                            photoMenu.show();
                                        }
                                    })
                                    .create();
                        }
                        replaceBackgroundDialog.show();
                    }
                    else
                    {
                        photoMenu.show();
                    }
                    break;
                // Undo pops the most recent entry and flips its visibility. addItem pushes each
                // item once, so this hides the item, while items still holds it.
                case R.id.ib_undo_drawn_topology:
                    graphGrid.setVisibility(View.GONE);
                    shapeGrid.setVisibility(View.GONE);
                    if(undoStack.size() > 0)
                    {
                        int index = undoStack.size() - 1;
                        ScaleBaseView itemToUndo = undoStack.get(index);
                        if(itemToUndo.getVisibility() == View.VISIBLE)
                        {
                            itemToUndo.setVisibility(View.GONE);
                        }
                        else
                        {
                            itemToUndo.setVisibility(View.VISIBLE);
                        }
                        undoStack.remove(index);
                    }
                    break;
                case R.id.ib_save_drawn_topology:
                    graphGrid.setVisibility(View.GONE);
                    shapeGrid.setVisibility(View.GONE);
                    // Saving needs at least one visible item; if there is none, a toast says there
                    // is nothing to save.
                    boolean hasDrawn = false;
                    for(ScaleBaseView item: items)
                    {
                        if(item.getVisibility() == View.VISIBLE)
                        {
                            hasDrawn = true;
                            break;
                        }
                    }
                    if(hasDrawn)
                    {
                        final EditText editText = new EditText(DrawnTopologyActivity.this);
                        editText.setTextColor(Color.BLACK);
                        editText.setGravity(Gravity.CENTER);
                        editText.setSingleLine();
                        fileNameDialog = new AlertDialog.Builder(DrawnTopologyActivity.this)
                                .setView(editText)
                                .setTitle("请输入文件名")
                                .setPositiveButton(android.R.string.ok, null)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();
                        fileNameDialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(DialogInterface dialog)
                            {
                                editText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, 0);
                                // The OK handler is attached after the dialog shows so that
                                // invalid names can be refused without the dialog closing.
                                Button ok = fileNameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                ok.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    @SuppressLint("StaticFieldLeak")
                                    public void onClick(View v)
                                    {
                                        final String fileName = editText.getText().toString();
                                        // An empty name is refused. A name whose ".jpg" already
                                        // exists in the topology directory is refused as a
                                        // duplicate; only the ".jpg" is checked.
                                        if(TextUtils.isEmpty(fileName))
                                        {
                                            Toast.makeText(DrawnTopologyActivity.this, "文件名不可为空", Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            File dirFile = ensureDirectory(FileUtils.TOPOLOGY_DIR);
                                            if(new File(dirFile, fileName + ".jpg").exists())
                                            {
                                                Toast.makeText(DrawnTopologyActivity.this, "文件名重复", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                fileNameDialog.dismiss();
                                                progressDialog.setMessage("正在保存，请等待...");
                                                progressDialog.show();
                                                // Renders drawArea into a bitmap at its unscaled
                                                // layout size. View.draw paints the view in its own
                                                // coordinates, so the current zoom and pan do not
                                                // affect the snapshot.
                                                snapshotBitmap = Bitmap.createBitmap(drawArea.getWidth(), drawArea.getHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(snapshotBitmap);
                                                drawArea.draw(canvas);
                                                // 没有底图，收缩图片
                                                if(backgroundView == null)
                                                {
                                                    int left = snapshotBitmap.getWidth();
                                                    int top = snapshotBitmap.getHeight();
                                                    int right = 0;
                                                    int bottom = 0;
                                                    for(ScaleBaseView item: items)
                                                    {
                                                        left = Math.min(left, item.getLeft());
                                                        top = Math.min(top, item.getTop());
                                                        right = Math.max(right, item.getRight());
                                                        bottom = Math.max(bottom, item.getBottom());
                                                    }
                                                    left = Math.max(0, left);
                                                    top = Math.max(0, top);
                                                    right = Math.min(right, snapshotBitmap.getWidth());
                                                    bottom = Math.min(bottom, snapshotBitmap.getHeight());
                                                    snapshotBitmap = Bitmap.createBitmap(snapshotBitmap, left, top, right - left, bottom - top);
                                                }
                                                // Stamps a watermark from the stored username, or
                                                // the literal "null" when none is stored. With
                                                // centred alignment, x = width - textWidth/2 -
                                                // textSize puts the text's right edge one text size
                                                // from the right, and the baseline sits one text
                                                // size above the bottom.
                                                Paint paint = new Paint();
                                                paint.setColor(getResources().getColor(R.color.colorPrimary));
                                                paint.setTextAlign(Paint.Align.CENTER);
                                                canvas = new Canvas(snapshotBitmap);
                                                SharedPreferences prefs = getSharedPreferences("userinfo", MODE_PRIVATE);
                                                String text = prefs.getString("username", "null") + "的攻城宝绘制";
                                                canvas.drawText(text, snapshotBitmap.getWidth() - paint.measureText(text) / 2 - paint.getTextSize(), snapshotBitmap.getHeight() - paint.getTextSize(), paint);
                                                // Writes the JPEG at quality 100 on a worker thread
                                                // and then recycles the snapshot. With a background,
                                                // the background bitmap is also written as JPEG data
                                                // under the ".0" name. Any exception returns null,
                                                // which onPostExecute reports as a failed save.
                                                AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>()
                                                {
                                                    @Override
                                                    protected File doInBackground(Void... params)
                                                    {
                                                        File dirFile = ensureDirectory(FileUtils.TOPOLOGY_DIR);
                                                        savedFile = new File(dirFile, fileName + ".jpg");
                                                        try
                                                        {
                                                            FileOutputStream fos = new FileOutputStream(savedFile);
                                                            snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                            fos.flush();
                                                            fos.close();
                                                            snapshotBitmap.recycle();
                                                            if(backgroundView != null)
                                                            {
                                                                File backgroundFile = new File(dirFile, fileName + ".0");
                                                                FileOutputStream backgroundOut = new FileOutputStream(backgroundFile);
                                                                backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 100, backgroundOut);
                                                                backgroundOut.flush();
                                                                backgroundOut.close();
                                                            }
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            e.printStackTrace();
                                                            return null;
                                                        }
                                                        return savedFile;
                                                    }

                                                    // Builds one line per visible item on the UI thread
                                                    // and serializes the list as the ".1" file. Errors
                                                    // here are only logged, so a save can leave a ".jpg"
                                                    // with no ".1"; loading then falls back to using
                                                    // that image as the background.
                                                    @Override
                                                    protected void onPostExecute(File result)
                                                    {
                                                        try
                                                        {
                                                            contentLines.clear();
                                                            for(ScaleBaseView item: items)
                                                            {
                                                                if(item.getVisibility() != View.VISIBLE)
                                                                {
                                                                    continue;
                                                                }
                                                                String line = null;
                                                                if(item instanceof DrawnTopologyView)
                                                                {
                                                                    DrawnTopologyView shapeView = (DrawnTopologyView) item;
                                                                    // ShapeView fields: itemId, centre x, centre y, half
                                                                    // the width, angle, flipCount. Example: endpoints
                                                                    // (100,100) and (300,260) give a centre of (200,180)
                                                                    // and a half width of 100. The loader reads these
                                                                    // six fields back in this order.
                                                                    line = "ShapeView " + shapeView.itemId + " " + (shapeView.endpoints[0].x + shapeView.endpoints[1].x) / 2 + " " + (shapeView.endpoints[0].y + shapeView.endpoints[1].y) / 2 + " " + Math.abs((shapeView.endpoints[0].x - shapeView.endpoints[1].x) / 2) + " " + shapeView.angle + " " + shapeView.flipCount;
                                                                    contentLines.add(line);
                                                                }
                                                                else if(item instanceof LineShapeView)
                                                                {
                                                                    LineShapeView lineView = (LineShapeView) item;
                                                                    // LineView fields: both endpoints, then paintColor,
                                                                    // which the loader parses as an integer.
                                                                    line = "LineView " + lineView.endpoints[0].x + " " + lineView.endpoints[0].y + " " + lineView.endpoints[1].x + " " + lineView.endpoints[1].y + " " + lineView.paintColor;
                                                                    contentLines.add(line);
                                                                }
                                                                else if(item instanceof AnnotationView)
                                                                {
                                                                    AnnotationView ovalView = (AnnotationView) item;
                                                                    // OvalView line: two corners, then text, then text
                                                                    // size. The size is the last token, so text
                                                                    // containing spaces is read back whole.
                                                                    line = "OvalView " + ovalView.corners[0].x + " " + ovalView.corners[0].y + " " + ovalView.corners[1].x + " " + ovalView.corners[1].y + " " + ovalView.text + " " + ovalView.textSize;
                                                                    contentLines.add(line);
                                                                }
                                                                else if(item instanceof TextRemarkView)
                                                                {
                                                                    TextRemarkView remarkView = (TextRemarkView) item;
                                                                    line = "RectFView " + remarkView.endpoints[0].x + " " + remarkView.endpoints[0].y + " " + remarkView.endpoints[1].x + " " + remarkView.endpoints[1].y + " " + remarkView.text + " " + remarkView.textSize;
                                                                    contentLines.add(line);
                                                                }
                                                                else if(item instanceof TextLabelView)
                                                                {
                                                                    TextLabelView labelView = (TextLabelView) item;
                                                                    // CharView fields: centre, text, colour, size. The
                                                                    // loader takes the colour and size from the end of
                                                                    // the line, because the text in between may contain
                                                                    // spaces.
                                                                    line = "CharView " + labelView.center.x + " " + labelView.center.y + " " + labelView.text + " " + labelView.textColor + " " + labelView.textSize;
                                                                    contentLines.add(line);
                                                                }
                                                            }
                                                            File dirFile = ensureDirectory(FileUtils.TOPOLOGY_DIR);
                                                            File contentFile = new File(dirFile, fileName + ".1");
                                                            FileOutputStream fileOut = new FileOutputStream(contentFile);
                                                            // Serializes the whole list as one object. The
                                                            // loader accepts only ArrayList and String classes,
                                                            // so this field's type must stay an ArrayList of
                                                            // String.
                                                            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
                                                            objectOut.writeObject(contentLines);
                                                            objectOut.flush();
                                                            objectOut.close();
                                                            fileOut.close();
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        // 完成
                                                        progressDialog.dismiss();
                                                        // 通知系统图库更新
                                                        if(result != null)
                                                        {
                                                            // 连接扫描器
                                                            if(!mediaScanner.isConnected())
                                                            {
                                                                // connect is asynchronous. The scan of savedFile
                                                                // starts in onMediaScannerConnected, and
                                                                // onScanCompleted disconnects, so the next save
                                                                // connects again.
                                                                mediaScanner.connect();
                                                            }
                                                            // 显示分享对话框
                                                            ShareDialogHelper shareDialogHelper = ShareDialogHelper.getInstance();
                                                            // Offers the saved JPEG for sharing, using a Uri
                                                            // built by FileUtils.toUri.
                                                            shareDialogHelper.createShareDialog(DrawnTopologyActivity.this, FileUtils.toUri(getApplicationContext(), result)).show();
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(DrawnTopologyActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                };
                                                task.execute();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        fileNameDialog.show();
                    }
                    else
                    {
                        Toast.makeText(DrawnTopologyActivity.this, "无需保存", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Creates the directory if needed and returns it either way. When creation fails, the writes
     * that follow fail inside their try blocks.
     */
    private File ensureDirectory(String path)
    {
        File file = new File(path);
        file.mkdirs();
        return file;
    }

    /**
     * Animates scaleX and scaleY together over 200 ms. Only the X animator's updates push each
     * frame's value to the items. Callers set the scale field to the end value first, because
     * centerCanvas reads that field when the animation ends.
     */
    private void animateScale(float start, float end)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(drawArea, "scaleX", start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                applyScaleToItems((Float) animation.getAnimatedValue());
            }
        });
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(drawArea, "scaleY", start, end);
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                centerCanvas();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        set.play(animator).with(animator2);
        set.setDuration(200);
        set.start();
    }

    /**
     * The single entry point for new items: it clears the old selection, adds the view on top,
     * records the item in items and in undoStack for undo, and marks it as selected so the next
     * deselectItem resets it.
     */
    private void addItem(ScaleBaseView item)
    {
        deselectItem();
        drawArea.addView(item);
        items.add(item);
        undoStack.add(item);
        selectedIndex = items.size() - 1;
    }

    /**
     * The parameter shadows the field, so an animated in-between value can be passed to the items.
     */
    private void applyScaleToItems(float scale)
    {
        for(ScaleBaseView item: items)
        {
            item.setSuperScale(scale);
        }
    }

    /**
     * Animates the translation so the scaled canvas either fills the viewport or is centred in it.
     * left is the gap between the viewport's left edge and the canvas's left edge; right is how
     * far the canvas's right edge extends past the viewport. Example: viewport width 1080, scaled
     * width 800, left 100 gives right -180, so the canvas shifts by (100-180)/2 = -40, leaving a
     * 140-pixel margin on each side.
     */
    private void centerCanvas()
    {
        int[] locationOnScreen = new int[2];
        drawArea.getLocationOnScreen(locationOnScreen);
        float width = drawArea.getWidth() * scale;
        float height = drawArea.getHeight() * scale;
        float left = locationOnScreen[0];
        float top = locationOnScreen[1] - viewportTop;
        float right = left + width - viewportWidth;
        float bottom = top + height - viewportHeight;
        float startX = drawArea.getTranslationX();
        float startY = drawArea.getTranslationY();
        float endX = Float.NaN;
        float endY = Float.NaN;
        // A gap on the left: a canvas wider than the viewport (right > left, since right - left
        // equals the scaled width minus the viewport width) is aligned to the left edge; a
        // narrower one is centred.
        if(left > 0)
        {
            if(right > left)
            {
                endX = startX - left;
            }
            else
            {
                endX = startX - (left + right) / 2;
            }
        }
        else if(right < 0)
        {
            if(right > left)
            {
                endX = startX - right;
            }
            else
            {
                endX = startX - (left + right) / 2;
            }
        }
        // Same rules vertically. top is measured from the viewport's top recorded in viewportTop.
        if(top > 0)
        {
            if(bottom > top)
            {
                endY = startY - top;
            }
            else
            {
                endY = startY - (top + bottom) / 2;
            }
        }
        else if(bottom < 0)
        {
            if(bottom > top)
            {
                endY = startY - bottom;
            }
            else
            {
                endY = startY - (top + bottom) / 2;
            }
        }
        // NaN means no edge needed adjusting, so the current translation is kept. A target of 0
        // is a real one: the centred position of a canvas that fits.
        endX = Float.isNaN(endX) ? startX : endX;
        endY = Float.isNaN(endY) ? startY : endY;
        // 执行动画
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(drawArea, "translationX", startX, endX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(drawArea, "translationY", startY, endY);
        AnimatorSet set = new AnimatorSet();
        set.play(animatorX).with(animatorY);
        set.setDuration(200);
        set.start();
    }

    /**
     * A zoom outside the limits animates back to the nearest limit, and the animation's end
     * recentres the canvas. Example: 1.3 with a max of 1 animates from 1.3 to 1. A zoom within the
     * limits is left as it is and the canvas is only recentred.
     */
    private void clampScale()
    {
        float oldScale = scale;
        // 缩放大了或小了
        if(scale < minScale)
        {
            scale = minScale;
        }
        else if(scale > maxScale)
        {
            scale = maxScale;
        }
        // 未超出范围
        else
        {
            // 平移
            if(oldScale == scale)
            {
                centerCanvas();
            }
            // 动态变形
            else
            {
                animateScale(oldScale, scale);
            }
            return;
        }
        // 动态变形
        animateScale(oldScale, scale);
    }

    /**
     * Removes every child view, the background included, and empties both lists. The
     * replace-background flow calls this before setupCanvasLayout resizes the canvas.
     */
    private void clearCanvas()
    {
        drawArea.removeAllViews();
        backgroundView = null;
        items.clear();
        undoStack.clear();
        selectedIndex = -1;
    }

    /**
     * Leaves at once when items is empty. Otherwise a confirmation is shown, built on first use.
     * Items hidden by undo still count, so undoing everything still asks.
     */
    private void confirmExit()
    {
        if(items.size() == 0)
        {
            finish();
        }
        else
        {
            if(exitDialog == null)
            {
                TextView textView = new TextView(this);
                textView.setText("注意：此操作不会保存当前的绘制！");
                textView.setGravity(Gravity.CENTER);
                exitDialog = new AlertDialog.Builder(this)
                        .setView(textView)
                        .setTitle("是否取消当前绘制")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .create();
            }
            exitDialog.show();
        }
    }

    /**
     * Passes false to setEnableEdit on the selected item. A line is then moved back to the bottom
     * of the drawing order, just above the background at index 0 if one exists, so lines stay
     * beneath the other items once they are no longer selected.
     */
    private void deselectItem()
    {
        if(selectedIndex == -1)
        {
            return;
        }
        // 之前被选中的item
        ScaleBaseView itemToDeselect= items.get(selectedIndex);
        itemToDeselect.setEnableEdit(false);
        // 重置线优先级
        if(itemToDeselect instanceof LineShapeView)
        {
            drawArea.removeView(itemToDeselect);
            if(backgroundView != null)
            {
                drawArea.addView(itemToDeselect, 1);
            }
            else
            {
                drawArea.addView(itemToDeselect, 0);
            }
        }
        selectedIndex = -1;
    }

    /**
     * Makes the blank canvas a square with sides twice the longer screen side, with no
     * translation, the pivot at its centre, and a scale of 1. Example: a 1080 by 1920 display and
     * a 1080 by 1600 viewport give a side of 3840, min 0.28125 and mid 0.640625. The viewport
     * fields must already be measured.
     */
    private void setupCanvasLayout()
    {
        int size = 2 * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        maxScale = 1;
        minScale = Math.min(viewportWidth, viewportHeight) / size;
        midScale = (maxScale + minScale) / 2;
        canvasParams = (FrameLayout.LayoutParams) drawArea.getLayoutParams();
        canvasParams.width = size;
        canvasParams.height = size;
        drawArea.setTranslationX(0);
        drawArea.setTranslationY(0);
        drawArea.setLayoutParams(canvasParams);
        scale = maxScale;
        drawArea.setPivotX(size / 2);
        drawArea.setPivotY(size / 2);
        drawArea.setScaleX(maxScale);
        drawArea.setScaleY(maxScale);
        drawArea.getLocationOnScreen(canvasLocation);
    }

    /**
     * Every exit reports RESULT_OK, then plays the slide-out transition.
     */
    @Override
    public void finish()
    {
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Applies a default Configuration. Below API 17 it updates the activity's resources in place;
     * from API 17 it passes the configuration to createConfigurationContext. The Resources from
     * super is returned in both cases.
     */
    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            createConfigurationContext(configuration);
        }
        else
        {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the canvas untouched.
        if(resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch(requestCode)
        {
            case 5:
                // Gallery results use the Uri's path when it names an existing file and otherwise
                // ask FileUtils to resolve the Uri to a path.
                photoUri = data.getData();
                backgroundPath = photoUri.getPath();
                if(!new File(backgroundPath).exists())
                {
                    backgroundPath = FileUtils.getPathFromUri(this, photoUri);
                }
                break;
            case 6:
                backgroundPath = cameraFile.getPath();
                break;
            case 7:
                backgroundPath = DrawnHandActivity.lastSavedFile.getPath();
                break;
        }
        // One existence check covers all three sources before any decoding starts.
        if(!new File(backgroundPath).exists())
        {
            Toast.makeText(this, "获取底图失败！", Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog.setMessage("图片加载中，请等待...");
        progressDialog.show();
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Decodes on a worker thread with requested bounds of 4096 by 4096. A null result
                // is reported as a failure to load the background.
                backgroundBitmap = BitmapUtils.decodeSampledBitmap(backgroundPath, 4096, 4096);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if(backgroundBitmap == null)
                {
                    progressDialog.dismiss();
                    Toast.makeText(DrawnTopologyActivity.this, "获取底图失败！", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Resizes the canvas to the bitmap, centred in its parent with no translation,
                    // and puts the image at child index 0 under all items. Zoom starts at min,
                    // which fits the whole image. Example: viewport 1080 by 1600 and bitmap 3000
                    // by 2000 give min 0.36, mid 0.72 and max 1.44.
                    canvasParams = (FrameLayout.LayoutParams) drawArea.getLayoutParams();
                    int width = backgroundBitmap.getWidth();
                    int height = backgroundBitmap.getHeight();
                    canvasParams.gravity = Gravity.CENTER;
                    canvasParams.width = width;
                    canvasParams.height = height;
                    drawArea.setLayoutParams(canvasParams);
                    drawArea.setTranslationX(0);
                    drawArea.setTranslationY(0);
                    drawArea.getLocationOnScreen(canvasLocation);
                    backgroundView = new NoTouchImageView(DrawnTopologyActivity.this);
                    drawArea.addView(backgroundView, 0);
                    backgroundView.setImageBitmap(backgroundBitmap);
                    minScale = Math.min(viewportWidth / width, viewportHeight / height);
                    midScale = 2 * minScale;
                    maxScale = 4 * minScale;
                    scale = minScale;
                    drawArea.setPivotX(width / 2);
                    drawArea.setPivotY(height / 2);
                    drawArea.setScaleX(scale);
                    drawArea.setScaleY(scale);
                    progressDialog.dismiss();
                }
            }
        };
        task.execute();
    }

    /**
     * Builds the toolbar, the button listeners and the two grids. The layout listener removes
     * itself first, so it runs only once even though setupCanvasLayout triggers another layout
     * pass. The lists and defaults are created here, before any touch or resume can use them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawn_topology);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawn_topology);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(clickListener);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        drawArea = (FrameLayout) findViewById(R.id.frameLayoutDrawn);
        drawArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                drawArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewportWidth = drawArea.getWidth();
                viewportHeight = drawArea.getHeight();
                int[] location = new int[2];
                drawArea.getLocationOnScreen(location);
                viewportTop = location[1];
                setupCanvasLayout();
            }
        });
        drawArea.setOnTouchListener(touchListener);
        photoButton = (ImageButton) findViewById(R.id.ib_photo_drawn_topology);
        photoButton.setOnClickListener(clickListener);
        ImageButton saveButton = (ImageButton) findViewById(R.id.ib_save_drawn_topology);
        saveButton.setOnClickListener(clickListener);
        ImageButton undoButton = (ImageButton) findViewById(R.id.ib_undo_drawn_topology);
        undoButton.setOnClickListener(clickListener);
        ImageButton lineButton = (ImageButton) findViewById(R.id.ib_line_drawn_topology);
        lineButton.setOnClickListener(clickListener);
        ImageButton graphButton = (ImageButton) findViewById(R.id.ib_graphs_drawn_topology);
        graphButton.setOnClickListener(clickListener);
        ImageButton shapeButton = (ImageButton) findViewById(R.id.ib_shape_drawn_topology);
        shapeButton.setOnClickListener(clickListener);
        List<HashMap<String, Object>> graphList = new ArrayList<>();
        for(int i = 0; i < graphLabels.length; i++)
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemImage", graphIcons[i]);
            map.put("ItemText", graphLabels[i]);
            graphList.add(map);
        }
        graphGrid = (GridView) findViewById(R.id.gv_drawn_topology_drawn);
        // SimpleAdapter binds each map's "ItemImage" and "ItemText" values to the views with those
        // ids in the item layout.
        SimpleAdapter graphAdapter = new SimpleAdapter(this, graphList, R.layout.layout_shape_item, new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});
        graphGrid.setAdapter(graphAdapter);
        graphGrid.setOnItemClickListener(gridItemListener);
        List<HashMap<String, Object>> shapeList = new ArrayList<>();
        for(int i = 0; i < nodeLabels.length; i++)
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemImage", nodeIcons[i]);
            Log.e(nodeLabels[i].toString(), String.valueOf(nodeIcons[i]));
            map.put("ItemText", nodeLabels[i]);
            shapeList.add(map);
        }
        shapeGrid = (GridView) findViewById(R.id.gv_drawn_topology_shape);
        SimpleAdapter shapeAdapter = new SimpleAdapter(this, shapeList, R.layout.layout_shape_item, new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});
        shapeGrid.setAdapter(shapeAdapter);
        shapeGrid.setOnItemClickListener(gridItemListener);
        // The activity is its own scanner client: connecting leads to onMediaScannerConnected, and
        // finishing a scan leads to onScanCompleted.
        mediaScanner = new MediaScannerConnection(this, this);
        // 数组
        items = new ArrayList<>();
        undoStack = new ArrayList<>();
        touchDownPoint = new PointF();
        // 默认值
        toolMode = -1;
        selectedIndex = -1;
        // 属性
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        contentLines = new ArrayList<>();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The back key goes through the same confirmation as the toolbar's navigation button and
        // is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            confirmExit();
            return true;
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onMediaScannerConnected()
    {
        // savedFile is set by the save task before it connects, so the scan targets the file that
        // was just written.
        mediaScanner.scanFile(savedFile.getPath(), "image/*");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onResume()
    {
        super.onResume();
        final String filename = getIntent().getStringExtra("filename");
        // This runs on every resume, including returns from the camera, gallery and hand-drawing
        // screens. Loading only while the item list is empty keeps those returns from adding the
        // saved items a second time, and the name is taken from the intent once read, so a canvas
        // cleared for a new background does not get the saved drawing back either.
        if(filename == null || !items.isEmpty())
        {
            return;
        }
        getIntent().removeExtra("filename");
        progressDialog.setMessage("加载中，请等待...");
        progressDialog.show();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // Clearing first means a missing ".1" leaves the list empty, which triggers
                    // the fallback below.
                    contentLines.clear();
                    File dirFile = ensureDirectory(FileUtils.TOPOLOGY_DIR);
                    File backgroundFile = new File(dirFile, filename + ".0");
                    if(backgroundFile.exists())
                    {
                        backgroundBitmap = BitmapFactory.decodeFile(backgroundFile.getPath());
                    }
                    File contentFile = new File(dirFile, filename + ".1");
                    if(contentFile.exists())
                    {
                        FileInputStream fis = new FileInputStream(contentFile);
                        // resolveClass accepts only the ArrayList and String class names and
                        // throws InvalidClassException for any other class. That exception lands
                        // in the catch below, which skips the image fallback.
                        ObjectInputStream ois = new ObjectInputStream(fis)
                        {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                            {
                                String className = desc.getName();
                                if(!ArrayList.class.getName().equals(className) && !String.class.getName().equals(className))
                                {
                                    throw new InvalidClassException(className, "Unexpected class in drawing data");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        contentLines = (List<String>) ois.readObject();
                        Log.e("画图", contentLines.toString());
                        ois.close();
                        fis.close();
                    }
                    // 没有图形数据时以保存的图片为底图
                    if(contentLines.isEmpty())
                    {
                        File jpgFile = new File(dirFile, filename + ".jpg");
                        if(jpgFile.exists())
                        {
                            backgroundBitmap = BitmapFactory.decodeFile(jpgFile.getPath());
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // Installs a loaded background the same way onActivityResult does, so the items
                // added below land on a canvas of the image's size.
                if(backgroundBitmap != null)
                {
                    canvasParams = (FrameLayout.LayoutParams) drawArea.getLayoutParams();
                    int width = backgroundBitmap.getWidth();
                    int height = backgroundBitmap.getHeight();
                    canvasParams.gravity = Gravity.CENTER;
                    canvasParams.width = width;
                    canvasParams.height = height;
                    drawArea.setLayoutParams(canvasParams);
                    drawArea.setTranslationX(0);
                    drawArea.setTranslationY(0);
                    drawArea.getLocationOnScreen(canvasLocation);
                    backgroundView = new NoTouchImageView(DrawnTopologyActivity.this);
                    drawArea.addView(backgroundView, 0);
                    backgroundView.setImageBitmap(backgroundBitmap);
                    minScale = Math.min(viewportWidth / width, viewportHeight / height);
                    midScale = 2 * minScale;
                    maxScale = 4 * minScale;
                    scale = minScale;
                    drawArea.setPivotX(width / 2);
                    drawArea.setPivotY(height / 2);
                    drawArea.setScaleX(scale);
                    drawArea.setScaleY(scale);
                }
                for(String line: contentLines)
                {
                    // Each line is one item as space-separated tokens with the type tag first. The
                    // field order must match the writers in the save task exactly. Text may contain
                    // spaces, so it is every token between the fields before it and those after it,
                    // joined again. An item whose text is empty is written with two spaces in a
                    // row. split(" ") then yields "" in that slot, which joins back to "".
                    String[] param = line.split(" ");
                    for(int i = 0; i < param.length; i++)
                    {
                        Log.e("画图", param[i]);
                    }
                    ScaleBaseView loadedItem = null;
                    // The tag is found with contains and checked in this order, so the first tag
                    // that appears anywhere in the line decides the type.
                    if(line.contains("ShapeView"))
                    {
                        // Parses the six ShapeView fields in the order the save wrote them; a
                        // constant 1 goes in the position where creation passes the scale.
                        loadedItem = new DrawnTopologyView(DrawnTopologyActivity.this, Integer.valueOf(param[1]), Float.valueOf(param[2]), Float.valueOf(param[3]), Float.valueOf(param[4]), 1, Float.valueOf(param[5]), Integer.valueOf(param[6]));
                    }
                    else if(line.contains("LineView"))
                    {
                        loadedItem = new LineShapeView(DrawnTopologyActivity.this, Float.valueOf(param[1]), Float.valueOf(param[2]), Float.valueOf(param[3]), Float.valueOf(param[4]), scale, Integer.valueOf(param[5]));
                    }
                    else if(line.contains("OvalView"))
                    {
                        // A line with more than six tokens holds text from token 5 to the one
                        // before last, with the size last. Example: "OvalView 1 2 3 4 two words
                        // 12" gives "two words" and 12. Empty text leaves an empty token at index
                        // 5 that joins back to "".
                        loadedItem = new AnnotationView(DrawnTopologyActivity.this, Float.valueOf(param[1]), Float.valueOf(param[2]), Float.valueOf(param[3]), Float.valueOf(param[4]), scale, param.length > 6 ? TextUtils.join(" ", Arrays.copyOfRange(param, 5, param.length - 1)) : param.length > 5 ? param[5] : "", param.length > 6 ? Float.valueOf(param[param.length - 1]) : 0);
                    }
                    else if(line.contains("RectFView"))
                    {
                        loadedItem = new TextRemarkView(DrawnTopologyActivity.this, Float.valueOf(param[1]), Float.valueOf(param[2]), Float.valueOf(param[3]), Float.valueOf(param[4]), scale, param.length > 6 ? TextUtils.join(" ", Arrays.copyOfRange(param, 5, param.length - 1)) : param.length > 5 ? param[5] : "", param.length > 6 ? Float.valueOf(param[param.length - 1]) : 0);
                    }
                    else if(line.contains("CharView"))
                    {
                        // Text runs from token 3 to the third-from-last; colour and size are the
                        // last two. Example: "CharView 10.0 20.0 hi there -16777216 30.0" gives
                        // "hi there", black and 30.
                        loadedItem = new TextLabelView(DrawnTopologyActivity.this, Float.valueOf(param[1]), Float.valueOf(param[2]), scale, TextUtils.join(" ", Arrays.copyOfRange(param, 3, param.length - 2)), Integer.valueOf(param[param.length - 2]), Float.valueOf(param[param.length - 1]));
                    }
                    else
                    {
                        continue;
                    }
                    // addItem also pushes each loaded item onto undoStack, so undo can hide loaded
                    // items one by one, last first.
                    addItem(loadedItem);
                }
                // Clears the selection left by the last addItem so that no loaded item remains
                // marked as selected.
                deselectItem();
                progressDialog.dismiss();
            }
        };
        task.execute();
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // Disconnecting after each scan lets the next save's connect call trigger a new scan.
        if(mediaScanner.isConnected())
        {
            mediaScanner.disconnect();
        }
    }
}
