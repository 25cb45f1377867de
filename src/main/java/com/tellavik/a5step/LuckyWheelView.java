/*
 * Draws the wheel from the shared angle, which the spin animator advances frame by frame and
 * onDraw reads on each redraw. spinToIndex computes an end angle that is a number of full turns
 * plus the forward offset putting the chosen segment under the pointer, and the spinning flag
 * rejects new spins until the animation ends. A tap, when enabled, spins to a random segment.
 * onDraw shrinks the wheel and moves it down to leave room for the pointer above it.
 */
package com.tellavik.a5step;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A wheel of equal segments, one per WheelItem, drawn in the item's colour with its text. A pointer at the
 * top marks the chosen segment. spinToIndex() turns the wheel a number of full rounds and stops with that
 * segment under the pointer, then tells the listener.
 */
public class LuckyWheelView extends View {

    /**
     * Called once at the end of each completed spin, with the index that was asked for.
     */
    public interface LuckyRoundItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * setData stores the caller's list itself; its size sets the segment count.
     */
    private List<WheelItem> items = new ArrayList<>();
    /**
     * Also sets the spin length: 1000 + 600 × rounds ms, so 4000 ms with the default 5.
     */
    private int rounds = 5;
    private boolean touchEnabled = true;
    private LuckyRoundItemSelectedListener listener;

    // Current turn of the wheel in degrees, clockwise; at 0 segment 0 is centred under the pointer.
    private float angle = 0f;
    /**
     * True from the start of a spin until its animation ends; spinToIndex ignores calls while it
     * is set.
     */
    private boolean spinning = false;

    /**
     * The paints, rectangle and path are made once and reused on every draw.
     */
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wheelRect = new RectF();
    private final Path pointerPath = new Path();

    public LuckyWheelView(Context context) {
        super(context);
        init();
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        segmentPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        pointerPaint.setColor(Color.BLACK);
        pointerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Redraws at once with the new segment count.
     */
    public void setData(List<WheelItem> items) {
        this.items = items;
        invalidate();
    }

    /**
     * Full turns the wheel makes before it stops.
     */
    public void setRound(int rounds) {
        this.rounds = rounds;
    }

    /**
     * Whether a tap on the wheel spins it to a random segment.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Spins the wheel and stops with segment index under the pointer.
     */
    public void spinToIndex(final int index) {
        // Out-of-range indexes, an empty wheel and an overlapping spin all return without doing
        // anything.
        if (spinning || items.isEmpty() || index < 0 || index >= items.size()) return;
        float sweep = 360f / items.size();
        float start = angle % 360f;
        // Java's % keeps the sign of the dividend, so adding 360 and taking % again gives a value
        // in [0, 360) and the wheel always turns forward. With 4 items (sweep 90), angle 30 and
        // index 1: (-90 - 30) % 360 = -120, giving 240.
        float delta = ((-index * sweep - start) % 360f + 360f) % 360f;
        // In the example, end = 30 + 1800 + 240 = 2070, and 2070 % 360 = 270, so segment 1's
        // centre lies at -90 + 90 + 270 = 270, which is -90, the pointer.
        float end = start + rounds * 360f + delta;

        spinning = true;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(1000L + 600L * rounds);
        // The wheel slows toward the end angle instead of stopping abruptly.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                spinning = false;
                // Reducing modulo 360 keeps the same position while stopping the angle from
                // growing across spins.
                angle = angle % 360f;
                if (listener != null) {
                    listener.onItemSelected(index);
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when touch is off or the wheel is empty lets the touch pass to other
        // views.
        if (!touchEnabled || items.isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // During a spin this random spin is ignored by spinToIndex, but performClick still
            // runs.
            spinToIndex(new Random().nextInt(items.size()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // On a 600×600 view without padding: the pointer is 50, the radius is 275, cy is 325 and
        // the wheel's top is at 50, leaving room above it for the pointer.
        float pointerSize = Math.min(width, height) / 12f;
        float radius = Math.min(width, height) / 2f - pointerSize / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f + pointerSize / 2f;
        wheelRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The text scales with the wheel: a radius of 275 gives a size of about 45.8.
        textPaint.setTextSize(radius / 6f);

        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            WheelItem item = items.get(i);
            // Canvas angles run clockwise from three o'clock; -90 is the pointer at the top.
            float centre = -90f + i * sweep + angle;
            segmentPaint.setColor(item.color);
            // Starting half a sweep before the centre centres each slice on its angle; useCenter
            // draws it as a pie slice.
            canvas.drawArc(wheelRect, centre - sweep / 2f, sweep, true, segmentPaint);

            double rad = Math.toRadians(centre);
            // The text sits at 70 % of the radius along the segment's centre line.
            float textX = cx + (float) (radius * 0.7f * Math.cos(rad));
            float textY = cy + (float) (radius * 0.7f * Math.sin(rad));
            if (item.text != null) {
                // Subtracting half of (descent + ascent) moves the baseline so that the text is
                // centred vertically on textY.
                canvas.drawText(item.text, textX, textY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
            }
            if (item.icon != 0) {
                Drawable icon = ContextCompat.getDrawable(getContext(), item.icon);
                if (icon != null) {
                    // The icon is a square of side radius / 5, centred at 45 % of the radius,
                    // inside the text.
                    int half = (int) (radius / 10f);
                    int iconX = (int) (cx + radius * 0.45f * Math.cos(rad));
                    int iconY = (int) (cy + radius * 0.45f * Math.sin(rad));
                    icon.setBounds(iconX - half, iconY - half, iconX + half, iconY + half);
                    icon.draw(canvas);
                }
            }
        }

        // The pointer: a triangle above the wheel pointing down at the chosen segment.
        float top = cy - radius - pointerSize / 2f;
        pointerPath.reset();
        // In the 600×600 example the base runs from x 275 to 325 at y 25 and the tip reaches y 75,
        // 25 inside the wheel's top edge.
        pointerPath.moveTo(cx - pointerSize / 2f, top);
        pointerPath.lineTo(cx + pointerSize / 2f, top);
        pointerPath.lineTo(cx, top + pointerSize);
        pointerPath.close();
        canvas.drawPath(pointerPath, pointerPaint);
    }
}
