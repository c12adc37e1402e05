/*
 * FrameLayout that reads and sets its horizontal position as a fraction of its own width, through
 * getter and setter names an animator can drive.
 */
package es.bralevan.controledificaciones.vcs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GSFrameLayout extends FrameLayout {  
  public GSFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public float getXfraction () {
    return getX() / getWidth();
  }

  public void setXfraction (float xfraction) {
    final int width = getWidth();
    // Before layout the width is 0, so the view is parked far off-screen at -9999 instead of
    // sitting at x 0.
    setX((width > 0) ? (xfraction * width) : -9999);
  }
  
}
