// Stands in for the SlidingMenu library: a small left drawer, shown or hidden at once (no animation).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the menu (behind, at the left, behindWidth wide) and the activity's content (above). While
 * the menu is open the content is moved right by behindWidth; while it is closed the menu is hidden.
 */
public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View behind;
	private View above;
	private ViewGroup.LayoutParams aboveParams;
	private boolean open = false;
	private int behindWidth;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private Drawable shadow;
	private int shadowWidth;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private final int touchSlop;
	private float downX, downY;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Only LEFT exists. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		requestLayout();
	}

	/** The fade acts while the menu slides; this menu does not slide, so there is nothing to fade. */
	public void setFadeDegree(float degree) {
	}

	public void setShadowDrawable(int resId) {
		shadow = ContextCompat.getDrawable(getContext(), resId);
		invalidate();
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
		invalidate();
	}

	/**
	 * Puts this view where the parent of android.R.id.content was (in the decor, so the action bar
	 * slides along) and moves that parent into it. Fragments added to android.R.id.content and
	 * activity.findViewById reach both the content and the menu.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		above = (View) activity.findViewById(android.R.id.content).getParent();
		ViewGroup host = (ViewGroup) above.getParent();
		int index = host.indexOfChild(above);
		aboveParams = above.getLayoutParams();
		host.removeView(above);
		addView(above);
		host.addView(this, index, aboveParams);
	}

	/** Undoes attachToActivity: the content goes back to its old place and this view leaves the tree. */
	public void deattachFromActivity(Activity activity) {
		ViewGroup host = (ViewGroup) getParent();
		int index = host.indexOfChild(this);
		host.removeView(this);
		removeView(above);
		host.addView(above, index, aboveParams);
	}

	public void setMenu(int layoutRes) {
		behind = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		behind.setVisibility(open ? VISIBLE : GONE);
		addView(behind, 0);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void toggle() {
		open = !open;
		behind.setVisibility(open ? VISIBLE : GONE);
		requestLayout();
		invalidate();
		if (open && openListener != null) {
			openListener.onOpen();
		} else if (!open && closeListener != null) {
			closeListener.onClose();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (above != null) {
			above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (behind != null) {
			behind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = open ? behindWidth : 0;
		if (behind != null) {
			behind.layout(0, 0, behindWidth, b - t);
		}
		if (above != null) {
			above.layout(offset, 0, offset + r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (open && shadow != null) {
			shadow.setBounds(behindWidth - shadowWidth, 0, behindWidth, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swiped(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swiped(ev);
		return touchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	/**
	 * In TOUCHMODE_FULLSCREEN a horizontal swipe to the right opens the menu and one to the left
	 * closes it.
	 */
	private boolean swiped(MotionEvent ev) {
		if (touchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && (dx > 0) != open) {
				toggle();
				return true;
			}
		}
		return false;
	}
}
