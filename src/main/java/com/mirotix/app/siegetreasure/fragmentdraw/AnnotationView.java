/*
 * Draws an oval annotation holding wrapped text, framed by two corner points in the parent's
 * coordinates and sized with four corner handles for editing text, resizing, moving and deleting.
 * The constructor loads icons and paints. updateLayout turns the corners into layout params, an
 * inner oval rectangle and the handle rectangles, and rebuilds the text layout, cutting text that
 * overflows; onDraw paints only from those cached rectangles. A touch-down on a handle picks a
 * mode, moves then drag or resize the annotation, and touch-up opens a text dialog or hides the
 * view. Stroke width, handle size and the default text size are divided by the parent's scale so
 * they keep a fixed size on screen, which is why setSuperScale recomputes them.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义视图-图片上的注释
 * Class Functions:
 * 1.图形标注
 */

public class AnnotationView extends ScaleBaseView {
    /**
     * Gesture chosen on touch-down: 0 edit text, 1 resize, 2 move, 3 delete; moves and releases
     * act only on the matching mode.
     */
    private int mode;
    /**
     * Last raw screen position of the finger; screen coordinates are used because the view itself
     * moves while it is dragged, which would shift view-local coordinates.
     */
    private float lastTouchX, lastTouchY;

    /**
     * The two opposite corners of the oval's box in parent coordinates; updateLayout uses min/abs,
     * so their order is free, but resizing expects corners[0] at min x / max y and corners[1] at
     * max x / min y.
     */
    public PointF[] corners = new PointF[2];
    private Bitmap remarkIcon, deleteIcon, moveIcon, zoomIcon;
    private Paint paint;
    private TextPaint textPaint;
    private StaticLayout textLayout;
    private float scale, handleSize, strokeWidth;
    /**
     * Text size in unscaled units; zero passed to the constructor selects ScaleBaseView.textUnit /
     * scale.
     */
    public float textSize;
    private boolean editable;
    public String text;
    /**
     * Line views whose endpoint sat at this annotation's centre when a move began, mapped to that
     * endpoint object, which is changed directly while moving.
     */
    private Map<View, PointF> linkedPoints;
    public RectF boundsRect;
    private RectF editRect, resizeRect, moveRect, deleteRect;

