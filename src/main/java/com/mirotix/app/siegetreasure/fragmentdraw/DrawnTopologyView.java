/*
 * Shows one bitmap, picked by an item id, as an editable item inside a FrameLayout, framed by two
 * opposite corner points and surrounded by four corner handles. updateLayout turns the endpoints
 * into layout margins and size, and it places the image frame and the handle squares inside the
 * view. onTouchEvent chooses a mode on ACTION_DOWN from the handle that was hit, then applies it
 * on ACTION_MOVE and ACTION_UP: flip, rotate-and-resize, move (dragging the ends of LineShapeView
 * items that sit on its center) or delete. A gesture has to begin on a handle, because the later
 * events use the state captured at that first touch.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mirotix.app.siegetreasure.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Overrides setEnableEdit and setSuperScale from ScaleBaseView, and reads its inherited
 * strokeUnit.
 */
public class DrawnTopologyView extends ScaleBaseView {
    /**
     * touchMode is 0 for flip, 1 for rotate-and-resize, 2 for move, 3 for delete and -1 when no
     * handle was hit; pivotScreen holds the view center in raw screen pixels.
     */
    private int touchMode, pivotScreen[] = new int[2];
    /**
     * Captured on ACTION_DOWN; in move mode lastRawX and lastRawY are updated on every move, while
     * in rotate-and-resize mode they stay at the gesture start.
     */
    private float lastRawX, lastRawY, initialRadius, startRotation;
    /**
     * Public so callers can read or edit the frame corners, but updateLayout must run afterwards
     * for the change to show; startEndpoints are the copies taken when a resize begins.
     */
    public PointF endpoints[] = new PointF[2], startEndpoints[] = new PointF[2];
    private PointF center;
    /**
     * Its parity matches the current mirror state, so passing it back as flipTimes rebuilds the
     * item facing the same way.
     */
    public int flipCount = 0;
    private boolean editEnabled;
    private Bitmap flipIcon,deleteIcon,moveIcon,zoomIcon,image;
    private Map<View,PointF> linkedViews;
    public RectF frameRect;
    private Paint strokePaint;
    /**
     * Endpoint units are screen pixels divided by scale, which is why raw touch deltas, stroke
     * width and handle size are all divided by it.
     */
    private float scale, strokeWidth, handleRadius;
    public float angle;
    /**
     * Squares with sides of handleRadius at the corners: flip at top left, zoom at top right, move
     * at bottom right, delete at bottom left.
     */
    private RectF deleteRect, moveRect, zoomRect, flipRect;
    private HashMap<Integer,Integer> iconResources;
    public int itemId;

