/*
 * Copies each animated value from the view's 0-to-1 animator into WatermarkView.progress and
 * schedules a redraw, which drives the staged drawing in onDraw.
 */
package app.bridge;

import android.animation.ValueAnimator;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final WatermarkView view;

    public AnimationUpdater(WatermarkView watermarkView) {
        this.view = watermarkView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.progress = (Float) valueAnimator.getAnimatedValue();
        view.postInvalidateOnAnimation();
    }
}