    public AnnotationView(Context context, float x1, float y1, float x2, float y2, float scale, String text, float textSize) {
        super(context);
        this.text = text;
        // Sorting the coordinates here puts the corners in the order the resize gesture relies on.
        float left = Math.min(x1, x2), top = Math.max(y1, y2), right = Math.max(x1, x2), bottom = Math.min(y1, y2);
        corners[0] = new PointF(left, top);
        corners[1] = new PointF(right, bottom);
        remarkIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.remark);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        moveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.move);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.zoom);
        editable = true;
        this.scale = scale;
        strokeWidth = ScaleBaseView.strokeUnit / scale;
        // The handle size is the remark icon's width divided by scale, so every handle covers one
        // icon-sized square on screen at any zoom.
        handleSize = remarkIcon.getWidth() / scale;
        float width = handleSize * 2, height = handleSize * 2;
        // These starting params are only a placeholder that setLayoutParams needs; updateLayout at
        // the end of the constructor replaces them, and the rectangles below, with values taken
        // from the corners.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
        layoutParams.leftMargin = (int) (left - width / 2);
        layoutParams.topMargin = (int) (top - width / 2);
        setLayoutParams(layoutParams);
        boundsRect = new RectF(handleSize, handleSize, width - handleSize, height - handleSize);
        editRect = new RectF(0, 0, handleSize, handleSize);
        resizeRect = new RectF(width - handleSize, 0, width, handleSize);
        moveRect = new RectF(width - handleSize, height - handleSize, width, height);
        deleteRect = new RectF(0, height - handleSize, handleSize, height);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // A text size of 0 means none was given, so the default tied to the current scale is used.
        if (textSize != 0)
            this.textSize = textSize;
        else
            this.textSize = ScaleBaseView.textUnit / scale;
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(this.textSize);
        linkedPoints = new HashMap<>();
        updateLayout();
    }

    /**
     * 调整几何属性
     */
    public void updateLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // The view reaches one handle size past the corner box on every side. Example: corners
        // (100,200) and (300,50) with handleSize 20 give margins 80,30, size 240x190 and
        // boundsRect (20,20,220,170).
        float x = Math.min(corners[0].x, corners[1].x) - handleSize;
        float y = Math.min(corners[0].y, corners[1].y) - handleSize;
        lp.leftMargin = Math.round(x);
        lp.topMargin = Math.round(y);
        float width = Math.abs(corners[0].x - corners[1].x) + handleSize * 2;
        float height = Math.abs(corners[0].y - corners[1].y) + handleSize * 2;
        lp.width = Math.round(width);
        lp.height = Math.round(height);
        setLayoutParams(lp);
        // Handle squares sit in the view's corners: edit top-left, resize top-right, move
        // bottom-right, delete bottom-left.
        boundsRect.set(handleSize, handleSize, width - handleSize, height - handleSize);
        editRect.set(0, 0, handleSize, handleSize);
        resizeRect.set(width - handleSize, 0, width, handleSize);
        moveRect.set(width - handleSize, height - handleSize, width, height);
        deleteRect.set(0, height - handleSize, handleSize, height);

        if (this.text.length() > 0) {
            // Text wraps to 70% of the oval's width, which onDraw centres with a 15% inset on each
            // side.
            textLayout = new StaticLayout(this.text, textPaint, (int) (boundsRect.width() * 0.7F),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            // Text may fill at most 70% of the oval's height; a taller layout is cut below.
            float h = Math.abs(boundsRect.height() * 0.7F);
            if (textLayout.getHeight() > h) {//text too long
                int nums = textLayout.getLineCount();
                String subText = "";
                for (int i = nums - 1; i >= 0; i--)
                    if (textLayout.getLineTop(i) < h) {
                        if (i > 0) {
                            for (int j = 0; j < i; j++)
                                subText = subText + text.substring(textLayout.getLineStart(j), textLayout.getLineStart(j + 1));
                            subText = subText.substring(0, subText.length() - 1) + "...";
                        }
                        //reset layout with the truncated text
                        textLayout = new StaticLayout(subText, textPaint, (int) (boundsRect.width() * 0.7F),
                                Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                        break;
                    }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawOval(boundsRect, paint);

        if (this.text.length() > 0) {
            canvas.save();
            // The layout is moved to the 15% side inset and centred vertically inside the oval.
            canvas.translate(boundsRect.left + boundsRect.width() * 0.15F, boundsRect.top + (boundsRect.height() - textLayout.getHeight()) / 2F);
            textLayout.draw(canvas);
            canvas.restore();
        }
        // The black outline is drawn after the text so the text cannot cover it.
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(boundsRect, paint);
        // Only in edit mode are the red bounding box and the four handle icons shown, each icon
        // scaled into its handle square.
        if (editable) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(strokeWidth * 0.25F);
            canvas.drawRect(boundsRect, paint);
            canvas.drawBitmap(remarkIcon, null, editRect, null);
            canvas.drawBitmap(zoomIcon, null, resizeRect, null);
            canvas.drawBitmap(moveIcon, null, moveRect, null);
            canvas.drawBitmap(deleteIcon, null, deleteRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when not editable lets touches reach the views below.
        if (!editable) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(), y = event.getY();
                if (editRect.contains(x, y)) {
                    mode = 0;
                } else if (resizeRect.contains(x, y)) {
                    mode = 1;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    //normalize corners: point[0] takes min x / max y, point[1] takes max x / min y
                    float l = Math.min(corners[0].x, corners[1].x), t = Math.max(corners[0].y, corners[1].y),
                            r = Math.max(corners[0].x, corners[1].x), b = Math.min(corners[0].y, corners[1].y);
                    corners[0].set(l, t);
                    corners[1].set(r, b);
                } else if (moveRect.contains(x, y)) {
                    mode = 2;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    //obtain the point which in the selected range
                    this.linkedPoints.clear();
                    // A line end counts as attached when it lies within 10 units of this view's
                    // centre in parent coordinates; only the first matching endpoint of each line
                    // is kept.
                    float xc = (getLeft() + getRight()) / 2, yc = (getTop() + getBottom()) / 2;
                    RectF selectRect = new RectF(xc - 10, yc - 10, xc + 10, yc + 10);
                    for (View child : DrawnTopologyActivity.items)
                        if (child instanceof LineShapeView) {
                            LineShapeView lineView = (LineShapeView) child;
                            if (selectRect.contains(lineView.endpoints[0].x, lineView.endpoints[0].y))
                                this.linkedPoints.put(lineView, lineView.endpoints[0]);
                            else if (selectRect.contains(lineView.endpoints[1].x, lineView.endpoints[1].y))
                                this.linkedPoints.put(lineView, lineView.endpoints[1]);
                        }
                } else if (deleteRect.contains(x, y))
                    mode = 3;
                else
                    return false;
                break;
            case MotionEvent.ACTION_MOVE:
                float nextX = event.getRawX(), nextY = event.getRawY();
                // Raw screen movement is divided by scale to turn it into the parent's unscaled
                // units.
                float dx = (nextX - lastTouchX) / scale, dy = (nextY - lastTouchY) / scale;
                if (mode == 2) {
                    corners[0].offset(dx, dy);
                    corners[1].offset(dx, dy);
                    updateLayout();
                    // The centre comes from the moved corners; the view's bounds change only on
                    // the next layout pass.
                    float xc = (corners[0].x + corners[1].x) / 2, yc = (corners[0].y + corners[1].y) / 2;
                    for (View child : linkedPoints.keySet()) {
                        LineShapeView lineView = (LineShapeView) child;
                        PointF point = linkedPoints.get(child);
                        // Each attached endpoint is moved onto the new centre and its line is
                        // relaid.
                        point.set(xc, yc);
                        lineView.refreshLayout();
                    }
                } else if (mode == 1) {//resize the view
                    // The corners move in opposite directions, so the box grows or shrinks evenly
                    // about its centre. Example: dx 5, dy -5 widens and heightens it by 10 each.
                    corners[0].offset(-dx, -dy);
                    corners[1].offset(dx, dy);
                    updateLayout();
                }
                // The position is saved after every move so each step applies only the change
                // since the last event.
                lastTouchX = nextX;
                lastTouchY = nextY;
                break;
            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();
                // The dialog opens only if the finger is lifted still inside the edit handle, so
                // sliding off cancels it.
                if (mode == 0 && editRect.contains(x, y)) {
                    final EditText editText = new EditText(getContext());
                    editText.setGravity(Gravity.CENTER);
                    AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("请输文字")
                            .setView(editText)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false)
                            .create();
                    // Button listeners are set after the dialog is shown, replacing the default
                    // ones, so empty input shows a toast without closing the dialog.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            editText.setText(text);
                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);

                            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            btnPositive.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String str = editText.getText().toString();
                                    if (str.length() == 0)
                                        Toast.makeText(getContext(), "未输入信息", Toast.LENGTH_SHORT).show();
                                    else {
                                        text = str.trim();
                                        // Looping is needed because one replaceAll pass turns
                                        // "\n\n\n" into "\n\n".
                                        while (text.contains("\n\n"))
                                            text = text.replaceAll("\n\n", "\n");
                                        dialog.dismiss();
                                        updateLayout();
                                    }
                                }
                            });
                            Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            btnNegative.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if (mode == 3 && deleteRect.contains(x, y)) {
                    // The view is hidden, not removed from its parent, and added to
                    // DrawnTopologyActivity.undoStack.
                    this.setVisibility(View.GONE);
                    DrawnTopologyActivity.undoStack.add(this);
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setEnableEdit(boolean enable) {
        this.editable = enable;
        invalidate();
    }

    @Override
    public void setSuperScale(float scale) {
        // Stroke width and handle size are recomputed for the new zoom and the view is relaid;
        // textSize keeps its value.
        this.scale = scale;
        strokeWidth = ScaleBaseView.strokeUnit / this.scale;
        handleSize = remarkIcon.getWidth() / scale;
        updateLayout();
    }
}
