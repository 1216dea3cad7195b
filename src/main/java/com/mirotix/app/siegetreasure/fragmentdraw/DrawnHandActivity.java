/*
 * Runs a vector sketch screen on a SurfaceView. The checked toolbar button sets a drawing mode,
 * touch events build a Path, and on finger-up the stroke becomes control points, a bounding box
 * and snap samples, stored under the next integer index in parallel SparseArrays. Selecting a
 * shape shows icon hot zones that redraw rebuilds every frame and ACTION_DOWN hit-tests. Deletion
 * only records the index, and undo walks the history arrays backwards. Saving renders the visible
 * shapes into a white JPEG on a background task, then hands the file to the media scanner.
 * setupCanvas, run on the first surfaceCreated, must precede redraw.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import app.gallery.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DrawnHandActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * shapeTypes stores the mode that was active when a shape was made, so these values double as
     * shape kinds. MODE_IDLE (0) is also reused as the "no action" value of actionState.
     */
    private static int MODE_IDLE = 0;                                              // Drawn Hand 模式 空闲
    private static int MODE_POLYGON = 1;                                           // Drawn Hand 模式 多边形
    private static int MODE_RECT = 2;                                              // Drawn Hand 模式 矩形
    private static int MODE_OVAL = 3;                                              // Drawn Hand 模式 椭圆
    private static int MODE_CURVE = 5;                                             // Drawn Hand 模式 曲线
    private static int MODE_BROKEN = 6;                                            // Drawn Hand 模式 折线
    private static int MODE_LINE = 7;                                              // Drawn Hand 模式 线
    private static int MODE_TEXT = 8;                                              // Drawn Hand 模式 文字
    private static int MODE_SELECT = 9;                                            // Drawn Hand 模式 选择

    /**
     * These are kept apart from the mode values (10 to 15) because they live in actionState. That
     * state is chosen on ACTION_DOWN from the icon or handle the finger lands on, and it then
     * steers ACTION_MOVE and ACTION_UP.
     */
    private static int ACTION_DELETE = 10;                                          // 绘画操作 删除
    private static int ACTION_MOVE = 11;                                            // 绘画操作 移动
    private static int ACTION_ZOOM = 12;                                            // 绘画操作 缩放
    private static int ACTION_DRAG_POINT = 13;                                      // 绘画操作 拖动顶点
    private static int ACTION_REMARK = 14;                                          // 绘画操作 批注
    private static int ACTION_PAINT = 15;                                           // 绘画操作 字体风格

    /**
     * historyKinds holds one of these at each history position, and historyShapes holds the shape
     * index at the same position. Undo reads the pair just below historyCount.
     */
    private static int HISTORY_DELETE = 1;                                          // 历史记录操作 删除
    private static int HISTORY_CREATE = 2;                                          // 历史记录操作 创建

    /**
     * These sizes are all zero until setupCanvas derives them from the display width. With a 1080
     * px width, integer division gives 30, 43, 54 and 72 for the text sizes, 54 for SAMPLE_STEP,
     * 154 for HANDLE_OFFSET and 30 for TOUCH_RADIUS. Being static, they are shared by every
     * instance of the activity.
     */
    private static int TEXT_SIZE_SMALL;                                             // 绘画参数 文字大小 小
    private static int TEXT_SIZE_MEDIUM;                                            // 绘画参数 文字大小 中
    private static int TEXT_SIZE_LARGE;                                             // 绘画参数 文字大小 大
    private static int TEXT_SIZE_XLARGE;                                            // 绘画参数 文字大小 超大
    private static int SAMPLE_STEP;                                                 // 采样点间隔
    private static int HANDLE_OFFSET;                                               // 箭头偏移量
    private static int TOUCH_RADIUS;                                                // 触摸半径

    /**
     * Written by the save task's background thread, and read again in onMediaScannerConnected to
     * name the file to scan.
     */
    public static File lastSavedFile;                                               // 最后一次文件保存路径
    protected MediaScannerConnection mediaScanner;                                  // Media扫描器

    private Toolbar toolbar;                                                        // 标题栏
    private SurfaceView surfaceView;                                                // Drawn Hand 界面
    private SurfaceHolder surfaceHolder;                                            // Drawn Hand Holder
    private View paintEditView;                                                     // Drawn Hand 文字样式 对话框视图
    private AlertDialog sidesDialog;                                                // Drawn Hand 边数选择 对话框
    private AlertDialog remarkDialog;                                               // Drawn Hand 批注 对话框
    private AlertDialog textDialog;                                                 // Drawn Hand 文字输入 对话框
    private AlertDialog paintDialog;                                                // Drawn Hand 设置文字风格 对话框
    private AlertDialog fileNameDialog;                                             // Drawn Hand 文件保存 对话框
    private Dialog exitDialog;                                                      // Drawn Hand 取消当前绘制 对话框
    private RadioGroup toolGroup;                                                   // Drawn Hand 工具栏
    private Canvas canvas;                                                          // 画布
    private Bitmap backgroundBitmap;                                                // Drawn Hand 背景
    private Bitmap exportBitmap;                                                    // 保存到文件 Bitmap
    private Bitmap remarkIcon;                                                      // Drawn Hand 矢量操作图标 批注
    private Bitmap deleteIcon;                                                      // Drawn Hand 矢量操作图标 删除
    private Bitmap moveIcon;                                                        // Drawn Hand 矢量操作图标 移动
    private Bitmap zoomIcon;                                                        // Drawn Hand 矢量操作图标 尺寸
    private Bitmap paintIcon;                                                       // Drawn Hand 矢量操作图标 字体风格
    private int buttonWidth;                                                        // 操作图标宽度
    private int buttonHeight;                                                       // 操作图标高度

    private EditText sidesInput;                                                    // Drawn Hand 边数选择 输入框

    private EditText remarkInput;                                                   // Drawn Hand 批注 输入框

    private EditText textInput;                                                     // Drawn Hand 文字输入 输入框

    private EditText fileNameInput;                                                 // Drawn Hand 文件保存 输入框

    /**
     * Left as the identity, so the background bitmap is drawn unscaled at the origin.
     */
    private Matrix matrix = new Matrix();                                           // 屏幕矩阵

    private Paint strokePaint = new Paint();                                        // 画笔 线条颜色
    private Paint redPaint = new Paint();                                           // 画笔 红色线条
    private Paint fillPaint = new Paint();                                          // 画笔 红色掩码
    private Paint dashPaint = new Paint();                                          // 画笔 虚线
    private Paint clearPaint = new Paint();                                         // 画笔 清空
    /**
     * Holds the very Paint stored in shapePaints, so the style dialog changes a text shape's look
     * by mutating that object in place.
     */
    private Paint currentPaint;                                                     // 当前画笔， 用于选择文字样式时设置画笔

    private float[] center = new float[2];                                          // 屏幕中心
    private float[] posTan = new float[2];                                          // PathMeasure获取点坐标
    /**
     * Shared scratch values. updateShapeBounds and computeAllBounds build extents in them and
     * redraw reuses them to place icons, so nothing read here carries meaning between those calls.
     */
    private float minX;                                                             // 最小X坐标
    private float maxX;                                                             // 最大X坐标
    private float minY;                                                             // 最小Y坐标
    private float maxY;                                                             // 最大Y坐标
    /**
     * Previous touch position. ACTION_MOVE handlers move things by the difference from it and then
     * advance it, and ACTION_DOWN resets it to the press point.
     */
    private float lastX;                                                            // 上一个点X坐标
    private float lastY;                                                            // 上一个点Y坐标
    private float downX;                                                            // 手指按下时X坐标
    private float downY;                                                            // 手指按下时Y坐标
    private float upX;                                                              // 手指松开时X坐标
    private float upY;                                                              // 手指松开时Y坐标
    private float curX;                                                             // 当前X坐标
    private float curY;                                                             // 当前Y坐标
    /**
     * Scratch path, reset before each use. Sampling builds one segment in it at a time, and the
     * export copies each shape's path into it before shifting it.
     */
    private Path segmentPath = new Path();                                          // 临时路径 用于线段采样和导出
    private Path currentPath;                                                       // 当前图形
    private PointF tempPoint;                                                       // 临时点
    private PointF dragPoint;                                                       // 拖动点
    private RectF workRect;                                                         // 工作矩形 用于计算图形包围盒

    private RectF remarkArea = new RectF();                                         // 批注点击区域
    private RectF deleteArea = new RectF();                                         // 删除点击区域
    private RectF moveArea = new RectF();                                           // 移动点击区域
    private RectF zoomArea = new RectF();                                           // 尺寸点击区域
    private RectF paintArea = new RectF();                                          // 字体风格 点击区域
    private RectF tempRect = new RectF();                                           // 临时矩形
    private RectF handleArea = new RectF();                                         // 引导点 矩形
    private RectF selectedBounds;                                                   // 选中状态包围盒
    private PathMeasure pathMeasure = new PathMeasure();                            // PathMeasure
    private float pathLength;                                                       // 路径长度

    /**
     * Usually a reference to a list stored in shapePoints, not a copy, so changes through it
     * change the stored shape. redraw's guide drawing reads it as the selected shape's points.
     */
    private ArrayList<PointF> currentPoints;                                        // 当前点列表
    private ArrayList<PointF> sampledPoints;                                        // 当前采样点列表
    private PointF segmentStart = new PointF();                                     // 曲线临时点
    private PointF segmentEnd = new PointF();                                       // 曲线临时点
    /**
     * Coordinates of the neighbouring vertices of the point being dragged: top/left come from the
     * previous vertex and bottom/right from the next. A press on the handle sets all four to
     * -1000, so no guide can attract the point before they are computed.
     */
    private float guideLeftX;                                                       // 引导线X坐标
    private float guideTopY;                                                        // 引导线Y坐标
    private float guideRightX;                                                      // 引导线X坐标
    private float guideBottomY;                                                     // 引导线Y坐标

    private int mode;                                                               // Drawn Hand 模式
    private int actionState;                                                        // 绘画操作状态
    private int shapeCount;                                                         // 图形数量
    /**
     * 0 until setupCanvas has run, then 1. surfaceCreated uses it to build the canvas once and
     * only repaint on later surface recreations.
     */
    private int surfaceReady;                                                       // Drawn Hand 界面是否初始化
    private String inputText;                                                       // 输入文本
    private int sideCount;                                                          // 多边形边数
    /**
     * -1 means nothing is selected. Otherwise it is the index into the shape arrays of the shape
     * outlined in red.
     */
    private int selectedIndex = -1;                                                 // 选择图形 索引
    private int selectedPointIndex = -1;                                            // 选择点 索引
    private int selectedType;                                                       // 选中图形的类型
    private int historyCount;                                                       // 历史记录总数
    private boolean pointSelected;                                                  // 顶点选中状态
    private boolean showGuides;                                                     // 是否显示引导线
    /**
     * RadioGroup.clearCheck reports a change with id -1. Callers set this to false first, so the
     * listener swallows that one callback and resets the flag instead of running its switch.
     */
    private boolean acceptCheckChange = true;                                       // 为false时忽略下一次Check
    private boolean dragStarted;                                                    // 拖动是否开始
    /**
     * Becomes false once the dragged point snaps onto another shape's sample, which freezes the
     * point for the rest of that gesture. The next press on the handle re-arms it.
     */
    private boolean draggingPoint;                                                  // 拖动点是否可继续拖动

    /**
     * These arrays are parallel, keyed by shape index from 0 to shapeCount - 1. Each new shape
     * takes index shapeCount, which only grows after setupCanvas, and deleted shapes keep their
     * entries. Text shapes have bounds, points, text and paint but no path or samples.
     */
    private SparseArray<RectF> shapeBounds = new SparseArray<>();                   // Drawn Hand 图形包围盒 SparseArray
    private SparseArray<ArrayList<PointF>> shapePoints = new SparseArray<>();       // Drawn Hand 点 SparseArray
    private SparseArray<ArrayList<PointF>> shapeSamples = new SparseArray<>();      // Drawn Hand 采样点 SparseArray 用于碰撞检测
    private SparseArray<Path> shapePaths = new SparseArray<>();                     // Drawn Hand Path SparseArray
    private SparseArray<Integer> shapeTypes = new SparseArray<>();                  // Drawn Hand 图形类型 SparseArray
    /**
     * prevHits keeps the hits of the previous tap, filled only while something is selected, so a
     * repeated tap on the same spot can step through overlapping shapes. hitIndices holds the
     * current tap's hits in ascending index order.
     */
    private ArrayList<Integer> prevHits = new ArrayList<>();                        // Drawn Hand 上次点击命中索引
    private ArrayList<Integer> hitIndices = new ArrayList<>();
    private SparseArray<String> shapeTexts = new SparseArray<>();                   // Drawn Hand 文字 SparseArray
    private SparseArray<Paint> shapePaints = new SparseArray<>();                   // Drawn Hand 画笔 SparseArray

    /**
     * Deletion is soft: an index listed here is skipped by drawing, hit testing, snapping and
     * export, but keeps all its data. shapeCount == deletedIndices.size() therefore means nothing
     * is visible, which the exit and save paths test.
     */
    private ArrayList<Integer> deletedIndices = new ArrayList<>();                  // Drawn Hand 删除索引列表
    /**
     * Entries at positions at or above historyCount are stale after an undo, and the next recorded
     * action overwrites them.
     */
    private SparseArray<Integer> historyShapes = new SparseArray<>();               // Drawn Hand 历史操作图形 SparseArray
    private SparseArray<Integer> historyKinds = new SparseArray<>();                // Drawn Hand 历史操作类型 SparseArray
    /**
     * Filled during a vertex drag with the other visible non-text shapes whose padded bounds
     * contain the dragged point. Only their samples are tested for snapping.
     */
    private ArrayList<Integer> movingIndices = new ArrayList<>();                   // Drawn Hand 拖动点附近的图形索引

    private Rect textBounds = new Rect();                                           // Drawn Hand 文字包围盒

    /**
     * Starts as cancelled and becomes RESULT_OK after a successful save. The exit paths pass it to
     * setResult.
     */
    private int resultCode = Activity.RESULT_CANCELED;                              // 返回信号

    /**
     * redraw decodes all the icons together, so one null check covers them all. The background
     * exists only once the surface was first created.
     */
    private void releaseBitmaps() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();                                             // 释放背景图片资源
        }
        if (remarkIcon != null) {
            remarkIcon.recycle();                                                   // 释放图标资源
            deleteIcon.recycle();
            moveIcon.recycle();
            zoomIcon.recycle();
            paintIcon.recycle();
        }
    }

    /**
     * Euclidean distance; for example, from (0,0) to (3,4) it gives 5. It is used for the drag
     * dead zone and the minimum line length.
     */
    private double distance(float x1, float y1, float x2, float y2) {               // 点距计算
        float x = x1 - x2;
        float y = y1 - y2;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * mkdirs also returns false when the folder already exists. Its result is ignored, so the same
     * File comes back in either case.
     */
    private File ensureDirectory(String path) {                                     // 确保路径存在
        File file = new File(path);
        file.mkdirs();
        return file;
    }

    /**
     * Hits are judged against the stored bounding boxes, which are padded by TOUCH_RADIUS for most
     * shapes, not against the drawn outline. prevHits is refilled only while a shape is selected,
     * so with no selection the cycling check in ACTION_UP compares against an empty list.
     */
    private void collectHitShapes(float x, float y) {                               // 获取点击索引
        prevHits.clear();
        if (selectedIndex != -1) {
            prevHits.addAll(hitIndices);
        }
        hitIndices.clear();
        for (int i = 0; i < shapeCount; i++) {
            if (!deletedIndices.contains(i) && shapeBounds.get(i).contains(x, y)) {
                hitIndices.add(i);
            }
        }
    }

    /**
     * Only mode 0 is handled. The dialog is built once and kept. Its positive button returns the
     * current resultCode, so an earlier successful save still reports RESULT_OK when the user
     * leaves.
     */
    private void showExitConfirm(int mode) {                                        // 退出确认
        if (mode == 0) {
            if (exitDialog == null) {
                TextView messageView = new TextView(this);
                messageView.setText("注意：此操作不会保存当前的绘制！");
                messageView.setGravity(Gravity.CENTER);
                exitDialog = new AlertDialog.Builder(this)
                        .setView(messageView)
                        .setTitle("是否取消当前绘制")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(resultCode);
                                finish();
                            }
                        })
                        .create();
            }
            exitDialog.show();
        }
    }

    /**
     * This samples a path every SAMPLE_STEP along its length; the samples are the targets for
     * snapping. A final stretch shorter than one step gets no sample, so a 100 px path with a step
     * of 30 gives samples at 0, 30 and 60. Curves also get their exact end point.
     */
    private void sampleShapePath(int index, Path path) {                            // 路径采样
        sampledPoints = new ArrayList<>();
        pathMeasure.setPath(path, false);
        pathLength = pathMeasure.getLength();
        for (int i = 0; i < pathLength; i += SAMPLE_STEP) {
            if (pathLength - i >= SAMPLE_STEP) {
                pathMeasure.getPosTan(i, posTan, null);
                tempPoint = new PointF(posTan[0], posTan[1]);
                sampledPoints.add(tempPoint);
            }
        }
        // shapeTypes must already hold this index, since its Integer is unboxed for the
        // comparison. Every caller stores the type before sampling.
        if (shapeTypes.get(index) == MODE_CURVE) {
            pathMeasure.getPosTan(pathLength, posTan, null);
            tempPoint = new PointF(posTan[0], posTan[1]);
            sampledPoints.add(tempPoint);
        }
        shapeSamples.put(index, sampledPoints);
    }

    /**
     * Rewrites the four existing corner objects in place, in the order top-left, top-right,
     * bottom-right, bottom-left that addRectShape created. It leaves currentPoints on that list,
     * which the zoom handler then passes straight to sampleClosedShape.
     */
    private void setRectPoints(int index, RectF rect) {                             // 矩形顶点设置
        currentPoints = shapePoints.get(index);
        currentPoints.get(0).set(rect.left, rect.top);
        currentPoints.get(1).set(rect.right, rect.top);
        currentPoints.get(2).set(rect.right, rect.bottom);
        currentPoints.get(3).set(rect.left, rect.bottom);
    }

    /**
     * Samples an open polyline one segment at a time, so each segment restarts at distance 0 and
     * contributes its own start vertex, and the last vertex is added explicitly. Two points 100 px
     * apart with a step of 30 give samples at 0, 30 and 60, plus the end point at 100. A segment
     * shorter than one step contributes nothing, not even its start vertex.
     */
    private void sampleShapePoints(int index, ArrayList<PointF> points) {           // 点列表采样
        sampledPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            // segmentStart and segmentEnd become references to the list's points rather than
            // copies. They are only read here.
            segmentStart = points.get(i);
            if (i < points.size() - 1) {
                segmentEnd = points.get(i + 1);
                segmentPath.reset();
                segmentPath.moveTo(segmentStart.x, segmentStart.y);
                segmentPath.lineTo(segmentEnd.x, segmentEnd.y);
                pathMeasure.setPath(segmentPath, false);
                pathLength = pathMeasure.getLength();
                for (int j = 0; j < pathLength; j += SAMPLE_STEP) {
                    if (pathLength - j >= SAMPLE_STEP) {
                        pathMeasure.getPosTan(j, posTan, null);
                        tempPoint = new PointF(posTan[0], posTan[1]);
                        sampledPoints.add(tempPoint);
                    }
                }
            } else {
                tempPoint = new PointF(segmentStart.x, segmentStart.y);
                sampledPoints.add(tempPoint);
            }
        }
        shapeSamples.put(index, sampledPoints);
    }

    // 添加矩形
    private void addRectShape(int index, RectF rect) {
        shapeBounds.put(index, rect);
        shapeTypes.put(index, mode);
        currentPoints = new ArrayList<>();
        tempPoint = new PointF(rect.left, rect.top);
        currentPoints.add(tempPoint);
        tempPoint = new PointF(rect.right, rect.top);
        currentPoints.add(tempPoint);
        tempPoint = new PointF(rect.right, rect.bottom);
        currentPoints.add(tempPoint);
        tempPoint = new PointF(rect.left, rect.bottom);
        currentPoints.add(tempPoint);
        shapePoints.put(index, currentPoints);
    }

    // 闭合图形采样
    private void sampleClosedShape(int index, ArrayList<PointF> points) {
        sampledPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            segmentStart = points.get(i);
            segmentEnd = i < points.size() - 1 ? points.get(i + 1) : points.get(0);
            segmentPath.reset();
            segmentPath.moveTo(segmentStart.x, segmentStart.y);
            segmentPath.lineTo(segmentEnd.x, segmentEnd.y);
            pathMeasure.setPath(segmentPath, false);
            pathLength = pathMeasure.getLength();
            for (int j = 0; j < pathLength; j += SAMPLE_STEP) {
                if (pathLength - j >= SAMPLE_STEP) {
                    pathMeasure.getPosTan(j, posTan, null);
                    tempPoint = new PointF(posTan[0], posTan[1]);
                    sampledPoints.add(tempPoint);
                }
            }
        }
        shapeSamples.put(index, sampledPoints);
    }

    // 更新包围盒
    private void updateShapeBounds(int index, ArrayList<PointF> points) {
        PointF point;
        for (int i = 0; i < points.size(); i++) {
            point = points.get(i);
            segmentStart = point;
            curX = point.x;
            curY = point.y;
            if (i == 0) {
                minX = curX;
                maxX = curX;
                minY = curY;
                maxY = curY;
            } else {
                minX = minX < curX ? minX : curX;
                maxX = maxX > curX ? maxX : curX;
                minY = minY < curY ? minY : curY;
                maxY = maxY > curY ? maxY : curY;
            }
        }
        workRect = new RectF(minX - TOUCH_RADIUS, minY - TOUCH_RADIUS, maxX + TOUCH_RADIUS, maxY + TOUCH_RADIUS);
        shapeBounds.put(index, workRect);
    }

    // 计算包围盒
    private void computeAllBounds() {
        // The bounds start empty, so the result is the union of the visible shapes alone: shapes
        // spanning 100 to 700 on x give 100 to 700.
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (int i = 0; i < shapeCount; i++) {
            if (!deletedIndices.contains(i)) {
                minX = Math.min(shapeBounds.get(i).left, minX);
                maxX = Math.max(shapeBounds.get(i).right, maxX);
                minY = Math.min(shapeBounds.get(i).top, minY);
                maxY = Math.max(shapeBounds.get(i).bottom, maxY);
            }
        }
        // Save is offered only when a shape is visible, so the inverted starting values never
        // reach the export.
        workRect = new RectF(minX, minY, maxX, maxY);
    }

    // 界面重绘
    private void redraw() {
        // Icons are decoded on the first repaint and kept until onDestroy. The hot zones use the
        // zoom icon's size for every icon.
        if (remarkIcon == null) {
            remarkIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.remark);
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
            moveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.move);
            zoomIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.zoom);
            paintIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.paint);
            buttonWidth = zoomIcon.getWidth();
            buttonHeight = zoomIcon.getHeight();
        }
        // 清空画布并绘制背景
        canvas = surfaceHolder.lockCanvas();
        canvas.drawPaint(clearPaint);
        canvas.drawBitmap(backgroundBitmap, matrix, strokePaint);
        // 逐一绘制图形
        for (int i = 0; i < shapeCount; i++) {
            if (!deletedIndices.contains(i)) {
                if (shapeTypes.get(i) != MODE_TEXT) {
                    canvas.drawPath(shapePaths.get(i), strokePaint);
                } else {
                    // The baseline sits TOUCH_RADIUS above the bottom and the text starts
                    // TOUCH_RADIUS from the left, which undoes the padding added when the text's
                    // box was built.
                    canvas.drawText(shapeTexts.get(i), shapeBounds.get(i).left + TOUCH_RADIUS, shapeBounds.get(i).bottom - TOUCH_RADIUS, shapePaints.get(i));
                }
            }
        }
        // 绘制新建图形
        // A drawing tool that has not been used yet has no path at the new index.
        if ((mode == MODE_POLYGON || mode == MODE_RECT || mode == MODE_OVAL || mode == MODE_BROKEN || mode == MODE_CURVE || mode == MODE_LINE) && shapePaths.get(shapeCount) != null) {
            canvas.drawPath(shapePaths.get(shapeCount), strokePaint);
        }
        // 选中状态
        handleArea.setEmpty();
        remarkArea.setEmpty();
        deleteArea.setEmpty();
        moveArea.setEmpty();
        zoomArea.setEmpty();
        paintArea.setEmpty();
        // Non-text shapes get a red outline and their box, then either a zoom icon just outside
        // the top-right corner (rectangles and ovals) or a circle on every vertex (other shapes),
        // plus delete below-left and move below-right. Text gets its box and four corner icons:
        // remark top-left, delete bottom-left, move bottom-right and paint top-right.
        if (selectedIndex != -1) {
            selectedBounds = shapeBounds.get(selectedIndex);
            if (shapeTypes.get(selectedIndex) != MODE_TEXT) {
                canvas.drawPath(shapePaths.get(selectedIndex), redPaint);
                canvas.drawRect(selectedBounds, redPaint);
                for (int i = 0; i < shapePoints.get(selectedIndex).size(); i++) {
                    if (shapeTypes.get(selectedIndex) == MODE_RECT || shapeTypes.get(selectedIndex) == MODE_OVAL) {
                        minX = selectedBounds.right;
                        minY = selectedBounds.top - buttonHeight;
                        canvas.drawBitmap(zoomIcon, minX, minY, redPaint);
                        zoomArea.set(minX, minY, minX + buttonWidth, minY + buttonHeight);
                    } else {
                        canvas.drawCircle(shapePoints.get(selectedIndex).get(i).x, shapePoints.get(selectedIndex).get(i).y, TOUCH_RADIUS, redPaint);
                    }
                }
                minX = selectedBounds.left - buttonWidth;
                minY = selectedBounds.bottom;
                canvas.drawBitmap(deleteIcon, minX, minY, redPaint);
                deleteArea.set(minX, minY, minX + buttonWidth, minY + buttonHeight);
                minX = selectedBounds.right;
                minY = selectedBounds.bottom;
                canvas.drawBitmap(moveIcon, minX, minY, redPaint);
                moveArea.set(minX, minY, minX + buttonWidth, minY + buttonHeight);
            } else {
                canvas.drawRect(selectedBounds, redPaint);
                minX = selectedBounds.left;
                minY = selectedBounds.top;
                maxX = selectedBounds.right;
                maxY = selectedBounds.bottom;
                canvas.drawBitmap(remarkIcon, minX - buttonWidth, minY - buttonHeight, redPaint);
                remarkArea.set(minX - buttonWidth, minY - buttonHeight, minX, minY);
                canvas.drawBitmap(deleteIcon, minX - buttonWidth, maxY, redPaint);
                deleteArea.set(minX - buttonWidth, maxY, minX, maxY + buttonHeight);
                canvas.drawBitmap(moveIcon, maxX, maxY, redPaint);
                moveArea.set(maxX, maxY, maxX + buttonWidth, maxY + buttonHeight);
                canvas.drawBitmap(paintIcon, maxX, minY - buttonHeight, redPaint);
                paintArea.set(maxX, minY - buttonHeight, maxX + buttonWidth, minY);
            }
        }
        // 显示移动点
        if (pointSelected) {
            curX = dragPoint.x;
            curY = dragPoint.y;
            canvas.drawCircle(curX, curY, TOUCH_RADIUS, fillPaint);
            canvas.drawCircle(curX + HANDLE_OFFSET, curY + HANDLE_OFFSET, TOUCH_RADIUS * 2, redPaint);
            canvas.drawCircle(curX + HANDLE_OFFSET, curY + HANDLE_OFFSET, TOUCH_RADIUS * 2, fillPaint);
            canvas.drawLine(curX, curY, curX + HANDLE_OFFSET, curY + HANDLE_OFFSET, redPaint);
            handleArea.set(curX + HANDLE_OFFSET - TOUCH_RADIUS * 2, curY + HANDLE_OFFSET - TOUCH_RADIUS * 2, curX + HANDLE_OFFSET + TOUCH_RADIUS * 2, curY + HANDLE_OFFSET + TOUCH_RADIUS * 2);
        }
        // 显示引导线
        if (showGuides) {
            curX = surfaceView.getRight();
            curY = surfaceView.getBottom();
            if (selectedPointIndex > 0) {
                canvas.drawLine(0, guideTopY, curX, guideTopY, dashPaint);
                canvas.drawLine(guideLeftX, 0, guideLeftX, curY, dashPaint);
            }
            if (selectedPointIndex < currentPoints.size() - 1) {
                canvas.drawLine(0, guideBottomY, curX, guideBottomY, dashPaint);
                canvas.drawLine(guideRightX, 0, guideRightX, curY, dashPaint);
            }
            if (selectedType == MODE_POLYGON) {
                if (selectedPointIndex == 0) {
                    canvas.drawLine(0, guideTopY, curX, guideTopY, dashPaint);
                    canvas.drawLine(guideLeftX, 0, guideLeftX, curY, dashPaint);
                }
                if (selectedPointIndex == currentPoints.size() - 1) {
                    canvas.drawLine(0, guideBottomY, curX, guideBottomY, dashPaint);
                    canvas.drawLine(guideRightX, 0, guideRightX, curY, dashPaint);
                }
            }
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    // 搭建画布
    private void setupCanvas() {
        shapeCount = 0;                                                             // 图形数量清零
        historyCount = 0;                                                           // 历史记录清零
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();        // 获取屏幕宽度
        int windowHeight = surfaceView.getHeight();
        TEXT_SIZE_SMALL = windowWidth / 35;                                         // 设置文字大小
        TEXT_SIZE_MEDIUM = windowWidth / 25;
        TEXT_SIZE_LARGE = windowWidth / 20;
        TEXT_SIZE_XLARGE = windowWidth / 15;
        SAMPLE_STEP = windowWidth / 20;                                             // 设置采样间隔
        HANDLE_OFFSET = windowWidth / 7;                                            // 设置引导点、引导线偏移量
        TOUCH_RADIUS = windowWidth / 35;                                            // 设置触摸半径
        strokePaint.setStrokeWidth(windowWidth / 180);                              // 画笔设置
        redPaint.setStrokeWidth(windowWidth / 250);
        dashPaint.setStrokeWidth(windowWidth / 250);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{windowWidth / 70, windowWidth / 70}, 0));
        Bitmap tile = BitmapFactory.decodeResource(getResources(), R.mipmap.tile_bgm);
        // One extra column and row covers the partly filled edge: 1080 px over a 256 px tile gives
        // 4 + 1 = 5 columns, and the bitmap edge clips the last one.
        int screenXCount = windowWidth / tile.getWidth() + 1;                       // 平铺背景计算列数
        int screenYCount = surfaceView.getHeight() / tile.getHeight() + 1;          // 平铺背景计算行数
        backgroundBitmap = Bitmap.createBitmap(windowWidth, windowHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(backgroundBitmap);
        for (int i = 0; i < screenYCount; i++) {
            for (int j = 0; j < screenXCount; j++) {
                bitmapCanvas.drawBitmap(tile, tile.getWidth() * j, tile.getHeight() * i, null);
            }
        }
        tile.recycle();                                                             // 释放图片资源
        canvas = surfaceHolder.lockCanvas();
        canvas.drawBitmap(backgroundBitmap, matrix, null);
        surfaceHolder.unlockCanvasAndPost(canvas);
        center[0] = surfaceView.getWidth() / 2;                                     // 设置屏幕中心
        center[1] = surfaceView.getHeight() / 2;
        surfaceReady = 1;                                                           // Drawn Hand surface就绪
    }

    /**
     * Every way of finishing gets the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Applies a default Configuration to the Resources on every call before returning them. Values
     * read through it, such as the style dialog's colours, therefore resolve as under default
     * settings, including a font scale of 1.
     */
    @Override
    public Resources getResources() {                                               // 重写并设置字体为默认大小
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Wires the toolbar, touch and surface callbacks and sets paint colours and styles. Stroke
     * widths and all sizes wait for setupCanvas, which needs the surface. The four input fields
     * are made once here and reused by their dialogs.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawn_hand);
        toolbar = (Toolbar) findViewById(R.id.toolbar_drawn_hand);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing visible the screen closes straight away. Otherwise the user must
                // confirm discarding the drawing.
                if (shapeCount == deletedIndices.size()) {
                    setResult(resultCode);
                    finish();
                } else {
                    showExitConfirm(0);
                }
            }
        });
        mediaScanner = new MediaScannerConnection(this, this);
        surfaceReady = 0;                                                           // Drawn Hand surface未就绪
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(50);
        dashPaint.setColor(Color.GRAY);
        dashPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        surfaceView = (SurfaceView) findViewById(R.id.sv_hand_draw);
        surfaceView.setOnTouchListener(touchListener);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new HandSurfaceCallback());
        toolGroup = (RadioGroup) findViewById(R.id.rg_drawn_hand);
        toolGroup.setOnCheckedChangeListener(checkListener);
        sidesInput = new EditText(this);
        sidesInput.setHint("边数最少为3，最多为8");
        sidesInput.setGravity(Gravity.CENTER);
        sidesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // One digit with a numeric input type, so the side-count check only sees 0 to 9.
        sidesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        remarkInput = new EditText(this);
        remarkInput.setGravity(Gravity.CENTER);
        remarkInput.setSingleLine();
        textInput = new EditText(this);
        textInput.setGravity(Gravity.CENTER);
        textInput.setSingleLine();
        fileNameInput = new EditText(this);
        fileNameInput.setGravity(Gravity.CENTER);
        fileNameInput.setSingleLine();
    }

    /**
     * Builds the dialogs for showDialog: 1 polygon sides, 2 new text, 3 edit text, 4 text style, 5
     * file name. The buttons get null listeners here and real ones in onShow, because getButton
     * works only once the dialog is shown. A custom click listener leaves the dialog open when the
     * input is rejected.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // 边数选择 对话框
            case 1:
                sidesDialog = new AlertDialog.Builder(this)
                        .setTitle("请输入多边形边数")
                        .setView(sidesInput)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create();
                sidesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        sidesInput.setText("");
                        sidesInput.requestFocus();
                        ((InputMethodManager) sidesInput.getContext().getSystemService(INPUT_METHOD_SERVICE)).
                                showSoftInput(sidesInput, 0);
                        sidesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inputText = sidesInput.getText().toString();
                                // parseInt only sees one digit once the empty case is ruled out.
                                // The assignment inside the test stores the count, so "2" or "9"
                                // shows the error and "5" makes five-sided polygons.
                                if (inputText.equals("") || (sideCount = Integer.parseInt(inputText)) < 3 || sideCount > 8) {
                                    Toast.makeText(DrawnHandActivity.this, "边数错误", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The polygon mode starts only now, and the polygon button
                                    // stays checked while drawing.
                                    mode = MODE_POLYGON;
                                    sidesDialog.dismiss();
                                }
                            }
                        });
                        sidesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sidesDialog.dismiss();
                                // Cancelling unchecks the polygon button without running the
                                // listener's switch, so the mode stays as it was.
                                acceptCheckChange = false;
                                toolGroup.clearCheck();
                            }
                        });
                    }
                });
                return sidesDialog;
            // 批注 对话框
            case 2:
                remarkDialog = new AlertDialog.Builder(this)
                        .setTitle("请输文字")
                        .setView(remarkInput)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create();
                remarkDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        remarkInput.setText("");
                        remarkInput.requestFocus();
                        ((InputMethodManager) remarkInput.getContext().getSystemService(INPUT_METHOD_SERVICE)).
                                showSoftInput(remarkInput, 0);
                        remarkDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inputText = remarkInput.getText().toString();
                                if (inputText.equals("")) {
                                    Toast.makeText(DrawnHandActivity.this, "未输入信息", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Creates the text shape at the next index, centred on the
                                    // release point that opened the dialog (upX, upY), with a new
                                    // black medium-size paint. Text bounds of 100 by 30 at
                                    // (500,400) are moved to (450,385)-(550,415), then padded by a
                                    // radius of 30 to (420,355)-(580,445). mode is still MODE_TEXT
                                    // here, and addRectShape records that as the type.
                                    shapeTexts.put(shapeCount, inputText);
                                    currentPaint = new Paint();
                                    currentPaint.setColor(Color.BLACK);
                                    currentPaint.setTextSize(TEXT_SIZE_MEDIUM);
                                    currentPaint.setAntiAlias(true);
                                    shapePaints.put(shapeCount, currentPaint);
                                    currentPaint.getTextBounds(inputText, 0, inputText.length(), textBounds);
                                    workRect = new RectF();
                                    workRect.set(textBounds);
                                    workRect.offsetTo(upX - workRect.width() / 2, upY - workRect.height() / 2);
                                    workRect.set(workRect.left - TOUCH_RADIUS, workRect.top - TOUCH_RADIUS, workRect.right + TOUCH_RADIUS, workRect.bottom + TOUCH_RADIUS);
                                    addRectShape(shapeCount, workRect);
                                    // The new text is selected straight away so its icons appear,
                                    // and it is logged as a creation before the index advances.
                                    selectedIndex = shapeCount;
                                    mode = MODE_SELECT;
                                    historyShapes.put(historyCount, shapeCount);
                                    historyKinds.put(historyCount, HISTORY_CREATE);
                                    historyCount++;
                                    shapeCount++;
                                    redraw();
                                    remarkDialog.dismiss();
                                }
                            }
                        });
                        remarkDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                remarkDialog.dismiss();
                                // The toolbar was already cleared on finger-up, so only the mode
                                // needs resetting.
                                mode = MODE_IDLE;
                            }
                        });
                    }
                });
                return remarkDialog;
            // 文字输入 对话框
            case 3:
                textDialog = new AlertDialog.Builder(this)
                        .setTitle("请输文字")
                        .setView(textInput)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create();
                textDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Opened from the remark icon to edit the selected text, so the field
                        // starts with the current text.
                        textInput.setText(shapeTexts.get(selectedIndex));
                        textInput.requestFocus();
                        ((InputMethodManager) textInput.getContext().getSystemService(INPUT_METHOD_SERVICE)).
                                showSoftInput(textInput, 0);
                        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inputText = textInput.getText().toString();
                                if (inputText.equals("")) {
                                    Toast.makeText(DrawnHandActivity.this, "未输入信息", Toast.LENGTH_SHORT).show();
                                } else {
                                    shapeTexts.put(selectedIndex, inputText);
                                    shapePaints.get(selectedIndex).getTextBounds(inputText, 0, inputText.length(), textBounds);
                                    // The stored box object is resized in place around its old
                                    // centre to fit the new text and padded as at creation, and
                                    // the four corner points follow it.
                                    workRect = shapeBounds.get(selectedIndex);
                                    curX = workRect.centerX();
                                    curY = workRect.centerY();
                                    workRect.set(textBounds);
                                    workRect.offset(curX - workRect.centerX(), curY - workRect.centerY());
                                    workRect.set(workRect.left - TOUCH_RADIUS, workRect.top - TOUCH_RADIUS, workRect.right + TOUCH_RADIUS, workRect.bottom + TOUCH_RADIUS);
                                    currentPoints = shapePoints.get(selectedIndex);
                                    currentPoints.get(0).set(workRect.left, workRect.top);
                                    currentPoints.get(1).set(workRect.right, workRect.top);
                                    currentPoints.get(2).set(workRect.right, workRect.bottom);
                                    currentPoints.get(3).set(workRect.left, workRect.bottom);
                                    redraw();
                                    textDialog.dismiss();
                                }
                            }
                        });
                        textDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                textDialog.dismiss();
                            }
                        });
                    }
                });
                return textDialog;
            // 文字样式更改 对话框
            case 4:
                // The style layout is inflated once and kept.
                if (paintEditView == null) {
                    paintEditView = LayoutInflater.from(this).inflate(R.layout.layout_paint_edit, null);
                }
                paintDialog = new AlertDialog.Builder(this)
                        .setTitle("请选择文字样式")
                        .setView(paintEditView)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create();
                paintDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        final RadioGroup colorGroup = (RadioGroup) paintDialog.findViewById(R.id.rg_paint_color);
                        final RadioGroup sizeGroup = (RadioGroup) paintDialog.findViewById(R.id.rg_paint_size);
                        // currentPaint is the stored paint of the selected text. The radio buttons
                        // are preset from its colour and size; a value that matches none leaves
                        // the group's previous check.
                        currentPaint = shapePaints.get(selectedIndex);
                        if (currentPaint.getColor() == getResources().getColor(R.color.paint_color_black)) {
                            colorGroup.check(R.id.rb_black);
                        } else if (currentPaint.getColor() == getResources().getColor(R.color.paint_color_red)) {
                            colorGroup.check(R.id.rb_red);
                        } else if (currentPaint.getColor() == getResources().getColor(R.color.paint_color_green)) {
                            colorGroup.check(R.id.rb_green);
                        } else if (currentPaint.getColor() == getResources().getColor(R.color.paint_color_blue)) {
                            colorGroup.check(R.id.rb_blue);
                        }
                        // getTextSize returns a float, but all text sizes are set from these
                        // integer constants, so an exact comparison can match.
                        if (currentPaint.getTextSize() == TEXT_SIZE_SMALL) {
                            sizeGroup.check(R.id.rb_xiao);
                        } else if (currentPaint.getTextSize() == TEXT_SIZE_MEDIUM) {
                            sizeGroup.check(R.id.rb_zhong);
                        } else if (currentPaint.getTextSize() == TEXT_SIZE_LARGE) {
                            sizeGroup.check(R.id.rb_da);
                        } else if (currentPaint.getTextSize() == TEXT_SIZE_XLARGE) {
                            sizeGroup.check(R.id.rb_chaoda);
                        }
                        paintDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen colour and size are written into the shared paint.
                                // The box is then refitted around its old centre, as in the edit
                                // dialog, because a new size changes the text's extent.
                                int colorId = colorGroup.getCheckedRadioButtonId();
                                int sizeId = sizeGroup.getCheckedRadioButtonId();
                                switch (colorId) {
                                    case R.id.rb_black:
                                        currentPaint.setColor(getResources().getColor(R.color.paint_color_black));
                                        break;
                                    case R.id.rb_red:
                                        currentPaint.setColor(getResources().getColor(R.color.paint_color_red));
                                        break;
                                    case R.id.rb_green:
                                        currentPaint.setColor(getResources().getColor(R.color.paint_color_green));
                                        break;
                                    case R.id.rb_blue:
                                        currentPaint.setColor(getResources().getColor(R.color.paint_color_blue));
                                    default:
                                        break;
                                }
                                switch (sizeId) {
                                    case R.id.rb_xiao:
                                        currentPaint.setTextSize(TEXT_SIZE_SMALL);
                                        break;
                                    case R.id.rb_zhong:
                                        currentPaint.setTextSize(TEXT_SIZE_MEDIUM);
                                        break;
                                    case R.id.rb_da:
                                        currentPaint.setTextSize(TEXT_SIZE_LARGE);
                                        break;
                                    case R.id.rb_chaoda:
                                        currentPaint.setTextSize(TEXT_SIZE_XLARGE);
                                    default:
                                        break;
                                }
                                inputText = shapeTexts.get(selectedIndex);
                                currentPaint.getTextBounds(inputText, 0, inputText.length(), textBounds);
                                workRect = shapeBounds.get(selectedIndex);
                                curX = workRect.centerX();
                                curY = workRect.centerY();
                                workRect.set(textBounds);
                                workRect.offsetTo(curX - workRect.width() / 2, curY - workRect.height() / 2);
                                workRect.set(workRect.left - TOUCH_RADIUS, workRect.top - TOUCH_RADIUS, workRect.right + TOUCH_RADIUS, workRect.bottom + TOUCH_RADIUS);
                                currentPoints = shapePoints.get(selectedIndex);
                                currentPoints.get(0).set(workRect.left, workRect.top);
                                currentPoints.get(1).set(workRect.right, workRect.top);
                                currentPoints.get(2).set(workRect.right, workRect.bottom);
                                currentPoints.get(3).set(workRect.left, workRect.bottom);
                                redraw();
                                paintDialog.dismiss();
                            }
                        });
                        paintDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                paintDialog.dismiss();
                            }
                        });
                    }
                });
                return paintDialog;
            // 输入导出文件名 对话框
            case 5:
                // Asks for a file name. An empty name, or one that already exists as a .jpg in the
                // sketch folder, keeps the dialog open and shows a message.
                fileNameDialog = new AlertDialog.Builder(this)
                        .setView(fileNameInput)
                        .setTitle("请输入文件名")
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                fileNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        fileNameInput.setText("");
                        fileNameInput.requestFocus();
                        ((InputMethodManager) fileNameInput.getContext().getSystemService(INPUT_METHOD_SERVICE)).
                                showSoftInput(fileNameInput, 0);
                        fileNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inputText = fileNameInput.getText().toString();
                                if (TextUtils.isEmpty(inputText)) {
                                    Toast.makeText(DrawnHandActivity.this, "文件名不可为空", Toast.LENGTH_SHORT).show();
                                } else if (new File(ensureDirectory(FileUtils.SKETCH_DIR), inputText + ".jpg").exists()) {
                                    Toast.makeText(DrawnHandActivity.this, "文件名重复", Toast.LENGTH_SHORT).show();
                                } else {
                                    fileNameDialog.dismiss();
                                    // Rendering and writing happen on an AsyncTask behind a
                                    // progress dialog. A null result means the file could not be
                                    // opened or written.
                                    final ProgressDialog progressDialog = ProgressDialog.show(DrawnHandActivity.this, "", "正在保存，请等待...");
                                    new AsyncTask<Void, Void, File>() {
                                        @Override
                                        protected File doInBackground(Void... params) {
                                            File folder = ensureDirectory(FileUtils.SKETCH_DIR);
                                            lastSavedFile = new File(folder, inputText + ".jpg");
                                            try {
                                                OutputStream stream = new FileOutputStream(lastSavedFile);
                                                // The export covers only the union of the visible
                                                // shapes' boxes plus a margin. The bitmap is
                                                // HANDLE_OFFSET wider and taller, and every shape is
                                                // shifted so the union's corner lands at
                                                // HANDLE_OFFSET / 2. A union of (100,200)-(700,600)
                                                // with an offset of 154 gives a 754 by 554 bitmap
                                                // and a shift of (-23,-123), which puts the union at
                                                // (77,77).
                                                computeAllBounds();
                                                exportBitmap = Bitmap.createBitmap((int) workRect.width() + HANDLE_OFFSET, (int) workRect.height() + HANDLE_OFFSET, Bitmap.Config.ARGB_8888);
                                                Canvas bitmapCanvas = new Canvas(exportBitmap);
                                                // JPEG has no alpha, so a white fill gives the
                                                // sketch a plain page instead of the screen's tiled
                                                // background.
                                                bitmapCanvas.drawColor(Color.WHITE);
                                                for (int i = 0; i < shapeCount; i++) {
                                                    if (!deletedIndices.contains(i)) {
                                                        if (shapeTypes.get(i) != MODE_TEXT) {
                                                            segmentPath.reset();
                                                            segmentPath.set(shapePaths.get(i));
                                                            segmentPath.offset(-workRect.left + HANDLE_OFFSET / 2, -workRect.top + HANDLE_OFFSET / 2);
                                                            bitmapCanvas.drawPath(segmentPath, strokePaint);
                                                        } else {
                                                            tempRect.setEmpty();
                                                            tempRect.set(shapeBounds.get(i));
                                                            tempRect.offset(-workRect.left + HANDLE_OFFSET / 2, -workRect.top + HANDLE_OFFSET / 2);
                                                            // Text is placed from its shifted box exactly as
                                                            // redraw places it on screen.
                                                            bitmapCanvas.drawText(shapeTexts.get(i), tempRect.left + TOUCH_RADIUS, tempRect.bottom - TOUCH_RADIUS, shapePaints.get(i));
                                                        }
                                                    }
                                                }
                                                if (exportBitmap != null) {
                                                    exportBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                                    exportBitmap.recycle();
                                                }
                                                stream.close();
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                                return null;
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return null;
                                            }
                                            return lastSavedFile;
                                        }

                                        @Override
                                        protected void onPostExecute(File result) {
                                            progressDialog.dismiss();
                                            if (result != null) {
                                                // RESULT_OK is kept for whenever the user leaves.
                                                // Connecting the scanner triggers
                                                // onMediaScannerConnected, which scans the new file.
                                                // When the activity was started with a "from" extra,
                                                // it closes as soon as the save succeeds.
                                                resultCode = Activity.RESULT_OK;
                                                if (!mediaScanner.isConnected()) {
                                                    mediaScanner.connect();
                                                }
                                                if (getIntent().getStringExtra("from") != null) {
                                                    setResult(resultCode);
                                                    finish();
                                                }
                                            } else {
                                                Toast.makeText(DrawnHandActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                });
                return fileNameDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        releaseBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (shapeCount == deletedIndices.size()) {
            setResult(resultCode);
            finish();
            return false;
        }
        showExitConfirm(0);
        return true;
    }

    // 触摸动作
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only single-finger events drive drawing. mode picks what a press, move and release
            // do, and in select mode actionState, chosen on the press, picks the edit. Branches
            // return true so the view keeps receiving the gesture.
            if (event.getPointerCount() == 1) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // 按下指针处理
                    downX = event.getX();
                    downY = event.getY();
                    lastX = downX;
                    lastY = downY;
                    showGuides = false;
                    // Freehand and line tools start a new path at the press point. It is stored
                    // under shapeCount only once the finger moves.
                    if (mode == MODE_POLYGON || mode == MODE_CURVE || mode == MODE_BROKEN || mode == MODE_LINE) {
                        currentPath = new Path();
                        currentPath.moveTo(downX, downY);
                    } else if (mode == MODE_RECT || mode == MODE_OVAL) {
                        // Rectangle and oval get a fresh box on each press, because addRectShape
                        // stores this very object as the finished shape's bounds, and reusing it
                        // would reshape that shape.
                        workRect = new RectF();
                        currentPath = new Path();
                    } else if (mode == MODE_SELECT) {
                        // selectedIndex must be set in select mode, since the type is unboxed
                        // here. The press is tested in priority order: vertex handle, then the
                        // icons, then the vertices of line-like shapes.
                        actionState = MODE_IDLE;
                        selectedType = shapeTypes.get(selectedIndex);
                        // Pressing the handle arms a vertex drag with a dead zone. The guides stay
                        // parked at -1000 until the first move computes them.
                        if (handleArea.contains(downX, downY)) {
                            actionState = ACTION_DRAG_POINT;
                            guideLeftX = guideTopY = guideRightX = guideBottomY = -1000;
                            dragStarted = false;
                            draggingPoint = true;
                        } else if (remarkArea.contains(downX, downY)) {
                            actionState = ACTION_REMARK;
                        } else if (deleteArea.contains(downX, downY)) {
                            actionState = ACTION_DELETE;
                        } else if (moveArea.contains(downX, downY)) {
                            actionState = ACTION_MOVE;
                        } else if (zoomArea.contains(downX, downY)) {
                            actionState = ACTION_ZOOM;
                        } else if (paintArea.contains(downX, downY)) {
                            actionState = ACTION_PAINT;
                        } else if (selectedType == MODE_POLYGON || selectedType == MODE_CURVE || selectedType == MODE_BROKEN || selectedType == MODE_LINE) {
                            pointSelected = false;
                            currentPoints = shapePoints.get(selectedIndex);
                            // The first vertex whose TOUCH_RADIUS square contains the press is
                            // picked. dragPoint then refers to the stored point itself, so
                            // dragging edits the shape directly. A press that misses every vertex
                            // clears the vertex selection.
                            for (int i = 0; i < currentPoints.size(); i++) {
                                dragPoint = currentPoints.get(i);
                                curX = dragPoint.x;
                                curY = dragPoint.y;
                                tempRect.set(curX - TOUCH_RADIUS, curY - TOUCH_RADIUS, curX + TOUCH_RADIUS, curY + TOUCH_RADIUS);
                                if (tempRect.contains(downX, downY)) {
                                    selectedPointIndex = i;
                                    currentPath = shapePaths.get(selectedIndex);
                                    pointSelected = true;
                                    redraw();
                                    break;
                                }
                            }
                        }
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // 移动指针处理
                    float x = event.getX();
                    float y = event.getY();
                    // Polygon and broken-line strokes collect the raw finger trail. Rectangle,
                    // oval and line rebuild their path from the press point to the current point
                    // on every move.
                    if (mode == MODE_POLYGON) {
                        currentPath.lineTo(x, y);
                        shapePaths.put(shapeCount, currentPath);
                    } else if (mode == MODE_RECT) {
                        workRect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                        currentPath.reset();
                        currentPath.moveTo(downX, downY);
                        currentPath.addRect(workRect, Path.Direction.CW);
                        shapePaths.put(shapeCount, currentPath);
                    } else if (mode == MODE_OVAL) {
                        workRect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                        currentPath.reset();
                        currentPath.moveTo(downX, downY);
                        currentPath.addOval(workRect, Path.Direction.CW);
                        shapePaths.put(shapeCount, currentPath);
                    } else if (mode == MODE_CURVE) {
                        // Each move adds a quadratic piece that uses the previous touch as its
                        // control and ends halfway to the current one, which smooths the trail.
                        // This branch repaints and returns on its own.
                        currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                        shapePaths.put(shapeCount, currentPath);
                        redraw();
                        lastX = x;
                        lastY = y;
                        return true;
                    } else if (mode == MODE_BROKEN) {
                        currentPath.lineTo(x, y);
                        shapePaths.put(shapeCount, currentPath);
                    } else if (mode == MODE_LINE) {
                        currentPath.reset();
                        currentPath.moveTo(downX, downY);
                        currentPath.lineTo(x, y);
                        shapePaths.put(shapeCount, currentPath);
                    } else if (mode == MODE_IDLE) {
                        // A drag with no tool pans the whole drawing: boxes, points, samples and
                        // paths of every shape move by the finger's step. Deleted shapes move too,
                        // so an undo brings them back in line with the rest. Text shapes have no
                        // samples or path, hence the null checks.
                        float moveX = x - lastX;
                        float moveY = y - lastY;
                        for (int i = 0; i < shapeCount; i++) {
                            // 移动图形包围盒
                            workRect = shapeBounds.get(i);
                            if (workRect != null) {
                                workRect.offset(moveX, moveY);
                            }
                            // 移动图形顶点
                            currentPoints = shapePoints.get(i);
                            if (currentPoints != null) {
                                for (int j = 0; j < currentPoints.size(); j++) {
                                    currentPoints.get(j).offset(moveX, moveY);
                                }
                            }
                            // 移动采样点位置
                            sampledPoints = shapeSamples.get(i);
                            if (sampledPoints != null) {
                                for (int j = 0; j < sampledPoints.size(); j++) {
                                    sampledPoints.get(j).offset(moveX, moveY);
                                }
                            }
                            // 移动Path
                            currentPath = shapePaths.get(i);
                            if (currentPath != null) {
                                currentPath.offset(moveX, moveY);
                            }
                        }
                        redraw();
                        lastX = x;
                        lastY = y;
                        return true;
                    } else if (mode == MODE_SELECT) {
                        // Dragging from the move icon shifts all four data sets of the selected
                        // shape by the finger's step, in the same way the pan moves every shape.
                        if (actionState == ACTION_MOVE) {   // 移动处理
                            float moveX = x - lastX;
                            float moveY = y - lastY;
                            workRect = shapeBounds.get(selectedIndex);
                            if (workRect != null) {
                                workRect.offset(moveX, moveY);
                            }
                            currentPoints = shapePoints.get(selectedIndex);
                            if (currentPoints != null) {
                                for (int i = 0; i < currentPoints.size(); i++) {
                                    currentPoints.get(i).offset(moveX, moveY);
                                }
                            }
                            sampledPoints = shapeSamples.get(selectedIndex);
                            if (sampledPoints != null) {
                                for (int i = 0; i < sampledPoints.size(); i++) {
                                    sampledPoints.get(i).offset(moveX, moveY);
                                }
                            }
                            currentPath = shapePaths.get(selectedIndex);
                            if (currentPath != null) {
                                currentPath.offset(moveX, moveY);
                            }
                            redraw();
                            lastX = x;
                            lastY = y;
                            return true;
                        }

                        // Dragging from the zoom icon moves the top-right corner to the finger
                        // while the left and bottom edges stay fixed. A box under 2 * TOUCH_RADIUS
                        // on either side is refused, which also rejects a finger left of or below
                        // the fixed edges. With a radius of 30, a finger 50 px right of the left
                        // edge changes nothing. Points, path and samples are rebuilt from the new
                        // box.
                        if (actionState == ACTION_ZOOM) {   // 缩放处理
                            workRect = shapeBounds.get(selectedIndex);
                            if (shapeTypes.get(selectedIndex) == MODE_RECT) {
                                tempRect.set(workRect.left, y, x, workRect.bottom);
                                if (tempRect.width() < TOUCH_RADIUS * 2 || tempRect.height() < TOUCH_RADIUS * 2) {
                                    return true;
                                }
                                workRect.set(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
                                currentPath = shapePaths.get(selectedIndex);
                                currentPath.reset();
                                currentPath.addRect(workRect, Path.Direction.CW);
                                setRectPoints(selectedIndex, workRect);
                                sampleClosedShape(selectedIndex, currentPoints);
                            } else if (shapeTypes.get(selectedIndex) == MODE_OVAL) {
                                tempRect.set(workRect.left, y, x, workRect.bottom);
                                if (tempRect.width() < TOUCH_RADIUS * 2 || tempRect.height() < TOUCH_RADIUS * 2) {
                                    return true;
                                }
                                workRect.set(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
                                currentPath = shapePaths.get(selectedIndex);
                                currentPath.reset();
                                currentPath.addOval(workRect, Path.Direction.CW);
                                setRectPoints(selectedIndex, workRect);
                                sampleShapePath(selectedIndex, currentPath);
                            }
                        } else if (actionState == ACTION_DRAG_POINT) { // 拖动顶点处理
                            // Nothing moves until the finger has travelled more than 2 *
                            // TOUCH_RADIUS from the press. lastX is not advanced meanwhile, so the
                            // first real step includes the whole travel and the point catches up
                            // at once: with a radius of 30, a move of 70 px moves the point 70 px.
                            if (!dragStarted) {
                                if (distance(x, y, downX, downY) > TOUCH_RADIUS * 2) {
                                    dragStarted = true;
                                } else {
                                    return true;
                                }
                            }
                            if (!draggingPoint) {
                                return true;
                            }
                            float moveX = x - lastX;
                            float moveY = y - lastY;
                            dragPoint.offset(moveX, moveY);
                            curX = dragPoint.x;
                            curY = dragPoint.y;
                            movingIndices.clear();
                            // Snapping to other shapes applies to any vertex of polygons, broken
                            // lines and lines, to a curve's first point, and to the last point of
                            // any shape; the final clause stands on its own.
                            if (selectedType == MODE_POLYGON || selectedType == MODE_BROKEN || selectedType == MODE_LINE || (selectedType == MODE_CURVE && selectedPointIndex == 0) || selectedPointIndex == currentPoints.size() - 1) {
                                for (int i = 0; i < shapeCount; i++) {
                                    if (!deletedIndices.contains(i) && i != selectedIndex && shapeTypes.get(i) != MODE_TEXT && shapeBounds.get(i).contains(curX, curY)) {
                                        movingIndices.add(i);
                                    }
                                }
                                draggingPoint = true;
                                // 吸附到附近图形的采样点
                                for (int i = 0; i < movingIndices.size(); i++) {
                                    sampledPoints = shapeSamples.get(movingIndices.get(i));
                                    for (int j = 0; j < sampledPoints.size(); j++) {
                                        tempPoint = sampledPoints.get(j);
                                        if (curX > tempPoint.x - TOUCH_RADIUS && curX < tempPoint.x + TOUCH_RADIUS && curY > tempPoint.y - TOUCH_RADIUS && curY < tempPoint.y + TOUCH_RADIUS) {
                                            dragPoint.set(tempPoint.x, tempPoint.y);
                                            draggingPoint = false;
                                            break;
                                        }
                                    }
                                    if (!draggingPoint) {
                                        break;
                                    }
                                }
                            }
                            // Guides come from the neighbouring vertices, and for polygons they
                            // wrap from the first vertex to the last. Curves get none, so their
                            // guides stay parked and showGuides stays false.
                            if (selectedType == MODE_POLYGON || selectedType == MODE_BROKEN || selectedType == MODE_LINE) {
                                if (selectedPointIndex > 0) {
                                    guideTopY = currentPoints.get(selectedPointIndex - 1).y;
                                    guideLeftX = currentPoints.get(selectedPointIndex - 1).x;
                                }
                                if (selectedPointIndex < currentPoints.size() - 1) {
                                    guideBottomY = currentPoints.get(selectedPointIndex + 1).y;
                                    guideRightX = currentPoints.get(selectedPointIndex + 1).x;
                                }
                                if (selectedType == MODE_POLYGON) {
                                    if (selectedPointIndex == 0) {
                                        guideTopY = currentPoints.get(currentPoints.size() - 1).y;
                                        guideLeftX = currentPoints.get(currentPoints.size() - 1).x;
                                    }
                                    if (selectedPointIndex == currentPoints.size() - 1) {
                                        guideBottomY = currentPoints.get(0).y;
                                        guideRightX = currentPoints.get(0).x;
                                    }
                                }
                                showGuides = true;
                            }
                            // 吸附到引导线
                            if (showGuides) {
                                curX = dragPoint.x;
                                curY = dragPoint.y;
                                if (curX > guideLeftX - TOUCH_RADIUS && curX < guideLeftX + TOUCH_RADIUS) {
                                    dragPoint.set(guideLeftX, curY);
                                    if (curY > guideBottomY - TOUCH_RADIUS && curY < guideBottomY + TOUCH_RADIUS) {
                                        dragPoint.set(guideLeftX, guideBottomY);
                                    } else if (curY > guideTopY - TOUCH_RADIUS && curY < guideTopY + TOUCH_RADIUS) {
                                        dragPoint.set(guideLeftX, guideTopY);
                                    }
                                } else if (curX > guideRightX - TOUCH_RADIUS && curX < guideRightX + TOUCH_RADIUS) {
                                    dragPoint.set(guideRightX, curY);
                                    if (curY > guideTopY - TOUCH_RADIUS && curY < guideTopY + TOUCH_RADIUS) {
                                        dragPoint.set(guideRightX, guideTopY);
                                    } else if (curY > guideBottomY - TOUCH_RADIUS && curY < guideBottomY + TOUCH_RADIUS) {
                                        dragPoint.set(guideRightX, guideBottomY);
                                    }
                                } else if (curY > guideTopY - TOUCH_RADIUS && curY < guideTopY + TOUCH_RADIUS) {
                                    dragPoint.set(curX, guideTopY);
                                    if (curX > guideLeftX - TOUCH_RADIUS && curX < guideLeftX + TOUCH_RADIUS) {
                                        dragPoint.set(guideLeftX, guideTopY);
                                    } else if (curX > guideRightX - TOUCH_RADIUS && curX < guideRightX + TOUCH_RADIUS) {
                                        dragPoint.set(guideRightX, guideTopY);
                                    }
                                } else if (curY > guideBottomY - TOUCH_RADIUS && curY < guideBottomY + TOUCH_RADIUS) {
                                    dragPoint.set(curX, guideBottomY);
                                    if (curX > guideLeftX - TOUCH_RADIUS && curX < guideLeftX + TOUCH_RADIUS) {
                                        dragPoint.set(guideLeftX, guideBottomY);
                                    } else if (curX > guideRightX - TOUCH_RADIUS && curX < guideRightX + TOUCH_RADIUS) {
                                        dragPoint.set(guideRightX, guideBottomY);
                                    }
                                }
                            }
                            // After the point moves, the box, path and samples are rebuilt from
                            // the points with the same construction used at creation for that
                            // type.
                            updateShapeBounds(selectedIndex, currentPoints);
                            currentPath.reset();
                            if (selectedType == MODE_POLYGON) {
                                currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                                for (int i = 1; i < currentPoints.size(); i++) {
                                    currentPath.lineTo(currentPoints.get(i).x, currentPoints.get(i).y);
                                }
                                currentPath.close();
                                sampleClosedShape(selectedIndex, currentPoints);
                            } else if (selectedType == MODE_CURVE) {
                                currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                                for (int i = 0; i < currentPoints.size() - 1; i++) {
                                    segmentStart = currentPoints.get(i);
                                    segmentEnd = currentPoints.get(i + 1);
                                    currentPath.quadTo(segmentStart.x, segmentStart.y, (segmentStart.x + segmentEnd.x) / 2, (segmentStart.y + segmentEnd.y) / 2);
                                    if (i == currentPoints.size() - 2) {
                                        currentPath.quadTo((segmentStart.x + segmentEnd.x) / 2, (segmentStart.y + segmentEnd.y) / 2, segmentEnd.x, segmentEnd.y);
                                    }
                                }
                                sampleShapePath(selectedIndex, currentPath);
                            } else if (selectedType == MODE_BROKEN) {
                                currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                                for (int i = 1; i < currentPoints.size(); i++) {
                                    currentPath.lineTo(currentPoints.get(i).x, currentPoints.get(i).y);
                                }
                                sampleShapePoints(selectedIndex, currentPoints);
                            } else if (selectedType == MODE_LINE) {
                                currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                                currentPath.lineTo(currentPoints.get(1).x, currentPoints.get(1).y);
                                sampleShapePoints(selectedIndex, currentPoints);
                            }
                            redraw();
                            lastX = x;
                            lastY = y;
                            return true;

                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                    // Reached by the zoom branch, which has no return of its own.
                    redraw();
                } else if (action == MotionEvent.ACTION_UP) {
                    // 抬起手处理
                    upX = event.getX();
                    upY = event.getY();
                    // A finished polygon stroke is closed and measured. A loop of at most 2 *
                    // HANDLE_OFFSET (308 px on a 1080 px screen) is discarded; its path and type
                    // remain at shapeCount until the next shape overwrites them. A discarded
                    // stroke keeps any earlier selection active.
                    if (mode == MODE_POLYGON) {
                        shapeTypes.put(shapeCount, mode);
                        mode = MODE_SELECT;
                        currentPath.close();
                        pathMeasure.setPath(currentPath, false);
                        pathLength = pathMeasure.getLength();
                        if (pathLength <= HANDLE_OFFSET * 2) {
                            if (selectedIndex == -1) {
                                mode = MODE_IDLE;
                            }
                            redraw();
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            return true;
                        }
                        currentPoints = new ArrayList<>();
                        // The vertices are sideCount points spread evenly along the closed stroke,
                        // starting where the finger went down. A 1200 px loop with 4 sides gives
                        // points at 0, 300, 600 and 900.
                        float step = pathLength / sideCount;
                        for (int i = 0; i < sideCount; i++) {
                            pathMeasure.getPosTan(i * step, posTan, null);
                            tempPoint = new PointF(posTan[0], posTan[1]);
                            currentPoints.add(tempPoint);
                        }
                        shapePoints.put(shapeCount, currentPoints);
                        updateShapeBounds(shapeCount, currentPoints);
                        currentPath.reset();
                        currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                        for (int i = 1; i < currentPoints.size(); i++) {
                            currentPath.lineTo(currentPoints.get(i).x, currentPoints.get(i).y);
                        }
                        currentPath.close();
                        shapePaths.put(shapeCount, currentPath);
                        sampleClosedShape(shapeCount, currentPoints);
                        selectedIndex = shapeCount;
                        historyShapes.put(historyCount, shapeCount);
                        historyKinds.put(historyCount, HISTORY_CREATE);
                        shapeCount++;
                        historyCount++;
                        redraw();
                        acceptCheckChange = false;
                        toolGroup.clearCheck();
                        return true;
                    } else if (mode == MODE_RECT || mode == MODE_OVAL) {
                        // A press without movement leaves the box empty, so it fails this test
                        // too. Unlike the other tools, a too-small rectangle or oval always
                        // switches to idle mode, even when a shape was selected before.
                        if (workRect.width() < TOUCH_RADIUS * 2 || workRect.height() < TOUCH_RADIUS * 2) {
                            mode = MODE_IDLE;
                            redraw();
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            return true;
                        }
                        // addRectShape must run while mode is still RECT or OVAL so the right type
                        // is stored. The common creation block after the branches then selects the
                        // shape and logs it.
                        addRectShape(shapeCount, workRect);
                        mode = MODE_SELECT;
                        if (shapeTypes.get(shapeCount) == MODE_RECT) {
                            sampleClosedShape(shapeCount, currentPoints);
                        } else {
                            sampleShapePath(shapeCount, currentPath);
                        }
                    } else if (mode == MODE_CURVE) {
                        shapeTypes.put(shapeCount, mode);
                        mode = MODE_SELECT;
                        pathMeasure.setPath(currentPath, false);
                        pathLength = pathMeasure.getLength();
                        if (pathLength <= HANDLE_OFFSET * 2) {
                            if (selectedIndex == -1) {
                                mode = MODE_IDLE;
                            }
                            redraw();
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            return true;
                        }
                        currentPoints = new ArrayList<>();
                        // Control points are taken every HANDLE_OFFSET along the stroke, and the
                        // true end is added only when the leftover is more than half a step and at
                        // most one step. With an offset of 154, a 700 px stroke gives 0, 154, 308,
                        // 462, 616 and the end at 700. A 640 px stroke stops at 616, and its last
                        // 24 px are dropped.
                        for (int i = 0; i < pathLength; i += HANDLE_OFFSET) {
                            pathMeasure.getPosTan(i, posTan, null);
                            tempPoint = new PointF(posTan[0], posTan[1]);
                            currentPoints.add(tempPoint);
                            if (pathLength - i <= HANDLE_OFFSET && pathLength - i > HANDLE_OFFSET / 2) {
                                pathMeasure.getPosTan(pathLength, posTan, null);
                                tempPoint = new PointF(posTan[0], posTan[1]);
                                currentPoints.add(tempPoint);
                            }
                        }
                        shapePoints.put(shapeCount, currentPoints);
                        updateShapeBounds(shapeCount, currentPoints);
                        currentPath.reset();
                        // The curve passes through the midpoints between consecutive points, using
                        // each point as the control, and ends with a straight piece to the last
                        // point. The vertex drag rebuilds it the same way.
                        currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                        for (int i = 0; i < currentPoints.size() - 1; i++) {
                            segmentStart = currentPoints.get(i);
                            segmentEnd = currentPoints.get(i + 1);
                            currentPath.quadTo(segmentStart.x, segmentStart.y, (segmentStart.x + segmentEnd.x) / 2, (segmentStart.y + segmentEnd.y) / 2);
                            if (i == currentPoints.size() - 2) {
                                currentPath.quadTo((segmentStart.x + segmentEnd.x) / 2, (segmentStart.y + segmentEnd.y) / 2, segmentEnd.x, segmentEnd.y);
                            }
                        }
                        shapePaths.put(shapeCount, currentPath);
                        sampleShapePath(shapeCount, currentPath);
                    } else if (mode == MODE_BROKEN) {
                        shapeTypes.put(shapeCount, mode);
                        mode = MODE_SELECT;
                        pathMeasure.setPath(currentPath, false);
                        pathLength = pathMeasure.getLength();
                        if (pathLength <= HANDLE_OFFSET * 2) {
                            if (selectedIndex == -1) {
                                mode = MODE_IDLE;
                            }
                            redraw();
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            return true;
                        }
                        currentPoints = new ArrayList<>();
                        // Uses the same resampling as the curve, so a wobbly broken stroke becomes
                        // a polyline with vertices HANDLE_OFFSET apart along it.
                        for (int i = 0; i < pathLength; i += HANDLE_OFFSET) {
                            pathMeasure.getPosTan(i, posTan, null);
                            tempPoint = new PointF(posTan[0], posTan[1]);
                            currentPoints.add(tempPoint);
                            if (pathLength - i < HANDLE_OFFSET && pathLength - i > HANDLE_OFFSET / 2) {
                                pathMeasure.getPosTan(pathLength, posTan, null);
                                tempPoint = new PointF(posTan[0], posTan[1]);
                                currentPoints.add(tempPoint);
                            }
                        }
                        shapePoints.put(shapeCount, currentPoints);
                        updateShapeBounds(shapeCount, currentPoints);
                        currentPath.reset();
                        currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                        for (int i = 1; i < currentPoints.size(); i++) {
                            currentPath.lineTo(currentPoints.get(i).x, currentPoints.get(i).y);
                        }
                        shapePaths.put(shapeCount, currentPath);
                        sampleShapePoints(shapeCount, currentPoints);
                    } else if (mode == MODE_LINE) {
                        shapeTypes.put(shapeCount, mode);
                        mode = MODE_SELECT;
                        // A line is kept only if its ends are at least HANDLE_OFFSET apart, a
                        // lower bar than the 2 * HANDLE_OFFSET path length the other strokes need.
                        pathLength = (float) distance(upX, upY, downX, downY);
                        if (pathLength < HANDLE_OFFSET) {
                            if (selectedIndex == -1) {
                                mode = MODE_IDLE;
                            }
                            redraw();
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            return true;
                        }
                        currentPoints = new ArrayList<>();
                        tempPoint = new PointF(downX, downY);
                        currentPoints.add(tempPoint);
                        tempPoint = new PointF(upX, upY);
                        currentPoints.add(tempPoint);
                        shapePoints.put(shapeCount, currentPoints);
                        currentPath.reset();
                        currentPath.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
                        currentPath.lineTo(currentPoints.get(1).x, currentPoints.get(1).y);
                        shapePaths.put(shapeCount, currentPath);
                        updateShapeBounds(shapeCount, currentPoints);
                        sampleShapePoints(shapeCount, currentPoints);
                    } else if (mode == MODE_TEXT) {
                        // Dialog 2 makes the text shape at this release point, and the text button
                        // is cleared now.
                        showDialog(2);
                        acceptCheckChange = false;
                        toolGroup.clearCheck();
                        return true;
                    } else if (mode == MODE_SELECT) {
                        // Remark and delete act only if the finger is still on the icon when
                        // lifted. The paint icon opens its dialog on any release.
                        if (actionState == ACTION_REMARK) {
                            if (remarkArea.contains(upX, upY)) {
                                showDialog(3);
                                acceptCheckChange = false;
                                toolGroup.clearCheck();
                            }
                            redraw();
                            return true;
                        }
                        if (actionState == ACTION_DELETE) {
                            if (deleteArea.contains(upX, upY)) {
                                // Deleting only records the index and a history entry, so undo can
                                // restore the shape.
                                deletedIndices.add(selectedIndex);
                                historyShapes.put(historyCount, selectedIndex);
                                historyKinds.put(historyCount, HISTORY_DELETE);
                                historyCount++;
                                selectedIndex = -1;
                                mode = MODE_IDLE;
                                actionState = MODE_IDLE;
                                pointSelected = false;
                            }
                            redraw();
                            return true;
                        }
                        if (actionState == ACTION_PAINT) {
                            showDialog(4);
                            acceptCheckChange = false;
                            toolGroup.clearCheck();
                            redraw();
                            return true;
                        }
                        // A release within 10 px of the press counts as a tap. Tapping the same
                        // set of overlapping shapes again moves to the next one: with hits [2, 5,
                        // 7] and 5 selected the tap picks 7, and with 7 selected it goes back to
                        // 2. Tapping empty space leaves select mode.
                        if (Math.abs(downX - upX) < 10 && Math.abs(downY - upY) < 10 && !pointSelected) {
                            collectHitShapes(upX, upY);
                            if (hitIndices.size() == 0) {
                                selectedIndex = -1;
                                mode = MODE_IDLE;
                            } else {
                                // 重复点击同一位置时依次切换重叠图形
                                if (hitIndices.size() == prevHits.size() && hitIndices.containsAll(prevHits) && hitIndices.indexOf(selectedIndex) < hitIndices.size() - 1) {
                                    selectedIndex = hitIndices.get(hitIndices.indexOf(selectedIndex) + 1);
                                } else {
                                    selectedIndex = hitIndices.get(0);
                                }
                            }
                        }
                        redraw();
                        return true;
                    } else if (mode == MODE_IDLE) {
                        // 点击选择图形
                        if (Math.abs(downX - upX) < 10 && Math.abs(downY - upY) < 10) {
                            collectHitShapes(upX, upY);
                            if (hitIndices.size() > 0) {
                                selectedIndex = hitIndices.get(0);
                                mode = MODE_SELECT;
                            } else {
                                selectedIndex = -1;
                                mode = MODE_IDLE;
                            }
                        }
                        redraw();
                        return true;
                    }

                    // 矩形、椭圆、曲线、折线、直线 新建完成
                    selectedIndex = shapeCount;
                    historyShapes.put(historyCount, shapeCount);
                    historyKinds.put(historyCount, HISTORY_CREATE);
                    historyCount++;
                    shapeCount++;
                    redraw();
                    acceptCheckChange = false;
                    toolGroup.clearCheck();
                }
            } else if (event.getPointerCount() == 2) {
                // A second finger cancels any selection, vertex edit and drawing mode. The toolbar
                // button stays checked.
                selectedIndex = -1;
                pointSelected = false;
                mode = MODE_IDLE;
                actionState = MODE_IDLE;
            }
            return true;
        }
    };

    // 工具栏状态改变
    private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Cleared on every callback, including swallowed ones, so any toolbar change ends a
            // vertex edit.
            pointSelected = false;
            if (!acceptCheckChange) {
                acceptCheckChange = true;
                return;
            }

            // The toolbar buttons act as one-shot commands. Drawing buttons set a mode, polygon
            // waits for the side-count dialog, and undo and save act at once and then clear the
            // check.
            switch (checkedId) {
                case R.id.rb_broken_drawn_hand:
                    mode = MODE_BROKEN;
                    break;
                case R.id.rb_curve_drawn_hand:
                    mode = MODE_CURVE;
                    break;
                case R.id.rb_line_drawn_hand:
                    mode = MODE_LINE;
                    break;
                case R.id.rb_oval_drawn_hand:
                    mode = MODE_OVAL;
                    break;
                case R.id.rb_polygon_drawn_hand:
                    showDialog(1);
                    return;
                case R.id.rb_rect_drawn_hand:
                    mode = MODE_RECT;
                    break;
                case R.id.rb_text_drawn_hand:
                    mode = MODE_TEXT;
                    break;
                case R.id.rb_undo_drawn_hand:
                    // Undo steps back one entry. A deletion is reversed by unlisting the index,
                    // and a creation is reversed by listing the index as deleted, so the shape is
                    // hidden rather than removed. After create 0, create 1 and delete 0, one undo
                    // shows 0 again and a second undo hides 1.
                    if (historyCount > 0) {
                        selectedIndex = -1;
                        historyCount--;
                        mode = MODE_IDLE;
                        showGuides = false;
                        pointSelected = false;
                        if (historyKinds.get(historyCount) == HISTORY_DELETE) {
                            // historyShapes yields an Integer, so indexOf searches by value and
                            // its int result removes by position.
                            deletedIndices.remove(deletedIndices.indexOf(historyShapes.get(historyCount)));
                        } else {
                            deletedIndices.add(historyShapes.get(historyCount));
                        }
                        redraw();
                    }
                    acceptCheckChange = false;
                    toolGroup.clearCheck();
                    return;
                case R.id.rb_save_drawn_hand:
                    if (shapeCount == deletedIndices.size()) {
                        Toast.makeText(DrawnHandActivity.this, "无需保存", Toast.LENGTH_SHORT).show();
                        acceptCheckChange = false;
                        toolGroup.clearCheck();
                        return;
                    } else {
                        showDialog(5);
                        acceptCheckChange = false;
                        toolGroup.clearCheck();
                        return;
                    }
                default:
                    return;
            }
        }
    };

    // SurfaceView回调
    private class HandSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The first creation builds the canvas. Later ones, after the surface was destroyed
            // and recreated, keep all shape data and only repaint.
            if (surfaceReady == 0) {
                setupCanvas();
            } else {
                redraw();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }

    @Override
    public void onMediaScannerConnected() {
        // Called after connect() in the save path; it scans the file just written so media apps
        // can list it.
        mediaScanner.scanFile(lastSavedFile.getPath(), "image/*");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects once the scan finishes, so the next save's connect call reconnects and
        // triggers another scan.
        if (mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }
    }
}
