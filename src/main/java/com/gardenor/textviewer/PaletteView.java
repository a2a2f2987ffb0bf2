/*
 * Circular dial with a primary and a secondary thumb, each valued 0..max and never equal to each
 * other. Touches on the ring are turned into a value by angle, and a drag moves the thumb chosen
 * at touch down. Each accepted change goes through postProgressUpdate, applied at once on the
 * view's creating thread or posted as a reused ProgressUpdate; both end in onProgressChanged,
 * which places the thumb on a circle of thumbRadius and tells the PaletteListener. onDraw paints
 * the ring drawable at the padding origin and both thumbs around the dial center.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PaletteView extends View 
{ 
	public PaletteView(Context context) {
		this(context, null);
	}

	public PaletteView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyle);
	}

	/**
	 * Defaults come first, then a ring drawable sets the center to half its size and the radii to
	 * half its height, and explicit attributes override those. setMax runs before the progress
	 * setters so they clamp against the configured max: with max 360 and progress 200, the reverse
	 * order would clamp progress to the default 100.
	 */
	@SuppressWarnings("deprecation")
	public PaletteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initDefaults();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View, defStyle, 0);

		Drawable drawable = a.getDrawable(R.styleable.View_drawable);

		if (drawable != null) {
			setProgressDrawable(drawable);

			centerX = drawable.getIntrinsicWidth() / 2;
			centerY = drawable.getIntrinsicHeight() / 2;

			thumbRadius = centerY;
			innerRadius = 0;
			outerRadius = centerY;
		}

		centerX = a.getDimensionPixelSize(R.styleable.View_centerX, centerX);
		centerY = a.getDimensionPixelSize(R.styleable.View_centerY, centerY);

		thumbRadius = a.getDimensionPixelSize(R.styleable.View_thumbRadius, thumbRadius);

		innerRadius = a.getDimensionPixelSize(R.styleable.View_innerRadius, innerRadius);
		outerRadius = a.getDimensionPixelSize(R.styleable.View_outerRadius, outerRadius);

		setMax(a.getInt(R.styleable.View_max, max));
		setProgress(a.getInt(R.styleable.View_progress, progress));
		setSecondaryProgress(a.getInt(R.styleable.View_secondaryProgress, secondaryProgress));

		setThumb(a.getDrawable(R.styleable.View_progressThumb));
		setSecondaryThumb(a.getDrawable(R.styleable.View_secondaryProgressThumb));

		setStartAngle(a.getFloat(R.styleable.View_startAngle, startAngle));

		a.recycle();
	}

	/**
	 * Distance in pixels from the dial center, measured from the padded content origin, used for
	 * the ring test.
	 */
	private double distanceFromCenter(MotionEvent event) {
		final double x = event.getX() - getPaddingLeft() - centerX;
		final double y = event.getY() - getPaddingTop() - centerY;

	    return Math.sqrt(x * x + y * y);
	}

	synchronized void doSetProgress(int id, int progress, boolean fromUser) {
		onProgressChanged(id, progress, fromUser);
	}

	// Places the thumb on the circle of the given radius at the angle for the progress.
	private void positionThumb(int radius, Drawable thumb, int progress) {
		// Progress 25 of max 100 with start angle 0 is 90 degrees, so x is radius and y is 0,
		// right of center; the bounds are relative to the center and onDraw adds the offset.
		double radians = Math.toRadians(360.0f * progress / max + startAngle);

		int x = (int) (radius * Math.sin(radians));
		int y = - (int) (radius * Math.cos(radians));

		thumb.setBounds(x, y, x + thumb.getIntrinsicWidth(), y + thumb.getIntrinsicHeight());
	}

	/**
	 * atan2(x, y) with y pointing up measures clockwise from twelve o'clock, less the start angle
	 * that positionThumb adds. Negative angles wrap into 0..360 and the value is truncated. With
	 * start angle 0, a touch straight right of center gives max/4.
	 */
	private int progressFromTouch(MotionEvent event) {
		final double x = event.getX() - getPaddingLeft() - centerX;
		final double y = centerY - (event.getY() - getPaddingTop());
			
		double degrees = Math.toDegrees(Math.atan2(x, y)) - startAngle;
		
		if (degrees < 0.0) {
			degrees += 360.0;
		}
			
		final int value = (int) (degrees * getMax() / 360);
			
		return value;
	}

	/**
	 * From another thread the spare ProgressUpdate is reused once a run has handed it back; while
	 * one is still queued pendingUpdate is null, so a new one is made and the queued values are
	 * not overwritten.
	 */
	private synchronized void postProgressUpdate(int id, int progress, boolean fromUser) {
		if (uiThreadId == Thread.currentThread().getId()) {
			doSetProgress(id, progress, fromUser);
		} else {
			ProgressUpdate update;

			if (pendingUpdate != null) {
				update = pendingUpdate;
				pendingUpdate = null;
				update.setup(id, progress, fromUser);
			} else {
				update = new ProgressUpdate(this, id, progress, fromUser);
			}

			post(update);
		}
	}

	private void initDefaults() {
		max = 100;
		progress = 0;
		secondaryProgress = 1;
	}

	private void disallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Clamps to 0..max, then drops a value equal to the current secondary or to the primary. With
	 * primary 40 and secondary 10, asking for 40 leaves secondary at 10 and posts nothing.
	 */
	synchronized void setSecondaryProgressInternal(int value, boolean fromUser) {
		if (value < 0) {
			value = 0;
		}
			
		if (value > max) {
			value = max;
		}
		
		if (value != secondaryProgress) {
			if (value != progress) {			
 				secondaryProgress = value;
				postProgressUpdate(android.R.id.secondaryProgress, secondaryProgress, fromUser);
			}
		}
	}

	public void setSecondaryThumb(Drawable secondaryThumb) {
		if (secondaryThumb != null) {
			secondaryThumb.setCallback(this);
		}

		this.secondaryThumb = secondaryThumb;

		invalidate();
	}

	public void setListener(PaletteListener listener) {
		this.listener = listener;
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}

	/**
	 * android.R.id.progress picks the primary thumb and any other id the secondary one; the
	 * listener is told even when that thumb is null.
	 */
	void onProgressChanged(int id, int progress, boolean fromUser) {
		Drawable thumb;

		if (id == android.R.id.progress) {
			thumb = this.thumb;
		} else {
			thumb = secondaryThumb;
		}

		if (thumb != null) {
			positionThumb(thumbRadius, thumb, progress);
			invalidate();
		}

		if (listener != null) {
			listener.onProgressChanged(id, this, progress, fromUser);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// While disabled the ring drawable's alpha is 0xFF times disabledAlpha, 127 at the default
		// 0.5; the primary thumb gets the state only.
		Drawable d = progressDrawable;

		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
			d.setAlpha(isEnabled() ? 0xFF : (int) (0xFF * disabledAlpha));
		}

		if (thumb != null && thumb.isStateful()) {
			int[] state = getDrawableState();
			thumb.setState(state);
		}
	}

	public synchronized int getMax() {
		return max;
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		if (!suppressInvalidate) {
			if (verifyDrawable(dr)) {
				final Rect dirty = dr.getBounds();

				final boolean isThumb = dr == thumb || dr == secondaryThumb;
				final int x = getScrollX() + getPaddingLeft()
						+ (isThumb ? centerX - dr.getIntrinsicWidth() / 2 : 0);
				final int y = getScrollY() + getPaddingTop()
						+ (isThumb ? centerY - dr.getIntrinsicHeight() / 2 : 0);

				// Only the drawable's bounds are redrawn, shifted by scroll, padding and, for a
				// thumb, the offset to the dial center that onDraw gives it, into view coordinates.
				invalidate(dirty.left + x, dirty.top + y, dirty.right + x, dirty.bottom + y);
			} else {
				super.invalidateDrawable(dr);
			}
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable progressDrawable = this.progressDrawable;
		if (progressDrawable != null) {
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			progressDrawable.draw(canvas);
			canvas.restore();
		}

		Drawable thumb = this.thumb;
		if (thumb != null) {
			// Thumb bounds are relative to the center, so the canvas shifts to the center less
			// half the thumb: centerX 100 and a 20px-wide thumb give a shift of the left padding
			// plus 90.
			canvas.save();
			canvas.translate(getPaddingLeft() + centerX - thumb.getIntrinsicWidth() / 2,
					 getPaddingTop() + centerY - thumb.getIntrinsicHeight() / 2);
			thumb.draw(canvas);
			canvas.restore();
		}

		Drawable secondaryThumb = this.secondaryThumb;
		if (secondaryThumb != null) {
			canvas.save();
			canvas.translate(getPaddingLeft() + centerX - secondaryThumb.getIntrinsicWidth() / 2,
					 getPaddingTop() + centerY - secondaryThumb.getIntrinsicHeight() / 2);
			secondaryThumb.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the ring drawable's intrinsic size plus padding, or just the padding without
		// one, and lets resolveSize apply the parent's limits.
		int dw = 0;
		int dh = 0;

		Drawable d = progressDrawable;
		if (d != null) {
			dw = d.getIntrinsicWidth();
			dh = d.getIntrinsicHeight();
		}

		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Restoring through the setters clamps the values to the current max and reports them to
		// the listener as not from the user.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		setProgress(ss.progress);
		setSecondaryProgress(ss.secondaryProgress);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.progress = progress;
		ss.secondaryProgress = secondaryProgress;

		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The ring drawable fills the content area inside the padding; thumbs are placed again
		// because positions are set only here and in onProgressChanged.
		int right = w - getPaddingRight() - getPaddingLeft();
		int bottom = h - getPaddingBottom() - getPaddingTop();

		if (progressDrawable != null) {
			progressDrawable.setBounds(0, 0, right, bottom);
		}

		if (thumb != null) {
			positionThumb(thumbRadius, thumb, progress);
		}

		if (secondaryThumb != null) {
			positionThumb(thumbRadius, secondaryThumb, secondaryProgress);
		}
	}

	void onStartTrackingTouch() {
		if (listener != null) {
			listener.onStartTracking(this);
		}
	}

	void onStopTrackingTouch() {
		if (listener != null) {
			listener.onStopTracking(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		if (isEnabled()) {
			final double distance = distanceFromCenter(event);

			// Only touches on the ring between the inner and outer radius count, and the lift or
			// cancel that ends a drag, wherever it is.
			if (distance >= innerRadius && distance <= outerRadius
					|| isPressed() && event.getAction() != MotionEvent.ACTION_MOVE) {
				final int progress = progressFromTouch(event);

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setPressed(true);
						onStartTrackingTouch();
 						// The touched value must equal a thumb's value exactly to pick it,
 						// otherwise touchTarget keeps the last drag's thumb, primary at first;
 						// with max 100 each value spans 3.6 degrees.
 						if (progress == this.progress) {
 							touchTarget = android.R.id.progress;
						} else if (progress == secondaryProgress) {
							touchTarget = android.R.id.secondaryProgress;
 						}
						break;

					case  MotionEvent.ACTION_UP:
 						// A lift ends the drag and sets the target thumb to the value at the
 						// lift's angle, even outside the ring.
 						if (touchTarget == android.R.id.progress) {
 							setProgress(progress, true);
						} else if (touchTarget == android.R.id.secondaryProgress) {
 							setSecondaryProgressInternal(progress, true);
						}
						onStopTrackingTouch();
						setPressed(false);
 						invalidate();
						break;

					case MotionEvent.ACTION_MOVE:
 						if (touchTarget == android.R.id.progress) {
							setProgress(progress, true);
 						} else if (touchTarget == android.R.id.secondaryProgress) {
							setSecondaryProgressInternal(progress, true);
						}
						disallowParentIntercept();
						break;

					case MotionEvent.ACTION_CANCEL:
						onStopTrackingTouch();
						setPressed(false);
 						invalidate();
						break;
				}

				// Touches outside the ring, other than a lift or cancel during a press, return
				// false so other views can get them.
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * A negative max becomes 0. postInvalidate works from any thread, and progress above the new
	 * max is lowered and reported as not from the user.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			max = 0;
		}

		if (max != this.max) {
			this.max = max;

			postInvalidate();

			if (progress > max) {
				progress = max;
				postProgressUpdate(android.R.id.progress, progress, false);
			}
		}
	}

	public synchronized void setProgress(int progress) {
		setProgress(progress, false);
	}

	/**
	 * Same clamps and rules as the secondary setter: a value equal to the current one or to the
	 * secondary is dropped, which keeps the thumbs on different values.
	 */
	synchronized void setProgress(int progress, boolean fromUser) {
		if (progress < 0) {
			progress = 0;
		}

		if (progress > max) {
			progress = max;
		}

		if (progress != this.progress) {
			if (progress != secondaryProgress) {
				this.progress = progress;
				postProgressUpdate(android.R.id.progress, this.progress, fromUser);
			}
		}
	}

	public void setProgressDrawable(Drawable d) {
		if (d != null) {
			d.setCallback(this);
		}

		progressDrawable = d;
		postInvalidate();
	}

	public synchronized void setSecondaryProgress(int secondaryProgress) {
		setSecondaryProgressInternal(secondaryProgress, false);
	}

	public void setThumb(Drawable thumb) {
		if (thumb != null) {
			thumb.setCallback(this);
		}

		this.thumb = thumb;

		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == thumb || who == secondaryThumb || who == progressDrawable || super.verifyDrawable(who);
	}

	private PaletteListener listener;

	private int max;
	private int progress;
	private int secondaryProgress;

	private Drawable thumb;
	private Drawable secondaryThumb;

	private boolean suppressInvalidate;

	/**
	 * Thumb that a drag moves, as an android id; chosen on touch down.
	 */
	private int touchTarget = android.R.id.progress;
	private Drawable progressDrawable;
	private float disabledAlpha = 0.5f;

	/**
	 * Degrees clockwise from twelve o'clock at which value 0 sits.
	 */
	private float startAngle;
	private int innerRadius;
	private int outerRadius;

	/**
	 * Spare ProgressUpdate a run hands back for reuse; null while one is queued.
	 */
	ProgressUpdate pendingUpdate;
	private long uiThreadId;

	/**
	 * Dial center in pixels from the padded top-left corner.
	 */
	private int centerX;
	private int centerY;
	private int thumbRadius;

	{
		// Instance initializers run before the constructor body, so the creating thread is
		// recorded before any setter can post an update.
		uiThreadId = Thread.currentThread().getId();
	}

	/**
	 * Keeps both thumbs' values across a state save and restore.
	 */
	static class SavedState extends BaseSavedState {
		int progress;
		int secondaryProgress;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			progress = in.readInt();
			secondaryProgress = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(progress);
			out.writeInt(secondaryProgress);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
