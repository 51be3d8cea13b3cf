/*
 * Fills a rounded rectangle with the colour that the ColorStateList gives for the drawable's
 * current state. The rectangle boundsF is recomputed in onBoundsChange and inset by
 * PaddingHelper's shadow padding when useCompatPadding is on. Draw reads radius directly, but
 * shadowSize and the padding flags take effect only after updateBounds(null) recomputes the
 * rectangle from the current bounds.
 */
package app.cardview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A card background: a rounded rectangle in the background colour, inset for the shadow when
 * compat padding is on.
 */
public class RoundRectDrawable extends Drawable {

    public float radius;
    public float shadowSize;
    public boolean useCompatPadding;
    public boolean preventCornerOverlap;
    public ColorStateList backgroundColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();

    public RoundRectDrawable(ColorStateList backgroundColor, float radius) {
        this.radius = radius;
        setColor(backgroundColor);
    }

    public void setColor(ColorStateList color) {
        // A null colour becomes a single transparent colour, so draw never needs a null check.
        backgroundColor = color == null ? ColorStateList.valueOf(0) : color;
        paint.setColor(backgroundColor.getColorForState(getState(), backgroundColor.getDefaultColor()));
        invalidateSelf();
    }

    public void updateBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        if (useCompatPadding) {
            // For example, radius 8, shadow 2 and preventCornerOverlap give about 2 + 0.293 × 8 ≈
            // 4.34 horizontally and 3 + 2.34 ≈ 5.34 vertically on each side.
            boundsF.inset(PaddingHelper.horizontalPadding(radius, shadowSize, preventCornerOverlap),
                    PaddingHelper.verticalPadding(radius, shadowSize, preventCornerOverlap));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
