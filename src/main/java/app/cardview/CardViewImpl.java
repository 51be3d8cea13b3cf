/*
 * Declares per-card operations on corner radius, background color, elevation, shadow size and
 * minimum size. Each one takes the host card whose background drawable, view or padding it reads
 * or changes.
 */
package app.cardview;

import android.content.res.ColorStateList;

public interface CardViewImpl {
    void initStatic();

    void initialize(CardViewHost cardView);

    void updateRadius(CardViewHost cardView);

    void setBackgroundColor(CardViewHost cardView, ColorStateList color);

    ColorStateList getBackgroundColor(CardViewHost cardView);

    float getRadius(CardViewHost cardView);

    void setRadius(CardViewHost cardView, float radius);

    float getElevation(CardViewHost cardView);

    void setElevation(CardViewHost cardView, float elevation);

    float getShadowSize(CardViewHost cardView);

    void setShadowSize(CardViewHost cardView, float size);

    float getMinWidth(CardViewHost cardView);

    float getMinHeight(CardViewHost cardView);
}
