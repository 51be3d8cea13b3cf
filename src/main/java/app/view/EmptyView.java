/*
 * A View that never draws and measures itself to its suggested minimum size within the parent's
 * constraints. The constructor hides it, draw does nothing, and onMeasure sizes it through the
 * static resolveSize helper.
 */
package app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A View that contains minimal functionality. Overrides the draw() method to
 * ensure that it remains invisible.
 */
@Deprecated
public class EmptyView extends View {

  @Deprecated
  public EmptyView(Context context) {
    // A null attribute set and a zero style mean no XML attributes or default style are applied.
    super(context, null, 0);
    if (getVisibility() == VISIBLE) {
      setVisibility(INVISIBLE);
    }
  }

  @Override
  @Deprecated
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(
        resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
  }

  @Override
  @Deprecated
  @SuppressLint("MissingSuperCall")
  public void draw(Canvas canvas) {
    // Do nothing.
  }

  /**
   * Picks a size from a measure spec: EXACTLY returns the spec size, AT_MOST caps the wanted size,
   * and UNSPECIFIED returns the wanted size. For example, wanted 50 with AT_MOST 30 gives 30.
   * Being static with the same signature, it hides View.resolveSize.
   */
  public static int resolveSize(int specSize, int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int measureSize = MeasureSpec.getSize(measureSpec);
    switch (specMode) {
      case MeasureSpec.EXACTLY:
        return measureSize;
      case MeasureSpec.AT_MOST:
        return Math.min(specSize, measureSize);
      case MeasureSpec.UNSPECIFIED:
      default:
        return specSize;
    }
  }

}
