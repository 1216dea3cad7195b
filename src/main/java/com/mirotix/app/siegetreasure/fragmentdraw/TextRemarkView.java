/*
 * A resizable text annotation box: a white rectangle with wrapped text and four corner icons for
 * entering text, resizing, moving and deleting. The two diagonal points in endpoints, held in the
 * parent's coordinates, drive everything else. updateLayout derives from them the view's margins
 * and size, the inner text rectangle, the handle squares and a possibly truncated text layout, and
 * onDraw paints from those results. onTouchEvent picks a mode on the down event and shifts the
 * endpoints on each move, calling updateLayout. On release it opens a text dialog, hides the box
 * onto the shared undo stack, or snaps it to a corner of another visible box. Moving also carries
 * along line endpoints found at the box centre in the shared items list.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates in endpoints are in the parent layout's space, while bounds and the four handle
 * rectangles are local to this view, offset by handleSize on every side.
 */
public class TextRemarkView extends ScaleBaseView //文字注释视图类
{
    public PointF[] endpoints; //视图对角线两端点
    /**
     * Local rectangle inset by handleSize from each view edge, so its size always equals the span
     * between the two endpoints.
     */
    public RectF bounds; //文字注释框的矩形边界

    private Map<LineShapeView, PointF> attachedPoints; //保存连线图形的端点，用于移动注释框时同时移动连线

    public String text; //注释框显示的文字
    public float textSize; //文字大小
    private TextPaint textPaint; //文字画笔
    /**
     * Rebuilt by updateLayout whenever text is non-empty; onDraw reads it only when text is
     * non-empty.
     */
    private StaticLayout textLayout; //文字布局，用于在视图中绘制文字

    private Paint paint; //用于绘图的画笔
    private Bitmap remarkIcon; //输入文字的图标
    private Bitmap moveIcon; //移动注释框的图标
    private Bitmap zoomIcon; //缩放注释框的图标
    private Bitmap deleteIcon; //删除注释框的图标
    private RectF remarkHandle; //输入文字图标的矩形区域
    private RectF moveHandle; //移动注释框图标的矩形区域
    private RectF zoomHandle; //缩放注释框图标的矩形区域
    private RectF deleteHandle; //删除注释框图标的矩形区域

    private int mode; //操作模式，0代表编辑文字，1代表缩放图形，2代表移动图形，3代表删除视图
    private boolean editable; //图形可否被编辑
    /**
     * Raw screen coordinates are kept rather than view-local ones because the view itself moves
     * during a drag, which would shift local readings.
     */
    private float lastRawX,lastRawY; //上一次触摸屏幕的X,Y坐标
    private float strokeWidth; //边框宽度
    private float handleSize; //图标大小

    /**
     * Divides drag deltas and the unit sizes, so icons, stroke and the default text size are
     * expressed in the view's unscaled coordinates.
     */
    private float scale; //图片缩放比例值

