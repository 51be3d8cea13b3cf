/*
 * Lists what a card implementation needs from its card view: padding flags, background drawable,
 * view and padding setter.
 */
package app.cardview;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface CardViewHost {
    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    Drawable getCardBackground();

    View getCardView();

    void setCardPadding(int left, int top, int right, int bottom);
}
