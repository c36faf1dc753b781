// Stands for com.xw.repo.BubbleSeekBar of the com.xw.repo:bubbleseekbar library, which no registry serves.
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A progress bar of 0..1000 with a text bubble drawn above the thumb once showBubble is called.
 */
public class BubbleSeekBar extends SeekBar {

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float bubbleHeight;
    private String bubbleText;
    private boolean bubbleShown = false;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(1000);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bubbleHeight = 24 * density;
        setPadding(getPaddingLeft(), getPaddingTop() + (int) bubbleHeight, getPaddingRight(), getPaddingBottom());
    }

    public void showBubble() {
        bubbleShown = true;
        invalidate();
    }

    public void refreshBubble() {
        invalidate();
    }

    public void setBubbleText(String text) {
        bubbleText = text;
    }

    public void setBubbleColor(int color) {
        bubblePaint.setColor(color);
    }

    public void setTrackColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setSecondTrackColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setThumbColor(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bubbleShown && bubbleText != null) {
            int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float x = getPaddingLeft() + trackWidth * (float) getProgress() / getMax();
            float halfWidth = textPaint.measureText(bubbleText) / 2 + bubbleHeight / 3;
            x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, x));
            // In this stub the bubble is drawn inside the bar's own extra top padding and shows
            // only the text given to setBubbleText, unlike the library, whose bubble is a separate
            // window that shows the progress value.
            canvas.drawRoundRect(new RectF(x - halfWidth, 0, x + halfWidth, bubbleHeight), bubbleHeight / 2, bubbleHeight / 2, bubblePaint);
            canvas.drawText(bubbleText, x, bubbleHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