    //构造方法
    public TextRemarkView(Context context, float x1, float y1, float x2, float y2, float scale, String text, float textSize)
    {
        super(context);
        this.text = text;
        // Reorders the corners so endpoints[0] holds the smaller x with the larger y and
        // endpoints[1] the larger x with the smaller y; for example (50,10) and (20,40) become
        // (20,40) and (50,10).
        float left = Math.min(x1, x2), bottom = Math.max(y1, y2);
        x2 = Math.max(x1, x2);
        y2 = Math.min(y1, y2);
        x1 = left;
        y1 = bottom;
        endpoints = new PointF[2];
        endpoints[0] = new PointF(x1, y1); //左下角坐标
        endpoints[1] = new PointF(x2, y2); //右上角坐标
        remarkIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.remark);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        moveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.move);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.zoom);
        editable = true;
        this.scale = scale;
        strokeWidth = ScaleBaseView.strokeUnit / scale;
        // handleSize is the icon's pixel width divided by scale; with a 48-pixel icon at scale 2
        // each handle is 24 units square.
        handleSize = remarkIcon.getWidth() / scale;

        float w = handleSize * 2;
        float h = handleSize * 2;
        // Provisional parameters are needed because updateLayout casts and edits getLayoutParams()
        // rather than creating new ones; its call at the end of the constructor replaces this size
        // and these margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) w, (int) h);
        layoutParams.leftMargin = (int) (x1 - w / 2) ;
        layoutParams.topMargin = (int) (y1 - h / 2);
        setLayoutParams(layoutParams);

        bounds = new RectF(handleSize, handleSize, w - handleSize, h - handleSize);
        remarkHandle = new RectF(0.0f, 0.0f, handleSize, handleSize);
        zoomHandle = new RectF(w - handleSize, 0.0f, w, handleSize);
        moveHandle = new RectF(w - handleSize, h - handleSize, w, h);
        deleteHandle = new RectF(0.0f, h - handleSize, handleSize, h);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        // A textSize of zero selects the default derived from textUnit and the current scale.
        if(textSize != 0)
            this.textSize = textSize;
        else
        {
            this.textSize = ScaleBaseView.textUnit / scale;
        }
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(this.textSize);

        attachedPoints = new HashMap<>();
        updateLayout();
    }

    //更新注释框布局
    public void updateLayout()
    {
        // The view covers the endpoint rectangle plus a handleSize margin on every side, so the
        // icons sit outside the text box. Example: endpoints (100,300) and (300,200) with
        // handleSize 20 give margins 80 and 180, size 240 by 140, and bounds (20,20,220,120).
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        float l = Math.min(endpoints[0].x, endpoints[1].x) - handleSize;
        float t = Math.min(endpoints[0].y, endpoints[1].y) - handleSize;
        float w = Math.abs(endpoints[0].x - endpoints[1].x) + handleSize * 2;
        float h = Math.abs(endpoints[0].y - endpoints[1].y) + handleSize * 2;
        layoutParams.leftMargin = Math.round(l);
        layoutParams.topMargin = Math.round(t);
        layoutParams.width = Math.round(w);
        layoutParams.height = Math.round(h);
        setLayoutParams(layoutParams);

        bounds.set(handleSize, handleSize, w - handleSize, h - handleSize);
        // Handles fill the four corner squares: text entry top left, zoom top right, move bottom
        // right, delete bottom left.
        remarkHandle.set(0, 0, handleSize, handleSize);
        zoomHandle.set(w - handleSize, 0.0f, w, handleSize);
        moveHandle.set(w - handleSize, h - handleSize, w, h);
        deleteHandle.set(0.0f, h - handleSize, handleSize, h);

        if(text.length() > 0) //若注释文字长度不为0，则搭配文字布局
        {
            // Lines wrap to the width of bounds and are centred horizontally with no extra line
            // spacing.
            textLayout = new StaticLayout(text, textPaint, (int) bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            float boxHeight = Math.abs(bounds.height());
            if (textLayout.getHeight() > boxHeight) //若文字过多，则超出注释框范围部分隐藏
            {
                int lines = textLayout.getLineCount();
                String temp = "";
                for (int i = lines - 1; i >= 0; i--)
                {
                    if (textLayout.getLineTop(i) < boxHeight)
                    {
                        if (i > 0)
                        {
                            for (int j = 0; j < i; j++)
                                temp += text.substring(textLayout.getLineStart(j), textLayout.getLineStart(j + 1));
                            temp = temp.substring(0, temp.length() - 1) + "...";
                        }

                        textLayout = new StaticLayout(temp, textPaint, (int) bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                        break;
                    }
                }
            }
        }

        invalidate(); //刷新界面
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Fill first, then text, then border, so the text sits on white and the outline stays on
        // top.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);
        if (text.length() > 0)
        {
            canvas.save();
            // Centres the text block vertically by moving its top down by half the height of
            // bounds left over beneath the text.
            canvas.translate(bounds.left, bounds.top + (bounds.height() - textLayout.getHeight()) / 2.0f);
            textLayout.draw(canvas); //绘制文字布局
            canvas.restore();
        }
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds, paint);

        if (editable) //若注释框允许编辑，则显示图标
        {
            canvas.drawBitmap(remarkIcon, null, remarkHandle, null);
            canvas.drawBitmap(zoomIcon, null, zoomHandle, null);
            canvas.drawBitmap(moveIcon, null, moveHandle, null);
            canvas.drawBitmap(deleteIcon, null, deleteHandle, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Declining the event when editing is off lets the parent handle the touch instead.
        if(!editable)
            return false;
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The handle hit on the down event fixes the mode for the whole gesture; a down
                // outside every handle returns false, so Android delivers no further events of
                // that gesture here.
                float x = event.getX(), y = event.getY();

                if (remarkHandle.contains(x, y))
                    mode = 0;
                else if (zoomHandle.contains(x, y))
                {
                    mode = 1;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    // Renormalises the corners, which may have crossed during an earlier resize,
                    // so the move step can push endpoints[0] left and down and endpoints[1] right
                    // and up.
                    float ox = Math.min(endpoints[0].x, endpoints[1].x), oy = Math.max(endpoints[0].y, endpoints[1].y);
                    float px = Math.max(endpoints[0].x, endpoints[1].x), py = Math.min(endpoints[0].y, endpoints[1].y);
                    endpoints[0].set(ox, oy);
                    endpoints[1].set(px, py);
                } else if (moveHandle.contains(x, y))
                {
                    mode = 2;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    attachedPoints.clear();
                    // getLeft and the other edge getters return ints, so the centre uses integer
                    // division. A line end within 10 units of it on both axes counts as attached,
                    // endpoints[0] before endpoints[1], so at most one end per line is stored. The
                    // stored PointF is the line's own object, so offsetting it moves the line.
                    float cx = (getLeft() + getRight()) / 2, cy = (getTop() + getBottom()) / 2;
                    RectF area = new RectF(cx - 10.0f, cy - 10.0f, cx + 10.0f, cy + 10.0f);
                    for (ScaleBaseView view : DrawnTopologyActivity.items)
                        if (view instanceof LineShapeView)
                        {
                            LineShapeView line = (LineShapeView) view;
                            if (area.contains(line.endpoints[0].x, line.endpoints[0].y))
                                attachedPoints.put(line, line.endpoints[0]);
                            else if (area.contains(line.endpoints[1].x, line.endpoints[1].y))
                                attachedPoints.put(line, line.endpoints[1]);
                        }
                } else if (deleteHandle.contains(x, y))
                    mode = 3;
                else
                    return false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float currentRawX = event.getRawX(), currentRawY = event.getRawY();
                // Raw deltas are divided by scale to get unscaled units; at scale 2 a 10-pixel
                // drag shifts by 5.
                float shiftX = (currentRawX - lastRawX) / scale, shiftY = (currentRawY - lastRawY) / scale;
                if(mode == 2)
                {
                    // Both corners shift equally, translating the box; each attached line point
                    // gets the same shift and its line re-lays itself out.
                    endpoints[0].offset(shiftX, shiftY);
                    endpoints[1].offset(shiftX, shiftY);
                    updateLayout();
                    for(LineShapeView view : attachedPoints.keySet())
                    {
                        PointF point = attachedPoints.get(view);
                        point.offset(shiftX, shiftY);
                        view.refreshLayout();
                    }
                } else if(mode == 1)
                {
                    // Opposite shifts on the two corners resize about the centre: dragging the
                    // zoom handle 10 pixels right at scale 1 moves the left edge 10 left and the
                    // right edge 10 right, widening the box by 20.
                    endpoints[0].offset(-shiftX, -shiftY);
                    endpoints[1].offset(shiftX, shiftY);
                    updateLayout();
                }
                // Saving the current raw position makes each later shift incremental rather than
                // measured from the down point.
                lastRawX = currentRawX;
                lastRawY = currentRawY;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                float x = event.getX(), y = event.getY();
                // Text entry and deletion act only on release, and only when the finger is still
                // over the handle it pressed.
                if(mode == 0)
                {
                    if(remarkHandle.contains(x, y)) //点击输入文字图标后，弹出输入文字对话框
                    {
                        final EditText input = new EditText(getContext());
                        input.setGravity(Gravity.CENTER);
                        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("请输文字").setView(input).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(DialogInterface dialogInterface)
                            {
                                input.setText(text);
                                input.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); //打开软键盘
                                imm.showSoftInput(input, 0);

                                // The buttons' listeners are replaced after the dialog is shown so
                                // that OK with empty input shows a toast and leaves the dialog
                                // open, instead of the dialog closing on every click.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        String temp = input.getText().toString();
                                        if(temp.length() == 0)
                                            Toast.makeText(getContext(), "未输入信息", Toast.LENGTH_SHORT).show();
                                        else
                                        {
                                            // Trimming follows the empty check, so whitespace-only
                                            // input passes it and becomes an empty string, which
                                            // updateLayout and onDraw treat as no text.
                                            text = temp.trim();
                                            // The replacement repeats because one pass over three
                                            // newlines yields two, which need a second pass.
                                            while(text.contains("\n\n")) //若遇到多个"\n"连续在一起，则用一个"\n"代替，避免出现大片空白
                                                text = text.replaceAll("\n\n", "\n");
                                            dialog.dismiss();
                                            updateLayout();
                                        }
                                    }
                                });
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                } else if (mode == 3)
                {
                    if(deleteHandle.contains(x, y))
                    {
                        // The box is hidden rather than removed and pushed onto the undo stack, so
                        // it stays in the items list; snapping skips it while it is not visible.
                        setVisibility(View.GONE);
                        DrawnTopologyActivity.undoStack.add(this);
                    }
                } else if(mode == 2)
                {
                    // Inner corners of this box in parent coordinates, top left (cx1,cy1) and
                    // bottom right (cx2,cy2), are the points tested for snapping.
                    float cx1 = getLeft() + handleSize, cy1 = getTop() + handleSize, cx2 = getRight() - handleSize, cy2 = getBottom() - handleSize;
                    // Other visible remark boxes are snap targets. Each target gets a square of
                    // side handleSize around each of its four corners, using this view's handleSize.
                    // The first corner pair found moves this box so the corners coincide. For
                    // example, with handleSize 20, a target corner at (100,100) and this corner at
                    // (108,95), the offset is (-8,5).
                    for(ScaleBaseView view : DrawnTopologyActivity.items)
                    {
                        if(!(view instanceof TextRemarkView))
                            continue;
                        else if(view == this || view.getVisibility() != View.VISIBLE)
                            continue;
                        // (bx1,by1) and (bx2,by2) are the target's top-left and bottom-right inner
                        // corners.
                        float bx1 = view.getLeft() + handleSize, by1 = view.getTop() + handleSize, bx2 = view.getRight() - handleSize, by2 = view.getBottom() - handleSize;
                        RectF area1 = new RectF(bx1 - handleSize / 2.0f, by1 - handleSize / 2.0f, bx1 + handleSize / 2.0f, by1 + handleSize / 2.0f); //四个角的矩形区域
                        RectF area2 = new RectF(bx2 - handleSize / 2.0f, by1 - handleSize / 2.0f, bx2 + handleSize / 2.0f, by1 + handleSize / 2.0f);
                        RectF area3 = new RectF(bx2 - handleSize / 2.0f, by2 - handleSize / 2.0f, bx2 + handleSize / 2.0f, by2 + handleSize / 2.0f);
                        RectF area4 = new RectF(bx1 - handleSize / 2.0f, by2 - handleSize / 2.0f, bx1 + handleSize / 2.0f, by2 + handleSize / 2.0f);

                        float ox = 0, oy = 0;  //保存视图应该移动的偏移量
                        // Target corners are tried top left, top right, bottom right, bottom left,
                        // and against each one this box's corners in the same order; only the
                        // first match counts.
                        if(area1.contains(cx1, cy1)) //当注释框的某个角落入另一注释框四个角的矩形区域时，将注释框的位置对齐到该角
                        {
                            ox = bx1 - cx1;
                            oy = by1 - cy1;
                        }
                        else if(area1.contains(cx2, cy1))
                        {
                            ox = bx1 - cx2;
                            oy = by1 - cy1;
                        }
                        else if(area1.contains(cx2, cy2))
                        {
                            ox = bx1 - cx2;
                            oy = by1 - cy2;
                        }
                        else if(area1.contains(cx1, cy2))
                        {
                            ox = bx1 - cx1;
                            oy = by1 - cy2;
                        }
                        else if(area2.contains(cx1, cy1))
                        {
                            ox = bx2 - cx1;
                            oy = by1 - cy1;
                        }
                        else if(area2.contains(cx2, cy1))
                        {
                            ox = bx2 - cx2;
                            oy = by1 - cy1;
                        }
                        else if(area2.contains(cx2, cy2))
                        {
                            ox = bx2 - cx2;
                            oy = by1 - cy2;
                        }
                        else if(area2.contains(cx1, cy2))
                        {
                            ox = bx2 - cx1;
                            oy = by1 - cy2;
                        }
                        else if(area3.contains(cx1, cy1))
                        {
                            ox = bx2 - cx1;
                            oy = by2 - cy1;
                        }
                        else if(area3.contains(cx2, cy1))
                        {
                            ox = bx2 - cx2;
                            oy = by2 - cy1;
                        }
                        else if(area3.contains(cx2, cy2))
                        {
                            ox = bx2 - cx2;
                            oy = by2 - cy2;
                        }
                        else if(area3.contains(cx1, cy2))
                        {
                            ox = bx2 - cx1;
                            oy = by2 - cy2;
                        }
                        else if(area4.contains(cx1, cy1))
                        {
                            ox = bx1 - cx1;
                            oy = by2 - cy1;
                        }
                        else if(area4.contains(cx2, cy1))
                        {
                            ox = bx1 - cx2;
                            oy = by2 - cy1;
                        }
                        else if(area4.contains(cx2, cy2))
                        {
                            ox = bx1 - cx2;
                            oy = by2 - cy2;
                        }
                        else if(area4.contains(cx1, cy2))
                        {
                            ox = bx1 - cx1;
                            oy = by2 - cy2;
                        }
                        // A zero offset means no corner matched or the corners already coincide,
                        // so the loop goes on to the next target.
                        if (ox != 0 || oy != 0)
                        {
                            endpoints[0].offset(ox, oy);
                            endpoints[1].offset(ox, oy);
                            updateLayout();
                            // Attached lines get the snap offset too, so they stay joined to the
                            // box.
                            for (LineShapeView lineView : attachedPoints.keySet())
                            {
                                PointF point = attachedPoints.get(lineView);
                                point.offset(ox, oy);
                                lineView.refreshLayout();
                            }
                            // Only the first target that yields an offset is applied.
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public void setSuperScale(float newScale)
    {
        // Recomputes stroke and handle size from the unit sizes over the new scale; updateLayout
        // then regrows the view margins and handle squares to the new handleSize, while the
        // endpoints and textSize stay unchanged.
        scale = newScale;
        strokeWidth = ScaleBaseView.strokeUnit / scale;
        handleSize = remarkIcon.getWidth() / scale;
        paint.setStrokeWidth(strokeWidth);
        updateLayout();
    }

    @Override
    public void setEnableEdit(boolean enable)
    {
        // Turning editing off hides the icons on the next draw and makes onTouchEvent decline
        // every event.
        this.editable = enable;
        invalidate();
    }
}
