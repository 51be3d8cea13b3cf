/*
 * Keeps a card's radius, shadow size, color and padding flags in the host's background, which must
 * be a RoundRectDrawable. Elevation is the one exception and goes straight to the host view.
 * setRadius does the main work: it syncs the drawable with the host's flags and then sets the host
 * padding. initialize and updateRadius both reuse it to apply those settings.
 */
package app.cardview;

import android.content.res.ColorStateList;

public class CardViewImplBase implements CardViewImpl {
    @Override
    public void initStatic() {
    }

    @Override
    public void initialize(CardViewHost cardView) {
        // Passing the drawable's own radius leaves the radius as it is, but still copies the
        // host's flags into the drawable and resets the card padding.
        setRadius(cardView, getCardDrawable(cardView).radius);
    }

    @Override
    public void updateRadius(CardViewHost cardView) {
        setRadius(cardView, getCardDrawable(cardView).radius);
    }

    @Override
    public void setBackgroundColor(CardViewHost cardView, ColorStateList color) {
        getCardDrawable(cardView).setColor(color);
    }

    @Override
    public float getRadius(CardViewHost cardView) {
        return getCardDrawable(cardView).radius;
    }

    @Override
    public void setRadius(CardViewHost cardView, float radius) {
        RoundRectDrawable cardDrawable = getCardDrawable(cardView);
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // Bounds are recomputed and the drawable redrawn only when the radius or a flag has
        // changed. The padding below is set again on every call.
        if (radius != cardDrawable.radius
                || cardDrawable.useCompatPadding != useCompatPadding
                || cardDrawable.preventCornerOverlap != preventCornerOverlap
        ) {
            cardDrawable.radius = radius;
            cardDrawable.useCompatPadding = useCompatPadding;
            cardDrawable.preventCornerOverlap = preventCornerOverlap;
            cardDrawable.updateBounds(null);
            cardDrawable.invalidateSelf();
        }
        // Without compat padding the card gets zero padding. With it, the PaddingHelper values are
        // rounded up to whole pixels (4.2 becomes 5). The horizontal value goes to left and right,
        // the vertical value to top and bottom.
        if (!cardView.getUseCompatPadding()) {
            cardView.setCardPadding(0, 0, 0, 0);
        } else {
            float drawableRadius = getCardDrawable(cardView).radius;
            float shadowSize = getCardDrawable(cardView).shadowSize;
            final int hpadding = (int) Math.ceil(PaddingHelper.horizontalPadding(drawableRadius,
                    shadowSize, cardView.getPreventCornerOverlap()));
            final int vpadding = (int) Math.ceil(PaddingHelper.verticalPadding(drawableRadius, shadowSize,
                    cardView.getPreventCornerOverlap()));
            cardView.setCardPadding(hpadding, vpadding, hpadding, vpadding);
        }
    }

    @Override
    public float getElevation(CardViewHost cardView) {
        return cardView.getCardView().getElevation();
    }

    @Override
    public void setElevation(CardViewHost cardView, float elevation) {
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public float getShadowSize(CardViewHost cardView) {
        return getCardDrawable(cardView).shadowSize;
    }

    @Override
    public void setShadowSize(CardViewHost cardView, float size) {
        RoundRectDrawable drawable = getCardDrawable(cardView);
        // An equal size is ignored, so nothing is redrawn.
        if (size != drawable.shadowSize) {
            drawable.shadowSize = size;
            drawable.updateBounds(null);
            drawable.invalidateSelf();
        }
    }

    @Override
    public float getMinWidth(CardViewHost cardView) {
        // Leaves room for one shadow on each side, so a shadow of 3 gives a minimum of 6.
        return getCardDrawable(cardView).shadowSize * 2;
    }

    @Override
    public float getMinHeight(CardViewHost cardView) {
        return getCardDrawable(cardView).shadowSize * 2;
    }

    @Override
    public ColorStateList getBackgroundColor(CardViewHost cardView) {
        return getCardDrawable(cardView).backgroundColor;
    }

    /**
     * Throws ClassCastException if the host's background is not a RoundRectDrawable.
     */
    public final RoundRectDrawable getCardDrawable(CardViewHost cardView) {
        return (RoundRectDrawable) cardView.getCardBackground();
    }
}