    /**
     * cx and cy are the image center, length is half the frame side (0 means pick it from the
     * image), ang is the starting rotation in degrees and flipTimes is the number of mirrorings
     * already applied.
     */
    public DrawnTopologyView(Context context, int itemId, float cx, float cy, float length, float superScale, float ang, int flipTimes) {
        super(context);
        setClickable(true);
        editEnabled = true;
        scale = superScale;
        this.itemId = itemId;
        // Built for each instance and read only in this constructor.
        iconResources = new HashMap<Integer, Integer>();
        iconResources.put(2131558457, R.mipmap.ipc1_96px);
        iconResources.put(2131558501, R.mipmap.upload);
        iconResources.put(2131558407, R.mipmap.da_jiao_huan_ji);
        iconResources.put(2131558419, R.mipmap.forum0_256px);
        iconResources.put(2131558454, R.mipmap.ic_wifi_filter_white_24dp);
        iconResources.put(2131558466, R.mipmap.mian_ban_ap);
        iconResources.put(2131558460, R.mipmap.lu_xiang_ji);
        iconResources.put(2131558497, R.mipmap.tp_link_gray_256px);
        iconResources.put(2131558469, R.mipmap.noavatar_big);
        iconResources.put(R.menu.menu_drawn_switch, R.mipmap.ban_qiu);
        iconResources.put(2131558470, R.mipmap.noavatar_middle);
        iconResources.put(2131558456, R.mipmap.ipc0_96px);
        iconResources.put(2131558459, R.mipmap.lens_96px);
        iconResources.put(R.menu.menu_ipc_single, R.mipmap.bao_jing_deng);
        iconResources.put(R.menu.menu_ipc_toolbar, R.mipmap.bao_jing_tan_tou);
        iconResources.put(2131558408, R.mipmap.dahua_256px);
        iconResources.put(2131558458, R.mipmap.ji_gui);
        iconResources.put(2131558461, R.mipmap.lu_you_qi);
        iconResources.put(2131558499, R.mipmap.uniview_gray_256px);
        iconResources.put(2131558477, R.mipmap.qr_code);
        iconResources.put(R.menu.menu_photo_source, R.mipmap.bi_ji_ben);
        iconResources.put(2131558480, R.mipmap.right_arrow_96px);
        iconResources.put(2131558414, R.mipmap.drawn0_96px);
        iconResources.put(2131558423, R.mipmap.fullscreen_exit);
        iconResources.put(2131558475, R.mipmap.qiang_ji);
        iconResources.put(2131558488, R.mipmap.tai_shi_ji);
        iconResources.put(2131558498, R.mipmap.uniview_256px);

        // Menu ids map to their icon; anything else is taken as a drawable id directly
        int thisIcon;
        if (iconResources.containsKey(itemId)) {
            thisIcon = iconResources.get(itemId);
        } else {
            thisIcon = itemId;
        }

        flipIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.flip);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        moveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.move);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.zoom);
        image = BitmapFactory.decodeResource(getResources(), thisIcon);

        center = new PointF(cx, cy);

        // No size given: use the image width, capped at a tenth of the screen width. An image that
        // can't be decoded has no width, and the size stays 0.
        if (length == 0 && image != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            int maxLength = size.x / 10;
            // Example: on a 1080 px wide screen maxLength is 108; a 256 px image at scale 2 would
            // give 64, but since 256 > 108 the cap gives 108 / 2 / 2 = 27, so the frame is 54
            // units wide.
            length = image.getWidth() / 2f / scale;
            if (image.getWidth() > maxLength) {
                length = maxLength / 2f / scale;
            }
        }

        // The two corners are bottom left and top right of a square with side 2 * length centered
        // on (cx, cy).
        endpoints[0] = new PointF(cx - length, cy + length);
        endpoints[1] = new PointF(cx + length, cy - length);
        startEndpoints[0] = new PointF();
        startEndpoints[1] = new PointF();
        strokeWidth = strokeUnit / scale;
        // The handle size comes from the flip icon width, so it stays that many screen pixels at
        // any scale.
        handleRadius = flipIcon.getWidth() / scale;
        float w = Math.abs(endpoints[0].x - endpoints[1].x) + handleRadius * 2, h = Math.abs(endpoints[0].y - endpoints[1].y) + handleRadius * 2;

        // The view box is the endpoint box grown by one handle size on every side, so the corner
        // handles sit outside the image frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(w), Math.round(h));
        params.leftMargin = Math.round(Math.min(endpoints[0].x, endpoints[1].x) - handleRadius);
        params.topMargin = Math.round(Math.min(endpoints[0].y, endpoints[1].y) - handleRadius);
        params.width = Math.round(w); params.height = Math.round(h);
        setLayoutParams(params);
        setRotation(ang);
        angle = ang;
        // An odd count flips once, because two flips cancel out; flipHorizontally also raises
        // flipCount to 1.
        if (flipTimes%2==1) {flipHorizontally();}

        // The image fills the area left after insetting by the handle size on all four sides.
        frameRect = new RectF(handleRadius, handleRadius, w - handleRadius, h - handleRadius);
        flipRect = new RectF(0, 0, handleRadius, handleRadius);
        zoomRect = new RectF(w - handleRadius, 0, w, handleRadius);
        moveRect = new RectF(w - handleRadius, h - handleRadius, w, h);
        deleteRect = new RectF(0, h - handleRadius, handleRadius, h);

        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        linkedViews = new HashMap<View, PointF>();
    }

    /**
     * Plain Euclidean distance, used for the pivot radii and the chord length in the rotation
     * math.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Swaps the image for a copy mirrored left to right by an x scale of -1; the handle icons are
     * not flipped.
     */
    private void flipHorizontally() {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        if (image != null) {
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }
        flipCount++;
        invalidate();
    }

    /**
     * Must run after every change to the endpoints or to handleRadius: it repeats the
     * constructor's box math on the existing FrameLayout params, then moves the frame and handle
     * squares to the new corners.
     */
    public void updateLayout() {
        float w = Math.abs(endpoints[0].x - endpoints[1].x) + handleRadius * 2, h = Math.abs(endpoints[0].y - endpoints[1].y) + handleRadius * 2;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = Math.round(Math.min(endpoints[0].x, endpoints[1].x) - handleRadius);
        params.topMargin = Math.round(Math.min(endpoints[0].y, endpoints[1].y) - handleRadius);
        params.width = Math.round(w); params.height = Math.round(h);
        setLayoutParams(params);

        frameRect.set(handleRadius, handleRadius, w - handleRadius, h - handleRadius);
        flipRect.set(0, 0, handleRadius, handleRadius);
        zoomRect.set(w - handleRadius, 0, w, handleRadius);
        moveRect.set(w - handleRadius, h - handleRadius, w, h);
        deleteRect.set(0, h - handleRadius, handleRadius, h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no image, nothing is drawn at all, not even the edit frame and handles.
        if (image == null) return;
        canvas.drawBitmap(image, null, frameRect, null);
        if (editEnabled) {
            strokePaint.setStrokeWidth(strokeWidth);
            canvas.drawRect(frameRect, strokePaint);
            canvas.drawBitmap(flipIcon, null, flipRect, null);
            canvas.drawBitmap(zoomIcon, null, zoomRect, null);
            canvas.drawBitmap(moveIcon, null, moveRect, null);
            canvas.drawBitmap(deleteIcon, null, deleteRect, null);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through to views underneath when editing is off.
        if (!editEnabled) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(), y = event.getY();
                // Each branch checks one corner square in view-local coordinates, and the first
                // one that contains the point sets the mode.
                if (flipRect.contains(x, y)) {
                    touchMode = 0;
                }
                else if (zoomRect.contains(x, y)) {
                    touchMode = 1;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    startRotation = getRotation();
                    // Screen position of the view's center, taking its rotation into account
                    double radRotation = - startRotation  * Math.PI / 180;
                    pivotScreen[0] = (int) Math.round(location[0] + (getWidth() / 2 * scale) * (Math.cos(radRotation) + Math.sin(radRotation)));
                    pivotScreen[1] = (int) Math.round(location[1] - (getHeight() / 2 * scale) * (Math.sin(radRotation) - Math.cos(radRotation)));
                    // The resize ratio and rotation in later moves are measured against this
                    // starting distance from the pivot.
                    initialRadius = distance(pivotScreen[0], pivotScreen[1], lastRawX, lastRawY);
                    // The resize is applied to this snapshot each time, not to the live endpoints,
                    // so repeated moves don't compound.
                    startEndpoints[0].set(endpoints[0].x, endpoints[0].y);
                    startEndpoints[1].set(endpoints[1].x, endpoints[1].y);
                    center.set((endpoints[0].x + endpoints[1].x) / 2f, (endpoints[0].y + endpoints[1].y) / 2f);
                } else if (moveRect.contains(x, y)) {
                    touchMode = 2;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    // Links from an earlier move gesture are dropped, and the lines are gathered
                    // again for this one.
                    linkedViews.clear();
                    // Collect line ends lying on this view's center so they follow the move
                    float centerX = (getLeft() + getRight()) / 2, centerY = (getTop() + getBottom()) / 2;
                    // Any line end inside this 20-unit box around the view's layout center counts
                    // as attached.
                    RectF linkRect = new RectF(centerX - 10, centerY - 10, centerX + 10, centerY + 10);
                    for (ScaleBaseView view : DrawnTopologyActivity.items) {
                        if (view instanceof LineShapeView) {
                            LineShapeView lineView = (LineShapeView) view;
                            // The map stores the line's own endpoint object, so setting it later
                            // moves that line's end directly; endpoint 0 is checked first, so at
                            // most one end of each line gets linked.
                            if (linkRect.contains(lineView.endpoints[0].x, lineView.endpoints[0].y)) {
                                linkedViews.put(lineView, lineView.endpoints[0]);
                            } else if (linkRect.contains(lineView.endpoints[1].x, lineView.endpoints[1].y)) {
                                linkedViews.put(lineView, lineView.endpoints[1]);
                            }
                        }
                    }
                } else if (deleteRect.contains(x, y)) {
                    touchMode = 3;
                } else {
                    touchMode = -1;
                    // Declining ACTION_DOWN means this view receives no more events from this
                    // gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX(), currentY = event.getRawY();
                if (touchMode == 1) {
                    // Rotation angle from the law of cosines around the pivot
                    float currentRadius = distance(pivotScreen[0], pivotScreen[1], currentX, currentY);
                    // Example: pivot at (0,0), start at (100,0), finger at (0,100): both radii are
                    // 100, the chord squared is 20000, the cosine is (10000 + 10000 - 20000) /
                    // 20000 = 0, which gives 90 degrees.
                    float turnCos = (initialRadius * initialRadius + currentRadius * currentRadius - distance(lastRawX, lastRawY, currentX, currentY) * distance(lastRawX, lastRawY, currentX, currentY)) / (2 * initialRadius * currentRadius);
                    // Rounding can take the cosine just past ±1 on a radial drag, where acos gives
                    // NaN, so it is held to that range.
                    double turnDeg = Math.acos(Math.max(-1, Math.min(1, turnCos))) * 180 / Math.PI;
                    // The sign of the 2D cross product of the start and current vectors sets the
                    // direction; in the example it is 100 * 100 = 10000, so the turn stays +90,
                    // which is clockwise on screen, as setRotation expects.
                    if ((lastRawX - pivotScreen[0]) * (currentY - pivotScreen[1]) - (currentX - pivotScreen[0]) * (lastRawY - pivotScreen[1]) < 0) {
                        turnDeg = -turnDeg;
                    }
                    setRotation(startRotation + (float) turnDeg);
                    // The ratio of the current pivot distance to the initial one. For example,
                    // dragging from 100 px to 150 px away scales both endpoints about center by 1.5.
                    float zoomRatio = currentRadius / initialRadius;
                    // Each endpoint keeps its direction from center, and only its distance is
                    // multiplied, so the frame stays centered while it grows or shrinks.
                    endpoints[0].set(center.x + (startEndpoints[0].x - center.x) * zoomRatio, center.y + (startEndpoints[0].y - center.y) * zoomRatio);
                    endpoints[1].set(center.x + (startEndpoints[1].x - center.x) * zoomRatio, center.y + (startEndpoints[1].y - center.y) * zoomRatio);
                    updateLayout();
                } else if (touchMode == 2) {
                    // Raw pixel deltas are turned into endpoint units; since lastRawX and lastRawY
                    // move forward below, each delta covers only the latest step.
                    float dX = (currentX - lastRawX) / scale, dY = (currentY - lastRawY) / scale;
                    endpoints[0].offset(dX, dY);
                    endpoints[1].offset(dX, dY);
                    updateLayout();
                    // The center is taken from the moved endpoints, because the view's bounds
                    // change only on the next layout pass.
                    float centerX = (endpoints[0].x + endpoints[1].x) / 2, centerY = (endpoints[0].y + endpoints[1].y) / 2;
                    for (View view : linkedViews.keySet()) {
                        LineShapeView lineView = (LineShapeView) view;
                        // Each linked end is put on the new center and the line relaid out, so
                        // connections follow the item.
                        linkedViews.get(view).set(centerX, centerY);
                        lineView.refreshLayout();
                    }
                    lastRawX = currentX;
                    lastRawY = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchMode == 0) {
                    // The flip happens only if the finger is still on the flip handle when lifted,
                    // so sliding off cancels it.
                    if (flipRect.contains(event.getX(), event.getY())) {
                        flipHorizontally();
                    }
                } else if (touchMode == 1) {
                    // Snap the rotation to the nearest multiple of 45 degrees
                    float rotateDeg = getRotation();
                    // Java's % keeps the sign of the dividend. Traces: 30 has remainder 30, so it
                    // rounds up to 45; 100 has remainder 10, so it rounds down to 90; -10 rounds
                    // up to 0; -30 has remainder -30, so it rounds down to -45; exactly 22.5
                    // rounds up.
                    if (rotateDeg % 45 >= 22.5 || (rotateDeg % 45 <= 0 && rotateDeg % 45 > -22.5)) {
                        rotateDeg = (float) (Math.ceil(rotateDeg / 45) * 45);
                    } else if (rotateDeg % 45 >= 0 && rotateDeg % 45 < 22.5 || rotateDeg % 45 <= -22.5) {
                        rotateDeg = (float) (Math.floor(rotateDeg / 45) * 45);
                    }
                    setRotation(rotateDeg);
                    // Besides the constructor, angle changes only when a rotation gesture ends.
                    angle = rotateDeg;
                } else if (touchMode == 3) {
                    if (deleteRect.contains(event.getX(), event.getY())) {
                        // The view is only hidden, not removed, and it is pushed onto the
                        // activity's undo stack; as with flip, lifting outside the handle cancels
                        // the delete.
                        setVisibility(GONE);
                        DrawnTopologyActivity.undoStack.add(this);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void setEnableEdit(boolean enable) {
        editEnabled = enable;
        invalidate();
    }

    @Override
    public void setSuperScale(float superScale) {
        scale = superScale;
        strokeWidth = strokeUnit / scale;
        handleRadius = flipIcon.getWidth() / scale;
        updateLayout();
    }
}
