/*
 * Draws a text label on a white box, with four square corner handles for editing the text,
 * changing its color, moving it and deleting it. The constructor and refreshLayout size the view
 * from a StaticLayout built by updateTextLayout, add one icon width of padding on every side, and
 * set margins so that center stays in the middle of the box. onTouchEvent chooses a mode on
 * ACTION_DOWN from the handle that was hit, then acts on ACTION_MOVE or ACTION_UP. During a move,
 * line endpoints found near the label are dragged along with it. setSuperScale divides stroke and
 * padding by a new scale and lays the view out again.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.IdRes;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import java.util.HashMap;
import java.util.Map;

public class TextLabelView extends ScaleBaseView {

    /**
     * Fills the box, strokes the red outline and measures text. Its text size matches textPaint,
     * so the measured widths fit the layout.
     */
    private Paint paint;
    /**
     * Scratch rectangle that each getTextBounds call overwrites.
     */
    private Rect textBounds;

    private Bitmap remarkIcon;
    private Bitmap paintIcon;
    private Bitmap deleteIcon;
    private Bitmap moveIcon;

    private TextPaint textPaint;
    private StaticLayout textLayout;

    /**
     * Holds each LineShapeView grabbed when a move starts, mapped to the endpoint PointF object of
     * that line. Setting that object moves the end of the line itself.
     */
    private Map<View, PointF> attachedViews;

    private float scale;
    private float strokeWidth;
    private float textWidth;
    /**
     * Icon bitmap width divided by scale. It is both the margin around the text and the side of
     * each square handle.
     */
    private float iconPadding;

    /**
     * Set only when the text has a newline; for single-line text it keeps whatever an earlier
     * update stored.
     */
    private String[] lines;
    /**
     * When false, the outline and handles are not drawn and touches are declined.
     */
    private boolean editable = true;
    /**
     * Built on first use of the color handle and reused after that.
     */
    private AlertDialog colorDialog;
    /**
     * The color selected in the dialog. It is copied to textColor only when OK is pressed.
     */
    private int pendingColor;

    /**
     * Raw screen coordinates of the previous event. The view moves during a drag, so view-relative
     * coordinates would not give a steady delta.
     */
    private float lastRawX, lastRawY;

    // 0 编辑文字，1 移动，2 删除，3 修改颜色
    private int mode;

    /**
     * Label center in the parent's coordinates; the margins are derived from it.
     */
    public PointF center;

    public RectF contentRect;
    /**
     * Handle corners: edit at top left, color at top right, move at bottom right, delete at bottom
     * left.
     */
    private RectF editHandleRect;
    private RectF moveHandleRect;
    private RectF deleteHandleRect;
    private RectF colorHandleRect;

    public String text;
    public int textColor;
    public float textSize;

    public TextLabelView(Context context, float centerX, float centerY, float scale, String text, int color, float textSize){
        super(context);
        center = new PointF(centerX, centerY);
        this.scale = scale;
        this.text = text;
        // 0 is Color.TRANSPARENT, so a transparent color falls back to black.
        if(color != 0){
            textColor = color;
        } else {
            textColor = Color.BLACK;
        }
        remarkIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.remark);
        paintIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.paint);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        moveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.move);

        // For example, a 48px icon at scale 2 gives 24.
        iconPadding = remarkIcon.getWidth() / this.scale;
        strokeWidth = strokeUnit / this.scale;
        if(textSize != 0){
            this.textSize = textSize;
        } else {
            // A size of 0 means derive it from the screen: textUnit 36 at scale 2 gives 18.
            this.textSize = textUnit / this.scale;
        }

        textBounds = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(this.textSize);
        paint.setStrokeWidth(strokeWidth);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(this.textSize);

        // Reads paint, textPaint, iconPadding and text, so all of them must be set first.
        updateTextLayout();

        // For example, a layout 112 wide with padding 24 gives a view 160 wide.
        float w = textLayout.getWidth() + iconPadding * 2;
        float h = textLayout.getHeight() + iconPadding * 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)w, (int)h);
        // Centers the box on center: center.x 500 and w 160 give a leftMargin of 420.
        params.leftMargin = (int)(center.x - w / 2);
        params.topMargin = (int)(center.y - h / 2);
        setLayoutParams(params);

        // Text area inset by the padding; the four handles fill the corners outside it.
        contentRect = new RectF(iconPadding, iconPadding, w - iconPadding, h - iconPadding);
        editHandleRect = new RectF(0, 0, iconPadding, iconPadding);
        colorHandleRect = new RectF(w - iconPadding, 0, w, iconPadding);
        moveHandleRect = new RectF(w - iconPadding, h - iconPadding, w, h);
        deleteHandleRect = new RectF(0, h - iconPadding, iconPadding, h);

        attachedViews = new HashMap<>();
    }

    private void updateTextLayout(){
        // Reset so the width is the widest line of the current text, not a leftover value.
        textWidth = 0;
        if(text.contains("\n")){
            // Each line is measured on its own, and the widest one sets the width.
            lines = text.split("\n");
            for(String line : lines){
                paint.getTextBounds(line, 0, line.length(), textBounds);
                textWidth = Math.max(textWidth, textBounds.width());
            }
        } else {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            textWidth = textBounds.width();
        }
        // Half an icon of slack keeps the widest line from wrapping. For example, a widest line of
        // 100 with padding 24 gives a layout width of 112.
        textLayout = new StaticLayout(text, textPaint, (int)(textWidth + iconPadding / 2), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    /**
     * 文字改变时调用此方法刷新布局参数
     */
    public void refreshLayout(){
        // Same sizing as the constructor, but it reuses the existing LayoutParams, so the
        // constructor must have set them first.
        updateTextLayout();

        float w = textLayout.getWidth() + iconPadding * 2;
        float h = textLayout.getHeight() + iconPadding * 2;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.width = (int)w;
        params.height = (int)h;
        params.leftMargin = (int)(center.x - w / 2);
        params.topMargin = (int)(center.y - h / 2);
        setLayoutParams(params);

        // Rebuilt because w and h may have changed; touch tests and drawing read these rectangles.
        contentRect = new RectF(iconPadding, iconPadding, w - iconPadding, h - iconPadding);
        editHandleRect = new RectF(0, 0, iconPadding, iconPadding);
        colorHandleRect = new RectF(w - iconPadding, 0, w, iconPadding);
        moveHandleRect = new RectF(w - iconPadding, h - iconPadding, w, h);
        deleteHandleRect = new RectF(0, h - iconPadding, iconPadding, h);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white fill goes behind the text, so the text stays readable over lines drawn beneath
        // it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(contentRect, paint);

        paint.setColor(Color.BLACK);
        canvas.save();
        // Moves the origin to the text area, because a StaticLayout draws from (0,0). restore
        // undoes this so the icons use view coordinates.
        canvas.translate(contentRect.left, contentRect.top);
        textLayout.draw(canvas);
        canvas.restore();

        if(editable) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(contentRect, paint);
            // A null source rectangle scales the whole bitmap into the handle.
            canvas.drawBitmap(remarkIcon, null, editHandleRect, null);
            canvas.drawBitmap(paintIcon, null, colorHandleRect, null);
            canvas.drawBitmap(moveIcon, null, moveHandleRect, null);
            canvas.drawBitmap(deleteIcon, null, deleteHandleRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on a locked label pass through to what lies beneath it.
        if(!editable) return false;
        // getAction keeps the pointer-index bits, so second-pointer and cancel events match no
        // case and just return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float downX = event.getX();
                float downY = event.getY();
                // Handles are tested in this order, and only a down inside a handle starts a
                // gesture.
                if (editHandleRect.contains(downX, downY)) {
                    mode = 0;
                } else if(moveHandleRect.contains(downX, downY)) {
                    mode = 1;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();

                    // Attachments are collected again on each grab, so lines from an earlier drag
                    // are released.
                    attachedViews.clear();

                    // The integer sum is halved before the float conversion, so the fraction is
                    // dropped: 101 + 250 gives 175.
                    float centerX = (getLeft() + getRight()) / 2;
                    float centerY = (getTop() + getBottom()) / 2;
                    // A 20px square: an endpoint counts as attached if it is within 10px of the
                    // center on both axes.
                    RectF rect = new RectF(centerX - 10, centerY - 10, centerX + 10, centerY + 10);
                    for (View view : DrawnTopologyActivity.items) {
                        if (view instanceof LineShapeView) {
                            LineShapeView lineShapeView = (LineShapeView) view;
                            // Endpoint 0 is tested first, so if both ends are near the label only
                            // endpoint 0 is attached.
                            if (rect.contains(lineShapeView.endpoints[0].x, lineShapeView.endpoints[0].y)) {
                                attachedViews.put(lineShapeView, lineShapeView.endpoints[0]);
                            } else if (rect.contains(lineShapeView.endpoints[1].x, lineShapeView.endpoints[1].y)) {
                                attachedViews.put(lineShapeView, lineShapeView.endpoints[1]);
                            }
                        }
                    }
                } else if(deleteHandleRect.contains(downX, downY)){
                    mode = 2;
                } else if(colorHandleRect.contains(downX, downY)){
                    mode = 3;
                } else {
                    // Declining the down means the rest of this gesture is not delivered here.
                    return false;
                }
                // Claiming the down is what makes the later move and up events arrive.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves only count when the drag began on the move handle.
                if(mode == 1){
                    float curRawX = event.getRawX();
                    float curRawY = event.getRawY();

                    // The raw delta is divided by scale: a 30px finger move at scale 2 shifts
                    // center by 15.
                    center.offset((curRawX - lastRawX) / scale, (curRawY - lastRawY) / scale);
                    refreshLayout();

                    // center is already moved, while the view's bounds change only on the next
                    // layout pass.
                    float centerX = center.x;
                    float centerY = center.y;
                    for(View view : attachedViews.keySet()){ //拖动时，与其相连的线段自动随其移动
                        LineShapeView lineShapeView = (LineShapeView)view;
                        // Snaps the shared endpoint onto the new center instead of offsetting it,
                        // so the line ends exactly at the label.
                        attachedViews.get(view).set(centerX, centerY);
                        lineShapeView.refreshLayout();
                    }

                    // Each move is measured from the previous event, not from the down, so the
                    // steps add up without drift.
                    lastRawX = curRawX;
                    lastRawY = curRawY;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // An action fires only if the finger lifts inside the same handle it went down on,
                // which works like a click.
                float upX = event.getX();
                float upY = event.getY();
                if(mode == 0){
                    if(editHandleRect.contains(upX, upY)){
                        final EditText input = new EditText(getContext());
                        input.setGravity(Gravity.CENTER);
                        // The buttons get null listeners here and are overridden in onShow. That
                        // override keeps OK from closing the dialog by itself, so an empty entry
                        // can leave it open.
                        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("请输文字").setView(input).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog1) {
                                // Filled when shown, so the dialog starts from the current text.
                                input.setText(text);
                                input.requestFocus();
                                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(input, 0);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String txt = input.getText().toString().trim();
                                        // Input that is empty once trimmed is rejected, as when
                                        // the label was placed.
                                        if(txt.length() == 0){
                                            Toast.makeText(getContext(), "未输入信息", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Repeated newlines are collapsed so no blank lines
                                            // remain. A single replaceAll turns three newlines
                                            // into two, so it loops: "a\n\n\nb" becomes "a\n\nb",
                                            // then "a\nb".
                                            text = txt.trim();
                                            while(text.contains("\n\n")){
                                                text = text.replaceAll("\n\n", "\n");
                                            }
                                            dialog.dismiss();

                                            // Resizes the view to fit the new text.
                                            refreshLayout();
                                        }
                                    }
                                });
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                } else if (mode == 2){
                    if (deleteHandleRect.contains(upX, upY)) {
                        // The view is only hidden, not removed, and it is added to
                        // DrawnTopologyActivity.undoStack.
                        setVisibility(GONE);
                        DrawnTopologyActivity.undoStack.add(this);
                    }
                } else if(mode == 3){
                    if(colorHandleRect.contains(upX, upY)){
                        // Built once; the inflated radio group and its listener persist across
                        // shows.
                        if(colorDialog == null){
                            colorDialog = new AlertDialog.Builder(getContext()).setTitle("请选择文字颜色").setView(LayoutInflater.from(getContext()).inflate(R.layout.layout_paint_color, null)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK applies the choice. Cancel leaves textColor and
                                    // textPaint unchanged.
                                    textColor = pendingColor;
                                    textPaint.setColor(textColor);
                                    invalidate();
                                }
                            }).setCancelable(false).create();

                            colorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // Reset on each show, so a choice made before a cancel is
                                    // discarded.
                                    pendingColor = textColor;
                                    RadioGroup rgPaintColor = (RadioGroup) colorDialog.findViewById(R.id.rg_paint_color);
                                    // Preselects one of the four supported colors. Any other color
                                    // leaves the group's previous check in place.
                                    if(textColor == Color.BLACK){
                                        rgPaintColor.check(R.id.rb_black);
                                    } else if(textColor == Color.RED){
                                        rgPaintColor.check(R.id.rb_red);
                                    } else if(textColor == Color.GREEN){
                                        rgPaintColor.check(R.id.rb_green);
                                    } else if(textColor == Color.BLUE){
                                        rgPaintColor.check(R.id.rb_blue);
                                    }
                                    // On later shows the earlier listener is still attached when
                                    // check runs, but it maps the checked button to the color
                                    // pendingColor already holds.
                                    rgPaintColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                                            // Ids not listed leave pendingColor unchanged.
                                            switch (checkedId){
                                                case R.id.rb_red:
                                                    pendingColor = Color.RED;
                                                    break;
                                                case R.id.rb_green:
                                                    pendingColor = Color.GREEN;
                                                    break;
                                                case R.id.rb_blue:
                                                    pendingColor = Color.BLUE;
                                                    break;
                                                case R.id.rb_black:
                                                    pendingColor = Color.BLACK;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        colorDialog.show();
                    }
                }
        }
        // Move, up and unmatched actions are all consumed once a gesture has started.
        return true;
    }

    /**
     * 设置可编辑视图
     * @param editable true 应用编辑 false 取消编辑
     */
    @Override
    public void setEnableEdit(boolean editable) {
        this.editable = editable;
        // Redraws so the outline and handles appear or disappear at once.
        invalidate();
    }

    /**
     * 重新设置比例尺
     * @param scale 比例尺
     */
    @Override
    public void setSuperScale(float scale) {
        // Only stroke and padding follow the new scale. textSize and textPaint keep their values.
        this.scale = scale;
        strokeWidth = strokeUnit / scale;
        // Must be updated before refreshLayout, which sizes the view and its handles from it.
        iconPadding = remarkIcon.getWidth() / this.scale;
        paint.setStrokeWidth(strokeWidth);

        refreshLayout();
    }
}
