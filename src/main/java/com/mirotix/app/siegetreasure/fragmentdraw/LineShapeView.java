/*
 * Draws an editable straight line segment as a view placed by FrameLayout margins, whose box is
 * sized to enclose both endpoints plus a handle-radius margin. Endpoints are kept in parent
 * coordinates and copied into local coordinates by refreshLayout, which every change of endpoint,
 * scale or neighbor goes through before the view redraws. Touch handling drags either endpoint,
 * carrying along the endpoints of other lines that lay within reach when the drag began. On
 * release it snaps the dragged endpoint onto the center of a nearby non-line item or onto another
 * line's endpoint. Two icons on the line either hide it with an undo-stack entry or open a dialog
 * that picks one of four colors, with the other items read from the shared
 * DrawnTopologyActivity.items list.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.mirotix.app.siegetreasure.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 对线条的描绘
 */
public class LineShapeView extends ScaleBaseView {

    /**
     * When false, onDraw skips the handles and icons and onTouchEvent returns false for every
     * event, so touches fall through to whatever lies beneath.
     */
    private boolean editEnabled;//是否可编辑
    /**
     * Current zoom factor; drag distances in screen pixels are divided by it, and strokeWidth and
     * handleRadius are derived from it.
     */
    private float scale;

    private float strokeWidth;//线宽度
    /**
     * Half the delete icon's width divided by scale; it sets the margin around the endpoints, the
     * size of every hit box and icon, and the snapping reach that other lines read directly.
     */
    public float handleRadius;//手柄大小

    //端点，以父布局为参照
    public PointF[] endpoints = new PointF[2];
    //端点，以自身为参照
    private PointF[] localEndpoints = new PointF[2];

    //删除和设置颜色的鲜明图标
    private Bitmap deleteIcon, paintIcon;
    /**
     * These four boxes are in this view's own coordinates and are placed by refreshLayout;
     * paintRect stays empty on short lines, so the paint icon is neither drawn nor hit there.
     */
    private RectF startHandleRect, endHandleRect, deleteRect, paintRect;
    /**
     * Other lines whose endpoint sat near the grabbed endpoint at touch-down, each mapped to that
     * endpoint's own PointF, so setting the value here moves the neighbor's line.
     */
    private Map<View, PointF> linkedPoints;
    /**
     * Boxes of handle size spaced evenly along the line between the endpoints, in parent
     * coordinates; refreshLayout rebuilds the list each time.
     */
    public ArrayList<RectF> dotRects;

    private Paint linePaint;
    public int paintColor;

    /**
     * Screen coordinates of the previous touch event; raw values are used because the view's own
     * origin moves while an endpoint is dragged, which would distort deltas taken from getX and
     * getY.
     */
    private float lastRawX, lastRawY;
    /**
     * 0 drags the start point, 1 the end point, 2 means the delete icon was pressed and 3 the
     * paint icon; set on ACTION_DOWN and read by later events of the same gesture.
     */
    private int dragMode;

    /**
     * Coordinates are in the parent's units; a color of 0 falls back to black.
     */
    public LineShapeView(Context context, float startX, float startY, float endX, float endY,
                         float scale, int color) {
        super(context);
        endpoints[0] = new PointF(startX, startY);
        endpoints[1] = new PointF(endX, endY);
        if (color != 0)
            this.paintColor = color;
        else
            this.paintColor = Color.BLACK;

        this.editEnabled = true;
        this.scale = scale;
        // strokeUnit comes from ScaleBaseView; like handleRadius below, the width is divided by
        // scale, so both shrink in parent units as scale grows.
        this.strokeWidth = strokeUnit / scale;
        this.deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        this.paintIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.paint);
        // The integer division by 2 runs before the float division: an icon 61 pixels wide at
        // scale 2 gives 30 / 2 = 15.
        this.handleRadius = deleteIcon.getWidth() / 2 / this.scale;

