/*
 * Draws itself instead of using a drawable: init sets up two paints and leaves the view clickable
 * and hidden, onDraw fills the largest circle that fits and centres the label on it, and the show
 * and hide methods switch between VISIBLE and GONE.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.screen.DensityUtils;

/**
 * The round buy button floating over the content: a solid circle with a word on it. It starts
 * hidden; the screen showing a buyable keep shows it.
 */
public class FloatingActionButton extends View {
    private static final String LABEL = "Buy";

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context) {
        super(context);
        // Every constructor ends in init, so the paints and starting state are the same however
        // the view is created or inflated.
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mCirclePaint.setColor(context.getResources().getColor(R.color.keep_green));
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // The label size is given in dp and converted, so the text keeps its size on screen across
        // densities.
        mLabelPaint.setTextSize(DensityUtils.convertDpToPixel(16, context));
        setClickable(true);
        setContentDescription(LABEL);
        // GONE rather than INVISIBLE, so the hidden button takes no room in its layout.
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius is half the shorter side, so a 120 by 80 px view gets a circle of radius 40
        // centred at (60, 40), touching the top and bottom edges.
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), mCirclePaint);
        // Centres the word's height on the circle's centre.
        canvas.drawText(LABEL, centerX, centerY - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2, mLabelPaint);
    }

    public void showFloatingActionButton() {
        setVisibility(VISIBLE);
    }

    public void hideFloatingActionButton() {
        setVisibility(GONE);
    }
}
