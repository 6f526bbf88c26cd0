/*
 * Draws an animated stroke figure centred on a light background. buildPaths turns fixed
 * design-space curves into screen paths, a shared gradient and stroke widths on each size change,
 * and caches their PathMeasure lengths. A repeating 1.2-second animator, started on attach through
 * AnimationUpdater, writes progress, and onDraw reveals the outline, stem, curl and a final dot in
 * overlapping windows of that progress. attachState.enabled records whether the animation has been
 * started, which keeps attach and stopAnimation paired; outside code can also hold progress at 1
 * to show the finished drawing.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.remoteconfig.Flag;

import com.shuiyinya.app.MainActivity;

public final class WatermarkView extends View {
    /**
     * Gradient stops run from paleColor through lightColor and midColor to deepColor, and
     * accentColor fills the dot.
     */
    public static final int backgroundColor = Color.rgb(253, 248, 238);
    public static final int deepColor = Color.rgb(251, 191, 70);
    public static final int midColor = Color.rgb(252, 196, 86);
    public static final int lightColor = Color.rgb(253, 214, 125);
    public static final int paleColor = Color.rgb(254, 234, 170);
    public static final int accentColor = Color.rgb(253, 201, 92);


    public final Paint outlinePaint;
    public final Paint stemPaint;
    public final Paint curlPaint;
    public final Paint dotPaint;
    public final Path outlinePath;
    public final Path stemPath;
    public final Path curlPath;
    public final Path outlineSegment;
    public final Path stemSegment;
    public final Path curlSegment;
    /**
     * Set once onAttachedToWindow starts the animator, and cleared by stopAnimation so the next
     * attach starts it again.
     */
    public final Flag attachState;

    /**
     * These stay null until buildPaths runs with a positive size. onDraw rebuilds while
     * outlineMeasure is null or outlineLength is not positive.
     */
    public PathMeasure outlineMeasure;
    public PathMeasure stemMeasure;
    public PathMeasure curlMeasure;
    public ValueAnimator animator;

    /**
     * Animation position from 0 to 1, written by AnimationUpdater. Every draw window in onDraw is
     * a slice of this value.
     */
    public float progress;
    public float outlineLength;
    public float stemLength;
    public float curlLength;
    public float dotX;
    public float dotY;
    public float dotRadius;

    public WatermarkView(MainActivity activity) {
        super(activity);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePath = new Path();
        stemPath = new Path();
        curlPath = new Path();
        outlineSegment = new Path();
        stemSegment = new Path();
        curlSegment = new Path();
        attachState = new Flag();
        setBackgroundColor(backgroundColor);
        configurePaint(outlinePaint);
        configurePaint(stemPaint);
        configurePaint(curlPaint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(accentColor);
    }

    public static void configurePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Alpha 244 of 255 makes the strokes slightly translucent, and the dot fades in up to the
        // same 244.
        paint.setAlpha(244);
    }

    /**
     * Rebuilds paths, shader and stroke widths for a view of width by height pixels. A zero or
     * negative size is ignored, so the measures stay unset until a real size arrives.
     */
    public final void buildPaths(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The drawing square's side is the smallest of 220 dp, 74% of the width and 42% of the
        // height, times 0.3. Example at 1080x1920, density 3: min(660, 799.2, 806.4) = 660, so
        // size = 198.
        float sideLimit = Math.min(220.0f * getResources().getDisplayMetrics().density, width * 0.74f);
        float side = Math.min(sideLimit, height * 0.42f);
        float size = side * 0.3f;
        // Scale from the 1254-unit design coordinates to the centered drawing square
        float scale = size / 1254.0f;
        float halfSize = size / 2.0f;
        // Top-left corner that centres the square. With size = 198: left = 540 - 99 = 441 and top =
        // 960 - 99 = 861.
        float left = (width / 2.0f) - halfSize;
        float top = (height / 2.0f) - halfSize;
        // The horizontal gradient spans the middle 56% of the square at its vertical centre, and
        // CLAMP paints pale to its left and deep to its right. With left 441 and size 198, it runs
        // from x 484.56 to 595.44.
        float gradientInset = size * 0.22f;
        LinearGradient linearGradient = new LinearGradient(
                left + gradientInset,
                top + halfSize,
                (size * 0.78f) + left,
                top + halfSize,
                new int[] { paleColor, lightColor, midColor, deepColor },
                new float[] { 0.0f, 0.33f, 0.68f, 1.0f },
                Shader.TileMode.CLAMP
        );
        // All three strokes share one shader in screen coordinates, so a stroke's colour depends
        // on its position on screen, not on how far along its path it is.
        outlinePaint.setShader(linearGradient);
        stemPaint.setShader(linearGradient);
        curlPaint.setShader(linearGradient);
        // Stroke width is 25 design units. With size = 198, scale is about 0.158, giving about 3.9
        // px.
        float strokeWidth = scale * 25.0f;
        outlinePaint.setStrokeWidth(strokeWidth);
        curlPaint.setStrokeWidth(strokeWidth);
        stemPaint.setStrokeWidth(strokeWidth);

        // setScale followed by postTranslate maps a design point (x, y) to (x * scale + left, y *
        // scale + top). With the sizes above, (822, 570) lands near (570.8, 951.0).
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);

        // Each path is reset first because buildPaths runs again on every size change and would
        // otherwise append a second copy. The outline starts and ends at design point (822, 570),
        // so at full progress its stroke closes on itself.
        outlinePath.reset();
        outlinePath.moveTo(822.0f, 570.0f);
        outlinePath.cubicTo(831.85f, 578.98f, 867.25f, 601.75f, 881.09f, 623.89f);
        outlinePath.cubicTo(894.93f, 646.04f, 903.75f, 676.23f, 905.03f, 702.88f);
        outlinePath.cubicTo(906.3f, 729.52f, 900.45f, 759.87f, 888.76f, 783.77f);
        outlinePath.cubicTo(877.07f, 807.67f, 856.36f, 829.93f, 834.87f, 846.28f);
        outlinePath.cubicTo(813.39f, 862.64f, 785.98f, 873.27f, 759.87f, 881.9f);
        outlinePath.cubicTo(733.76f, 890.52f, 705.69f, 894.92f, 678.19f, 898.05f);
        outlinePath.cubicTo(650.7f, 901.17f, 622.59f, 901.68f, 594.9f, 900.65f);
        outlinePath.cubicTo(567.21f, 899.62f, 539.12f, 897.42f, 512.07f, 891.87f);
        outlinePath.cubicTo(485.02f, 886.31f, 457.14f, 879.37f, 432.59f, 867.34f);
        outlinePath.cubicTo(408.04f, 855.31f, 382.18f, 839.9f, 364.78f, 819.69f);
        outlinePath.cubicTo(347.38f, 799.49f, 340.73f, 770.49f, 328.17f, 746.12f);
        outlinePath.cubicTo(315.6f, 721.75f, 293.14f, 698.19f, 289.39f, 673.47f);
        outlinePath.cubicTo(285.65f, 648.75f, 290.11f, 606.14f, 305.72f, 597.82f);
        outlinePath.cubicTo(321.34f, 589.49f, 358.04f, 625.26f, 383.11f, 623.51f);
        outlinePath.cubicTo(408.18f, 621.76f, 430.85f, 597.67f, 456.15f, 587.3f);
        outlinePath.cubicTo(481.44f, 576.93f, 508.23f, 564.18f, 534.87f, 561.3f);
        outlinePath.cubicTo(561.52f, 558.41f, 602.48f, 568.55f, 616.0f, 570.0f);
        outlinePath.cubicTo(610.07f, 563.49f, 589.4f, 546.26f, 580.43f, 530.96f);
        outlinePath.cubicTo(571.46f, 515.65f, 564.42f, 496.24f, 562.2f, 478.16f);
        outlinePath.cubicTo(559.97f, 460.08f, 561.82f, 439.97f, 567.08f, 422.49f);
        outlinePath.cubicTo(572.33f, 405.01f, 582.14f, 387.49f, 593.73f, 373.28f);
        outlinePath.cubicTo(605.31f, 359.06f, 620.63f, 346.32f, 636.58f, 337.19f);
        outlinePath.cubicTo(652.53f, 328.06f, 671.26f, 321.69f, 689.41f, 318.51f);
        outlinePath.cubicTo(707.55f, 315.33f, 727.28f, 315.13f, 745.45f, 318.09f);
        outlinePath.cubicTo(763.62f, 321.06f, 782.41f, 327.3f, 798.44f, 336.28f);
        outlinePath.cubicTo(814.47f, 345.26f, 829.95f, 357.85f, 841.6f, 371.99f);
        outlinePath.cubicTo(853.25f, 386.13f, 862.91f, 403.64f, 868.35f, 421.12f);
        outlinePath.cubicTo(873.79f, 438.59f, 876.11f, 458.64f, 874.23f, 476.83f);
        outlinePath.cubicTo(872.36f, 495.02f, 865.8f, 514.75f, 857.09f, 530.28f);
        outlinePath.cubicTo(848.38f, 545.8f, 827.85f, 563.38f, 822.0f, 570.0f);

        stemPath.reset();
        stemPath.moveTo(467.0f, 699.0f);
        stemPath.cubicTo(467.29f, 707.45f, 459.7f, 736.43f, 468.71f, 749.71f);
        stemPath.cubicTo(477.73f, 762.99f, 502.39f, 772.81f, 521.08f, 778.69f);
        stemPath.cubicTo(539.78f, 784.57f, 561.09f, 785.94f, 580.87f, 784.98f);
        stemPath.cubicTo(600.64f, 784.01f, 623.86f, 781.39f, 639.72f, 772.9f);
        stemPath.cubicTo(655.57f, 764.4f, 669.95f, 740.48f, 676.0f, 734.0f);

        curlPath.reset();
        // The curl begins at (876, 476), next to the outline point (874.23, 476.83), so it appears
        // to grow out of the outline.
        curlPath.moveTo(876.0f, 476.0f);
        curlPath.cubicTo(881.28f, 477.72f, 897.05f, 483.03f, 907.66f, 486.31f);
        curlPath.cubicTo(918.26f, 489.59f, 930.08f, 491.68f, 939.63f, 495.67f);
        curlPath.cubicTo(949.19f, 499.65f, 963.47f, 503.22f, 964.99f, 510.22f);
        curlPath.cubicTo(966.52f, 517.23f, 956.7f, 531.18f, 948.8f, 537.68f);
        curlPath.cubicTo(940.9f, 544.17f, 928.34f, 546.81f, 917.6f, 549.19f);
        curlPath.cubicTo(906.86f, 551.58f, 895.31f, 552.2f, 884.38f, 552.0f);
        curlPath.cubicTo(873.45f, 551.8f, 857.4f, 548.67f, 852.0f, 548.0f);

        // Paths are built in design units and transformed only here. The dot below is scaled by
        // hand with the same scale, left and top.
        outlinePath.transform(matrix);
        stemPath.transform(matrix);
        curlPath.transform(matrix);

        // With scale about 0.158, left 441 and top 861, the dot centre is about (563.9, 934.9) and
        // its radius is about 3.8 px.
        dotX = left + (778.28f * scale);
        dotY = top + (467.99f * scale);
        dotRadius = scale * 24.17f;

        // forceClosed is false, so the lengths follow the open paths. They are cached so onDraw
        // does not measure again on each frame.
        outlineMeasure = new PathMeasure(outlinePath, false);
        stemMeasure = new PathMeasure(stemPath, false);
        curlMeasure = new PathMeasure(curlPath, false);
        outlineLength = outlineMeasure.getLength();
        stemLength = stemMeasure.getLength();
        curlLength = curlMeasure.getLength();
    }

    /**
     * Maps progress into the window [start, end] as a fraction from 0 to 1, clamped at both ends.
     * Example: progress 0.45 in (0.2667, 0.6333) gives 0.5. start must differ from end.
     */
    public final float segmentProgress(float start, float end) {
        float fraction = (progress - start) / (end - start);
        if (fraction < 0.0f) {
            return 0.0f;
        }
        return fraction > 1.0f ? 1.0f : fraction;
    }

    /**
     * progress goes back to 0 so the next draw starts from the beginning. The animator object is
     * kept for reuse.
     */
    public final void stopAnimation() {
        if (attachState.enabled) {
            attachState.enabled = false;
        }
        if (animator != null) {
            animator.cancel();
        }
        progress = 0.0f;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag prevents a second start while the animator is running. The animator is built
        // once and reused across attaches, running 0 to 1 over 1200 ms, linear, and restarting
        // forever.
        if (!attachState.enabled) {
            attachState.enabled = true;
            if (animator == null) {
                animator = ValueAnimator.ofFloat(new float[] { 0.0f, 1.0f });
                animator.setDuration(1200L);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new AnimationUpdater(this));
            }
            animator.start();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stopping here cancels the infinite animator so it does not keep posting invalidations
        // for a detached view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onSizeChanged normally builds the paths. This check covers a draw that comes before a
        // usable size, and the second check returns while the view is still zero-sized.
        if (outlineMeasure == null || outlineLength <= 0.0f) {
            buildPaths(getWidth(), getHeight());
        }
        if (outlineMeasure == null || outlineLength <= 0.0f) {
            return;
        }
        // Outline, stem, curl and dot each draw during their own overlapping phase of the animation
        if (!(progress < 0.0f)) {
            outlineSegment.reset();
            float segmentProgress = segmentProgress(0.0f, 0.8f);
            // getSegment copies the path from 0 to fraction times length, starting with a moveTo.
            // The zero-length rLineTo after it is a common Android step so an extracted segment
            // renders under hardware acceleration on older releases.
            outlineMeasure.getSegment(0.0f, segmentProgress * outlineLength, outlineSegment, true);
            outlineSegment.rLineTo(0.0f, 0.0f);
            canvas.drawPath(outlineSegment, outlinePaint);
        }

        if (!(progress < 0.26666668f) && stemMeasure != null && !(stemLength <= 0.0f)) {
            stemSegment.reset();
            float segmentProgress = segmentProgress(0.26666668f, 0.6333333f);
            stemMeasure.getSegment(0.0f, segmentProgress * stemLength, stemSegment, true);
            stemSegment.rLineTo(0.0f, 0.0f);
            canvas.drawPath(stemSegment, stemPaint);
        }

        if (!(progress < 0.6333333f) && curlMeasure != null && !(curlLength <= 0.0f)) {
            curlSegment.reset();
            float segmentProgress = segmentProgress(0.6333333f, 0.9f);
            curlMeasure.getSegment(0.0f, segmentProgress * curlLength, curlSegment, true);
            curlSegment.rLineTo(0.0f, 0.0f);
            canvas.drawPath(curlSegment, curlPaint);
        }

        if (!(progress < 0.8333333f)) {
            float dotProgress = segmentProgress(0.8333333f, 0.95f);
            float dotScale;
            // The dot grows from 0.76 to 1.06 of its radius over the first 72% of its window, then
            // settles back to 1.0. Example: dotProgress 0.36 gives 0.76 + 0.3 * 0.5 = 0.91, and
            // dotProgress 0.86 gives settle 0.5 and a scale of 1.03.
            if (dotProgress < 0.72f) {
                dotScale = dotProgress / 0.72f;
                dotScale = 0.76f + (0.29999995f * dotScale);
            } else {
                float settle = (dotProgress - 0.72f) / 0.28f;
                dotScale = 1.06f + (-0.059999943f * settle);
            }
            // Alpha rises linearly with dotProgress, from 0 to 244.
            dotPaint.setAlpha((int) (dotProgress * 244.0f));
            canvas.drawCircle(dotX, dotY, dotRadius * dotScale, dotPaint);
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Every real size change rebuilds the paths, so the drawing follows resizing.
        buildPaths(width, height);
    }
}