        //初始化自身坐标系和各手柄块坐标
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(Math.abs(endpoints[0].x - endpoints[1].x) + 2 * handleRadius),
                Math.round(Math.abs(endpoints[0].y - endpoints[1].y) + 2 * handleRadius)
        );
        // The box spans both endpoints plus handleRadius on every side, so circles and icons at
        // the ends are not clipped; for endpoints (100,50) and (40,130) with radius 10 the origin
        // is (30,40) and the size 80 by 100.
        float ox = Math.min(endpoints[0].x, endpoints[1].x) - handleRadius;
        float oy = Math.min(endpoints[0].y, endpoints[1].y) - handleRadius;
        params.leftMargin = Math.round(ox);
        params.topMargin = Math.round(oy);
        setLayoutParams(params);

        // Local endpoints are parent endpoints minus the origin; in the example above they become
        // (70,10) and (10,90).
        localEndpoints[0] = new PointF(endpoints[0].x - ox, endpoints[0].y - oy);
        localEndpoints[1] = new PointF(endpoints[1].x - ox, endpoints[1].y - oy);
        // Placeholder boxes at the origin; refreshLayout, called at the end of the constructor,
        // positions them.
        this.startHandleRect = new RectF(0, 0, 2 * this.handleRadius, 2 * this.handleRadius);
        this.endHandleRect = new RectF(0, 0, 2 * this.handleRadius, 2 * this.handleRadius);
        this.deleteRect = new RectF(0, 0, 2 * this.handleRadius, 2 * this.handleRadius);
        this.paintRect = new RectF(0, 0, 2 * this.handleRadius, 2 * this.handleRadius);
        this.dotRects = new ArrayList<>();
        // refreshLayout clears this list, so this single entry does not outlast construction.
        this.dotRects.add(
                new RectF((endpoints[0].x - this.handleRadius), (endpoints[0].y - this.handleRadius),
                        (endpoints[1].x + this.handleRadius), (endpoints[1].y + this.handleRadius))
        );

        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);

        linkedPoints = new HashMap<>();

        refreshLayout();
    }

    /**
     * 更新布局和手柄位置
     */
    public void refreshLayout() {
        // Relies on layout params already being set, as the constructor does before calling this;
        // it recomputes the same box as the constructor, then every local point and hit box, and
        // repaints.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        float ox = Math.min(endpoints[0].x, endpoints[1].x) - handleRadius;
        float oy = Math.min(endpoints[0].y, endpoints[1].y) - handleRadius;
        params.leftMargin = Math.round(ox);
        params.topMargin = Math.round(oy);
        params.width = Math.round(Math.abs(endpoints[0].x - endpoints[1].x) + 2 * handleRadius);
        params.height = Math.round(Math.abs(endpoints[0].y - endpoints[1].y) + 2 * handleRadius);
        setLayoutParams(params);

        localEndpoints[0].set(endpoints[0].x - ox, endpoints[0].y - oy);
        localEndpoints[1].set(endpoints[1].x - ox, endpoints[1].y - oy);
        startHandleRect.set(
                localEndpoints[0].x - handleRadius, localEndpoints[0].y - handleRadius,
                localEndpoints[0].x + handleRadius, localEndpoints[0].y + handleRadius
        );
        endHandleRect.set(
                localEndpoints[1].x - handleRadius, localEndpoints[1].y - handleRadius,
                localEndpoints[1].x + handleRadius, localEndpoints[1].y + handleRadius
        );

        //中点，删除图标的默认位置
        float centerX = (localEndpoints[0].x + localEndpoints[1].x) / 2, centerY = (localEndpoints[0].y + localEndpoints[1].y) / 2;
        deleteRect.set(
                centerX - handleRadius, centerY - handleRadius,
                centerX + handleRadius, centerY + handleRadius
        );
        // Cleared first so that short lines show no paint icon; only the branch for four or more
        // dots below gives it a box.
        paintRect.setEmpty();

        dotRects.clear();
        float vx = endpoints[1].x - endpoints[0].x, vy = endpoints[1].y - endpoints[0].y;
        double distance = Math.sqrt(vx * vx + vy * vy);
        int dotCount = (int) Math.ceil(distance / (2 * handleRadius));
        float dx = vx / dotCount, dy = vy / dotCount;
        for (int i = 0; i < dotCount - 1; i++) {
            float cx = endpoints[0].x + dx * (i + 1), cy = endpoints[0].y + dy * (i + 1);
            dotRects.add(
                    new RectF((cx - handleRadius), (cy - handleRadius), (cx + handleRadius), (cy + handleRadius))
            );
        }
        if (dotCount >= 4) {
            float dlx = (localEndpoints[1].x - localEndpoints[0].x) / dotCount / 1.5f,
                    dly = (localEndpoints[1].y - localEndpoints[0].y) / dotCount / 1.5f;
            float dleftX = centerX - dlx, dleftY = centerY - dly;
            deleteRect.set(
                    dleftX - handleRadius, dleftY - handleRadius,
                    dleftX + handleRadius, dleftY + handleRadius
            );
            float drightX = centerX + dlx, drightY = centerY + dly;
            paintRect.set(
                    drightX - handleRadius, drightY - handleRadius,
                    drightX + handleRadius, drightY + handleRadius
            );
        }

        invalidate();
    }

    /**
     * Fills linkedPoints with the other lines to carry along while point is dragged; if point lies
     * inside the bounds of a drawing, remark, annotation or label item, it returns with the map
     * empty, so that endpoint moves alone.
     */
    private void gatherLinkedPoints(PointF point) {
        linkedPoints.clear();
        //除了绘图，其余视图则不计算与之相连的线
        for (ScaleBaseView theView : DrawnTopologyActivity.items) {
            if (theView instanceof DrawnTopologyView
                    || theView instanceof TextRemarkView
                    || theView instanceof AnnotationView
                    || theView instanceof TextLabelView
                    ) {
                RectF rect = new RectF(theView.getLeft(), theView.getTop(), theView.getRight(), theView.getBottom());
                if (rect.contains(point.x, point.y)) return;
            }
        }
        // Reach is a square of side two radii around point, using this line's handleRadius.
        RectF attachRect = new RectF(
                point.x - handleRadius, point.y - handleRadius,
                point.x + handleRadius, point.y + handleRadius
        );
        for (ScaleBaseView theView : DrawnTopologyActivity.items) {
            if (theView instanceof LineShapeView && theView != this) {
                LineShapeView neighbor = (LineShapeView) theView;
                // Only one endpoint per neighbor is linked, the start point taking precedence when
                // both are within reach.
                if (attachRect.contains(neighbor.endpoints[0].x, neighbor.endpoints[0].y)) {
                    linkedPoints.put(neighbor, neighbor.endpoints[0]);
                } else if (attachRect.contains(neighbor.endpoints[1].x, neighbor.endpoints[1].y)) {
                    linkedPoints.put(neighbor, neighbor.endpoints[1]);
                }
            }
        }
    }

    /**
     * Copies point's coordinates into every linked neighbor endpoint and refreshes that neighbor
     * so its box and dots follow; the PointF objects themselves stay separate.
     */
    private void moveLinkedPoints(PointF point) {
        for (View view : linkedPoints.keySet()) {
            LineShapeView neighbor = (LineShapeView) view;
            linkedPoints.get(view).set(point);
            neighbor.refreshLayout();
        }
    }

    /**
     * Called on release: moves point to the center of the first non-line item whose bounds contain
     * it, or onto the first other line endpoint within that line's handleRadius, in the order of
     * DrawnTopologyActivity.items, then brings linked neighbors to the final position.
     */
    private void snapToNeighbors(PointF point) {
        //除了绘图，其余视图则可依据中心点吸附
        for (ScaleBaseView theView : DrawnTopologyActivity.items) {
            if (theView instanceof DrawnTopologyView
                    || theView instanceof TextRemarkView
                    || theView instanceof AnnotationView
                    || theView instanceof TextLabelView
                    ) {
                RectF rect = new RectF(theView.getLeft(), theView.getTop(), theView.getRight(), theView.getBottom());
                if (rect.contains(point.x, point.y)) {
                    point.set((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);
                    // Layout is refreshed only when point changes; without a match, the last
                    // ACTION_MOVE already did so.
                    refreshLayout();
                    break;
                }
            } else if (theView instanceof LineShapeView && theView != this) {
                LineShapeView neighbor = (LineShapeView) theView;
                // Linked neighbors are skipped because their endpoint already sits on point and
                // would match first, ending the loop before any real target is checked.
                if (linkedPoints.containsKey(neighbor)) continue;
                RectF attachRect = new RectF(
                        neighbor.endpoints[0].x - neighbor.handleRadius, neighbor.endpoints[0].y - neighbor.handleRadius,
                        neighbor.endpoints[0].x + neighbor.handleRadius, neighbor.endpoints[0].y + neighbor.handleRadius
                );
                if (attachRect.contains(point.x, point.y)) {
                    point.set(neighbor.endpoints[0].x, neighbor.endpoints[0].y);
                    refreshLayout();
                    break;
                }
                attachRect.set(
                        neighbor.endpoints[1].x - neighbor.handleRadius, neighbor.endpoints[1].y - neighbor.handleRadius,
                        neighbor.endpoints[1].x + neighbor.handleRadius, neighbor.endpoints[1].y + neighbor.handleRadius
                );
                if (attachRect.contains(point.x, point.y)) {
                    point.set(neighbor.endpoints[1].x, neighbor.endpoints[1].y);
                    refreshLayout();
                    break;
                }
            }
        }
        // Runs even without a snap, which simply re-applies the current position to linked
        // neighbors.
        moveLinkedPoints(point);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and color are set on every draw because the same Paint is turned red for the
        // handle circles below.
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(paintColor);
        canvas.drawLine(localEndpoints[0].x, localEndpoints[0].y, localEndpoints[1].x, localEndpoints[1].y, linePaint);

        if (editEnabled) {
            //绘制提醒点
            linePaint.setColor(Color.RED);
            // Circles are outlines, since the paint style is STROKE, drawn with the line's stroke
            // width.
            canvas.drawCircle(localEndpoints[0].x, localEndpoints[0].y, this.handleRadius, linePaint);
            canvas.drawCircle(localEndpoints[1].x, localEndpoints[1].y, this.handleRadius, linePaint);

            //绘制标签
            canvas.drawBitmap(paintIcon, null, paintRect, null);
            // Icons are scaled to fill their rects, which keeps them at handle size whatever the
            // bitmap size.
            canvas.drawBitmap(deleteIcon, null, deleteRect, null);
        }
    }

    /**
     * Built on the first tap of the paint icon and reused for later taps.
     */
    private AlertDialog colorDialog;
    /**
     * Color chosen in the dialog but not yet applied; the OK button copies it to paintColor, and
     * Cancel leaves the line unchanged.
     */
    private int pendingColor;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editEnabled) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(), y = event.getY();

                // Hit tests run in this order, so where the midpoint icon overlaps a handle on a
                // short line, delete wins.
                if (deleteRect.contains(x, y)) {
                    this.dragMode = 2;
                } else if (paintRect.contains(x, y)) {
                    this.dragMode = 3;
                } else if (startHandleRect.contains(x, y)) {
                    this.dragMode = 0;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    // Neighbors are collected once per drag, before the endpoint moves away from
                    // them.
                    gatherLinkedPoints(endpoints[0]);
                } else if (endHandleRect.contains(x, y)) {
                    this.dragMode = 1;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    gatherLinkedPoints(endpoints[1]);
                } else {
                    // Returning false on a miss leaves the gesture unclaimed, so its MOVE and UP
                    // events do not reach this view.
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Local coordinates, compared with the icon boxes as on touch-down.
                x = event.getX();
                y = event.getY();

                switch (this.dragMode) {
                    case 0:
                        snapToNeighbors(endpoints[0]);
                        break;
                    case 1:
                        snapToNeighbors(endpoints[1]);
                        break;
                    case 2:
                        // Delete happens only if the finger is also lifted over the icon, so
                        // sliding off cancels it; the view is hidden rather than removed, and
                        // pushed onto the undo stack.
                        if (deleteRect.contains(x, y)) {
                            setVisibility(View.GONE);
                            DrawnTopologyActivity.undoStack.add(this); //对撤销功能入栈
                        }
                        break;
                    case 3:
                        if (paintRect.contains(x, y)) {
                            if (colorDialog == null) {
                                // The dialog is not cancelable, so the back key and outside taps
                                // do not close it; only the two buttons do.
                                colorDialog = new AlertDialog.Builder(getContext())
                                        .setTitle("请选择线条颜色")
                                        .setView(LayoutInflater.from(getContext()).inflate(R.layout.layout_paint_color, null))
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                paintColor = pendingColor;
                                                invalidate();
                                            }
                                        })
                                        .setCancelable(false)
                                        .create();

                                colorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        //按当前线条颜色选中对应选项
                                        pendingColor = paintColor;
                                        // Each show resets pendingColor to the current color and
                                        // checks the matching button; a color other than the four
                                        // leaves the group's check as it was.
                                        RadioGroup rgColor = (RadioGroup) colorDialog.findViewById(R.id.rg_paint_color);
                                        if (paintColor == Color.BLACK) rgColor.check(R.id.rb_black);
                                        else if (paintColor == Color.RED) rgColor.check(R.id.rb_red);
                                        else if (paintColor == Color.GREEN) rgColor.check(R.id.rb_green);
                                        else if (paintColor == Color.BLUE) rgColor.check(R.id.rb_blue);

                                        // The listener only records the choice; nothing changes on
                                        // the line until OK.
                                        rgColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                                                switch (checkedId) {
                                                    case R.id.rb_black:
                                                        pendingColor = Color.BLACK;
                                                        break;
                                                    case R.id.rb_red:
                                                        pendingColor = Color.RED;
                                                        break;
                                                    case R.id.rb_green:
                                                        pendingColor = Color.GREEN;
                                                        break;
                                                    case R.id.rb_blue:
                                                        pendingColor = Color.BLUE;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            colorDialog.show();
                        }
                        break;
                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float nowRawX = event.getRawX();
                float nowRawY = event.getRawY();

                switch (this.dragMode) {
                    case 0:
                        // The screen-pixel delta is divided by scale to get parent units: 30
                        // pixels at scale 1.5 moves the endpoint 20.
                        endpoints[0].x += (nowRawX - lastRawX) / this.scale;
                        endpoints[0].y += (nowRawY - lastRawY) / this.scale;
                        refreshLayout();
                        // Linked neighbors follow on every move, after this view's own refresh.
                        moveLinkedPoints(endpoints[0]);
                        break;
                    case 1:
                        endpoints[1].x += (nowRawX - lastRawX) / this.scale;
                        endpoints[1].y += (nowRawY - lastRawY) / this.scale;
                        refreshLayout();
                        moveLinkedPoints(endpoints[1]);
                        break;
                    default:
                        break;
                }

                // Updated in every mode so the next delta starts from this event.
                lastRawX = nowRawX;
                lastRawY = nowRawY;
                break;
            default:
                break;
        }
        // Every event of a claimed gesture is consumed.
        return true;
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
        this.editEnabled = enableEdit;
        // Redraw so the handles and icons appear or vanish at once.
        invalidate();
    }

    @Override
    public void setSuperScale(float scale) {
        // Recomputes the scale-derived sizes as the constructor does, then rebuilds the box and
        // hit areas; an icon 60 pixels wide at scale 2 gives a radius of 15.
        this.scale = scale;
        this.strokeWidth = strokeUnit / scale;
        this.handleRadius = deleteIcon.getWidth() / 2 / this.scale;
        refreshLayout();
    }
}
