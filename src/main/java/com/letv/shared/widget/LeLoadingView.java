/*
 * Draws a three-quarter arc inside the view and spins the whole view with a repeating rotation
 * animator. appearAnim starts the spin and disappearAnim ends it.
 */
package com.letv.shared.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning arc shown while something loads.
 */
public class LeLoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ObjectAnimator mAnimator;

    public LeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(0xff2196f3);
    }

    public void appearAnim() {
        // Animates the View's own rotation property, so onDraw keeps drawing the same arc while
        // the view turns, one full turn per second.
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.start();
    }

    /**
     * Stops the turning; listener, when given, hears the end.
     */
    public void disappearAnim(Animator.AnimatorListener listener) {
        if (mAnimator != null) {
            if (listener != null) {
                mAnimator.addListener(listener);
            }
            // end() fires onAnimationEnd, so the listener added just above hears it before the
            // field is cleared.
            mAnimator.end();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke inside the bounds; for example, a 100-px
        // view gets an arc box from 6 to 94.
        float inset = mPaint.getStrokeWidth();
        // Sweeps 270 degrees from the three o'clock position; the gap left behind is what makes
        // the turning visible.
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, mPaint);
    }
}
