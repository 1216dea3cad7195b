/*
 * Draws a gauge: a grey 270° arc with seven tick marks and labels, the last requested speed as
 * text, a coloured progress arc and a red needle. onDraw builds all the geometry once, on the
 * first draw after construction, from the view's width and height; later draws only paint the
 * stored paths. setSpeed records the value and posts a message to a background HandlerThread. That
 * thread walks currentValue toward the value in steps of speedStep, each step calling moveNeedleTo
 * to rebuild progressPath and needlePath and request a redraw. onDraw and moveNeedleTo both lock
 * the view, so the paths are never painted while a step is rebuilding them, and
 * onDetachedFromWindow stops the thread.
 */
package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.mirotix.app.siegetreasure.R;

public class SpeedTestView extends View {

    private int centerX;
    private int centerY;
    private int viewWidth;
    /**
     * Indexes 0 to 6 hold the tick shapes, one per label; index 7 holds the full background arc,
     * which onDraw also measures to place the ticks.
     */
    private Path[] tickPaths = new Path[8];
    private Path progressPath = new Path();
    private RectF dialBounds;
    /**
     * Reused output buffer for PathMeasure.getPosTan: x at index 0, y at index 1; the tangent is
     * not requested.
     */
    private float[] posTan = new float[2];
    /**
     * Point where the arc starts, the needle position for value 0, kept because an empty
     * progressPath has nothing to measure.
     */
    private float zeroX;
    private float zeroY;
    /**
     * Vector from the current arc point to the dial centre; the needle lies along it.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Slope of the line perpendicular to the needle, along which the two base corners are offset.
     */
    private float needleSlope;
    private Paint arcPaint;
    private Paint progressPaint;
    private Paint tickPaint;
    private Paint unitPaint;
    private Paint labelPaint;
    private Paint valuePaint;
    private Paint needleFillPaint;
    private int tickWidth;
    private int tickSize;
    private int tickOffset;
    /**
     * Half-width of the needle at its widest point.
     */
    private int needleOffset;
    private int textHeight;
    private Path needlePath = new Path();
    private int dialRadius;
    /**
     * Last value given to setSpeed; onDraw prints it as text at once, while the needle may still
     * be animating toward it.
     */
    private int speed = 0;
    private PathMeasure pathMeasure;
    /**
     * Value change per animation step; with frameDelay at 10 ms, a change of 1000 takes at least
     * 10 steps, about 100 ms.
     */
    private static int speedStep = 100;
    private static int frameDelay = 10;
    private HandlerThread speedThread;
    private Handler speedHandler;
    /**
     * Value the needle last moved to; only moveNeedleTo changes it, on speedThread.
     */
    private int currentValue;
    /**
     * speed capped at 6000, set by the handler on each message.
     */
    private int targetValue;
    /**
     * Units of value per degree of sweep: 2200 gives 100°, and 5940 already reaches the full 270°.
     */
    private float speedScale = 22;
    private float sweepAngle = 0;
    /**
     * True until the first onDraw computes the geometry; only the constructor sets it, so the
     * layout uses the size seen at the first draw.
     */
    private boolean needsLayout;

    public SpeedTestView(Context context) {
        this(context, null);
    }

