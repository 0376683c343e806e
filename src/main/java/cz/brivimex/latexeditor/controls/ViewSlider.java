/*
 * Draws one filled bar whose width is the view width divided by the page count, placed at the
 * current page plus the scroll fraction. It is fed from a pager's scroll callback, and setCount
 * must be called before it draws.
 */
package cz.brivimex.latexeditor.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewSlider extends View {

  int position;
  int length;
  Paint paint;
  float offset;

  public ViewSlider(Context context) {
    super(context);
    init();
  }

  public ViewSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    paint = new Paint();
    paint.setColor(0xff33b5e5);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Width 300, count 3, position 1 and offset 0.5 give blocks of 100 and a bar from 150 to 250.
    float blockWidth = ((float) getMeasuredWidth() / length);
    int startX = (int)(position * blockWidth + offset * blockWidth);
    canvas.drawRect(startX, 0, (int) blockWidth + startX, getMeasuredHeight(), paint);
    super.onDraw(canvas);
  }

  public void setCount(int count) {
    this.length = count;
  }
  
  public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
    this.position = position;
    this.offset = offset;
    invalidate();
  }
}