    public SpeedTestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.LTGRAY);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(getResources().getColor(R.color.colorPrimary));

        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setColor(Color.LTGRAY);

        unitPaint = new Paint();
        unitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(Color.LTGRAY);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.LTGRAY);

        valuePaint = new Paint();
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(getResources().getColor(R.color.colorPrimary));

        needleFillPaint = new Paint();
        needleFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needleFillPaint.setColor(Color.RED);

        // Seven tick paths and points and five needle points are allocated once and refilled in
        // place later; tickPaths[7] is created after the loop.
        for (int i = 0; i < 7; i++) {
            tickPaths[i] = new Path();
            tickPoints[i] = new PointF();

            if (i < 5) {
                needlePoints[i] = new PointF();
            }
        }

        pathMeasure = new PathMeasure();

        tickPaths[7] = new Path();
        needsLayout = true;
    }

    /**
     * Field initializers run before the constructor body whatever their place in the source, so
     * these arrays exist when the constructor fills them.
     */
    private PointF[] tickPoints = new PointF[7];
    private PointF[] needlePoints = new PointF[5];

    /**
     * Synchronized with moveNeedleTo, which changes the same paths and points on speedThread.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (needsLayout) {
            viewWidth = getWidth();
            centerX = viewWidth / 2;
            centerY = getHeight() * 3 / 7;
            // Integer arithmetic truncates at each step: a width of 1080 gives 270, 810, 202, 606
            // and a radius of 303, so tickSize is 25, tickWidth 6, tickOffset 3 and needleOffset
            // 12.
            dialRadius = (viewWidth / 4) * 3 / 4 * 3 / 2;

            tickSize = dialRadius / 12;
            tickWidth = tickSize / 4;
            tickOffset = tickWidth / 2;
            needleOffset = tickSize / 2;

            dialBounds = new RectF(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);
            tickPaths[7].reset();
            // Android measures angles clockwise from 3 o'clock, so the arc starts at the lower
            // left (135°), passes over the top and ends at the lower right (45°).
            tickPaths[7].addArc(dialBounds, 135, 270);
            pathMeasure.setPath(tickPaths[7], false);
            float pathLength = pathMeasure.getLength();
            // Six equal lengths give seven points 45° apart: index 0 at the lower left, 1 left, 2
            // upper left, 3 top, 4 upper right, 5 right, 6 lower right.
            float averageLength = pathLength / 6;
            float pos;

            for (int i = 0; i < 7; i++) {
                pos = i * averageLength;
                pathMeasure.getPosTan(pos, posTan, null);
                tickPoints[i].set(posTan[0], posTan[1]);
                tickPaths[i].reset();

                // Each case draws a thin quadrilateral from the arc point inward toward the
                // centre; the diagonal ticks move tickSize on both axes, a length of tickSize
                // times √2, so the horizontal and vertical ticks use √2 factors to match it.
                switch (i) {
                    case 0:
                        tickPaths[i].moveTo(posTan[0] - tickWidth, posTan[1] - tickWidth);
                        tickPaths[i].lineTo(posTan[0] + tickSize - tickOffset, posTan[1] - tickSize - tickOffset);
                        tickPaths[i].lineTo(posTan[0] + tickSize, posTan[1] - tickSize);
                        tickPaths[i].lineTo(posTan[0], posTan[1]);
                        tickPaths[i].close();

                        // The needle rests here at value 0, so its first shape is built at this
                        // tick before any setSpeed; moveNeedleTo reuses zeroX and zeroY for value
                        // 0.
                        zeroX = posTan[0];
                        zeroY = posTan[1];
                        deltaX = centerX - posTan[0];
                        deltaY = centerY - posTan[1];

                        // Needle tip at 1/12 of the way from the arc to the centre, widest point
                        // at 4/12 and tail at 5/12.
                        needlePoints[0].set(posTan[0] + deltaX / 12, posTan[1] + deltaY / 12);
                        needlePoints[1].set(posTan[0] + deltaX / 12 * 4, posTan[1] + deltaY / 12 * 4);
                        needlePoints[2].set(posTan[0] + deltaX / 12 * 5, posTan[1] + deltaY / 12 * 5);

                        // base corners of the needle, offset perpendicular to the needle direction
                        needleSlope = -deltaX / deltaY;
                        // At the lower-left start point deltaY is nonzero, so the slope is finite;
                        // the unit perpendicular is (1, slope) divided by √(1 + slope²), scaled by
                        // needleOffset.
                        needlePoints[3].set(
                                (float) (needlePoints[1].x - needleOffset / Math.sqrt(1 + needleSlope * needleSlope)),
                                (float) (needlePoints[1].y - needleOffset * needleSlope / Math.sqrt(1 + needleSlope * needleSlope))
                        );
                        needlePoints[4].set(
                                (float) (needlePoints[1].x + needleOffset / Math.sqrt(1 + needleSlope * needleSlope)),
                                (float) (needlePoints[1].y + needleOffset * needleSlope / Math.sqrt(1 + needleSlope * needleSlope))
                        );
                        // Kite shape traced tip, one base corner, tail, other base corner.
                        needlePath.reset();
                        needlePath.moveTo(needlePoints[0].x, needlePoints[0].y);
                        needlePath.lineTo(needlePoints[3].x, needlePoints[3].y);
                        needlePath.lineTo(needlePoints[2].x, needlePoints[2].y);
                        needlePath.lineTo(needlePoints[4].x, needlePoints[4].y);
                        needlePath.close();
                        break;
                    case 1:
                        tickPaths[i].moveTo(posTan[0], posTan[1] - (float) Math.sqrt(2) * tickWidth);
                        tickPaths[i].lineTo(posTan[0] + (float) Math.sqrt(2) * tickSize, posTan[1] - (float) Math.sqrt(2) * tickOffset);
                        tickPaths[i].lineTo(posTan[0] + (float) Math.sqrt(2) * tickSize, posTan[1] + (float) Math.sqrt(2) * tickOffset);
                        tickPaths[i].lineTo(posTan[0], posTan[1] + (float) Math.sqrt(2) * tickWidth);
                        tickPaths[i].close();
                        break;
                    case 2:
                        tickPaths[i].moveTo(posTan[0] + tickWidth, posTan[1] - tickWidth);
                        tickPaths[i].lineTo(posTan[0] + tickSize + tickOffset, posTan[1] + tickSize - tickOffset);
                        tickPaths[i].lineTo(posTan[0] + tickSize - tickOffset, posTan[1] + tickSize + tickOffset);
                        tickPaths[i].lineTo(posTan[0] - tickWidth, posTan[1] + tickWidth);
                        tickPaths[i].close();
                        break;
                    case 3:
                        tickPaths[i].moveTo(posTan[0] + (float) Math.sqrt(2) * tickWidth, posTan[1]);
                        tickPaths[i].lineTo(posTan[0] + (float) Math.sqrt(2) * tickOffset, posTan[1] + (float) Math.sqrt(2) * tickSize);
                        tickPaths[i].lineTo(posTan[0] - (float) Math.sqrt(2) * tickOffset, posTan[1] + (float) Math.sqrt(2) * tickSize);
                        tickPaths[i].lineTo(posTan[0] - (float) Math.sqrt(2) * tickWidth, posTan[1]);
                        tickPaths[i].close();
                        break;
                    case 4:
                        tickPaths[i].moveTo(posTan[0] + tickWidth, posTan[1] + tickWidth);
                        tickPaths[i].lineTo(posTan[0] - tickSize + tickOffset, posTan[1] + tickSize + tickOffset);
                        tickPaths[i].lineTo(posTan[0] - tickSize - tickOffset, posTan[1] + tickSize - tickOffset);
                        tickPaths[i].lineTo(posTan[0] - tickWidth, posTan[1] - tickWidth);
                        tickPaths[i].close();
                        break;
                    case 5:
                        tickPaths[i].moveTo(posTan[0], posTan[1] + (float) Math.sqrt(2) * tickWidth);
                        tickPaths[i].lineTo(posTan[0] - (float) Math.sqrt(2) * tickSize, posTan[1] + (float) Math.sqrt(2) * tickOffset);
                        tickPaths[i].lineTo(posTan[0] - (float) Math.sqrt(2) * tickSize, posTan[1] - (float) Math.sqrt(2) * tickOffset);
                        tickPaths[i].lineTo(posTan[0], posTan[1] - (float) Math.sqrt(2) * tickWidth);
                        tickPaths[i].close();
                        break;
                    case 6:
                        tickPaths[i].moveTo(posTan[0], posTan[1]);
                        tickPaths[i].lineTo(posTan[0] - tickSize, posTan[1] - tickSize);
                        tickPaths[i].lineTo(posTan[0] - tickSize + tickOffset, posTan[1] - tickSize - tickOffset);
                        tickPaths[i].lineTo(posTan[0] + tickWidth, posTan[1] - tickWidth);
                        tickPaths[i].close();
                        break;
                }
            }

            // Stroke and text sizes scale with the width: 1080 gives a 21-pixel arc, 43-pixel
            // labels and 108-pixel value text.
            arcPaint.setStrokeWidth(viewWidth / 50);
            progressPaint.setStrokeWidth(viewWidth / 50);
            unitPaint.setTextSize(viewWidth / 25);
            labelPaint.setTextSize(viewWidth / 25);

            Rect textBound = new Rect();
            // Measures only the first three characters; just the height is kept, and onDraw uses
            // it as the gap between each tick point and its label.
            labelPaint.getTextBounds("2000", 0, 3, textBound);
            textHeight = textBound.height();

            valuePaint.setTextSize(viewWidth / 10);
            needsLayout = false;
            // A setSpeed before this first draw moved nothing, so the needle catches up now.
            if (speedHandler != null) {
                speedHandler.sendEmptyMessage(0);
            }
        }

        canvas.drawColor(Color.WHITE);
        canvas.drawPath(tickPaths[7], arcPaint);

        for (int i = 0; i < 7; i++) {
            canvas.drawPath(tickPaths[i], tickPaint);

            // Labels on the left half align right and those on the right half align left, so the
            // text grows away from the dial; the top label is centred above its tick.
            switch (i) {
                case 0:
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText("0", tickPoints[i].x - textHeight, tickPoints[i].y + textHeight, labelPaint);
                    break;
                case 1:
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText("1000", tickPoints[i].x - textHeight, tickPoints[i].y + textHeight / 2, labelPaint);
                    break;
                case 2:
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText("2000", tickPoints[i].x - textHeight, tickPoints[i].y, labelPaint);
                    break;
                case 3:
                    labelPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("3000", tickPoints[i].x, tickPoints[i].y - textHeight, labelPaint);
                    break;
                case 4:
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("4000", tickPoints[i].x + textHeight, tickPoints[i].y, labelPaint);
                    break;
                case 5:
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("5000", tickPoints[i].x + textHeight, tickPoints[i].y + textHeight / 2, labelPaint);
                    break;
                case 6:
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("MAX", tickPoints[i].x + textHeight, tickPoints[i].y + textHeight, labelPaint);
                    break;
            }
        }

        // Prints the last requested speed, not currentValue; the baseline sits a third of the text
        // size below centerY so the digits straddle the centre.
        canvas.drawText(speed + "", centerX, centerY + valuePaint.getTextSize() / 3, valuePaint);
        // With a radius of 303 the unit text sits about 175 pixels below the centre.
        canvas.drawText("kB/s", centerX, (float) (centerY + dialRadius / Math.sqrt(3)), unitPaint);

        // moveNeedleTo leaves progressPath empty for value 0, and it is empty before the first
        // step, so no progress arc is drawn then.
        if (!progressPath.isEmpty()) {
            canvas.drawPath(progressPath, progressPaint);
        }

        // Drawn last so the needle lies over the arcs and text.
        canvas.drawPath(needlePath, needleFillPaint);
    }

    /**
     * Runs on speedThread and blocks it for at least frameDelay ms. dialBounds is created on the
     * first draw, so before it this moves nothing and leaves currentValue; otherwise it updates
     * currentValue to value.
     */
    private synchronized void moveNeedleTo(final int value) {
        if (needsLayout) {
            return;
        }
        long startTime = System.currentTimeMillis();

        // Value 2970 gives 135°, so the arc ends at the top; anything from 5940 up is held at the
        // end of the scale.
        sweepAngle = value / speedScale;
        if (sweepAngle > 270) {
            sweepAngle = 270;
        }

        // Sets the same bounds onDraw gave, from the stored centre and radius.
        dialBounds.set(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);
        progressPath.reset();

        if (sweepAngle != 0) {
            progressPath.addArc(dialBounds, 135, sweepAngle);

            pathMeasure.setPath(progressPath, false);
            float pathLength = pathMeasure.getLength();
            // The end of the progress arc is where the needle points; getPosTan at the full length
            // gives that point.
            pathMeasure.getPosTan(pathLength, posTan, null);

            deltaX = centerX - posTan[0];
            deltaY = centerY - posTan[1];
        } else {
            // An empty path has no length to measure, so value 0 falls back to the start point
            // stored by onDraw.
            posTan[0] = zeroX;
            posTan[1] = zeroY;

            deltaX = centerX - posTan[0];
            deltaY = centerY - posTan[1];
        }

        needlePoints[0].set(posTan[0] + deltaX / 12, posTan[1] + deltaY / 12);
        needlePoints[1].set(posTan[0] + deltaX / 12 * 4, posTan[1] + deltaY / 12 * 4);
        needlePoints[2].set(posTan[0] + deltaX / 12 * 5, posTan[1] + deltaY / 12 * 5);

        // Straight up or straight sideways needle directions are handled apart: deltaY of 0 at the
        // left or right tick would divide by zero in the slope, and deltaX of 0 at the top makes
        // the base horizontal.
        if (deltaX == 0) {
            needlePoints[3].set(needlePoints[1].x - needleOffset, needlePoints[1].y);
            needlePoints[4].set(needlePoints[1].x + needleOffset, needlePoints[1].y);
        } else {
            if (deltaY == 0) {
                needlePoints[3].set(needlePoints[1].x, needlePoints[1].y + needleOffset);
                needlePoints[4].set(needlePoints[1].x, needlePoints[1].y - needleOffset);
            } else {
                needleSlope = -deltaX / deltaY;
                needlePoints[3].set(
                        (float) (needlePoints[1].x - needleOffset / Math.sqrt(1 + needleSlope * needleSlope)),
                        (float) (needlePoints[1].y - needleOffset * needleSlope / Math.sqrt(1 + needleSlope * needleSlope))
                );
                needlePoints[4].set(
                        (float) (needlePoints[1].x + needleOffset / Math.sqrt(1 + needleSlope * needleSlope)),
                        (float) (needlePoints[1].y + needleOffset * needleSlope / Math.sqrt(1 + needleSlope * needleSlope))
                );
            }
        }

        needlePath.reset();
        needlePath.moveTo(needlePoints[0].x, needlePoints[0].y);
        needlePath.lineTo(needlePoints[3].x, needlePoints[3].y);
        needlePath.lineTo(needlePoints[2].x, needlePoints[2].y);
        needlePath.lineTo(needlePoints[4].x, needlePoints[4].y);
        needlePath.close();

        // postInvalidate may be called from speedThread; the resulting onDraw waits for this lock
        // to be released.
        postInvalidate();

        // Set only after the paths are rebuilt, so the handler's next step adds to the position
        // actually shown.
        currentValue = value;

        long endTime = System.currentTimeMillis();

        // keep each animation step at least frameDelay ms long; wait, unlike sleep, lets onDraw
        // have the lock meanwhile
        if (endTime - startTime < frameDelay) {
            try {
                wait(frameDelay - (endTime - startTime));
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; the step has already been applied.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the animation thread on first use, and again after the view was detached. The handler
     * reads this.speed when it runs, so queued messages all animate toward the latest value.
     */
    public void setSpeed(int speed) {
        if (speedThread == null) {
            speedThread = new HandlerThread("speedTest");
            speedThread.start();

            // The handler runs on speedThread's looper, so stepping and waiting stay off the UI
            // thread, and one message runs its whole animation before the next is taken.
            speedHandler = new Handler(speedThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            // Values above 6000 are cut to 6000 for the needle, while the text
                            // still shows the raw speed.
                            targetValue = SpeedTestView.this.speed > 6000 ? 6000 : SpeedTestView.this.speed;

                            if (targetValue > currentValue) {
                                // Rising from 0 to 2350: 23 full steps of 100, then one of 50, at
                                // least 24 × 10 ms.
                                int speedOffset = (targetValue - currentValue) % speedStep;
                                int cycleNum = (targetValue - currentValue) / speedStep;

                                if (cycleNum > 0) {
                                    for (int i = 1; i <= cycleNum; i++) {
                                        // currentValue grows inside each call; before the first
                                        // draw it does not, so these steps all return without
                                        // moving.
                                        moveNeedleTo(currentValue + speedStep);
                                    }
                                }

                                moveNeedleTo(currentValue + speedOffset);
                            } else {
                                // Equal values still rebuild and redraw the needle once.
                                if (targetValue >= currentValue) {
                                    moveNeedleTo(currentValue);

                                    return;
                                }

                                // Falling from 2350 to 120: 22 steps down to 150, then one of 30.
                                int speedOffset = (currentValue - targetValue) % speedStep;
                                int cycleNum = (currentValue - targetValue) / speedStep;

                                if (cycleNum > 0) {
                                    for (int i = 1; i <= cycleNum; i++) {
                                        moveNeedleTo(currentValue - speedStep);
                                    }
                                }

                                // After the full steps currentValue equals speedOffset here, so
                                // both branches end on 0.
                                if (targetValue == 0) {
                                    moveNeedleTo(0);
                                } else {
                                    moveNeedleTo(currentValue - speedOffset);
                                }
                            }
                            break;
                    }
                }
            };
        }

        // Stored before sending so the handler, which reads it when it runs, sees this value.
        this.speed = speed;
        speedHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (speedThread != null) {
            // quit ends the looper and drops queued messages; a handleMessage already running
            // still finishes its steps.
            speedThread.quit();
            speedThread = null;
        }
    }
}
