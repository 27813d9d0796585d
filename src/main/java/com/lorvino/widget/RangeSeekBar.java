/*
 * A custom View that keeps both thumbs as fractions 0..1 of the track. setRangeValues fixes how
 * those fractions map to numbers, and valueAt converts a fraction back into the caller's Number
 * type. onDraw turns the fractions into pixels between lineStart and lineEnd. onTouchEvent picks
 * the nearest thumb on touch down, drags it, and calls the listener once the gesture ends.
 * setSelectedMinValue and setSelectedMaxValue normalize against the range that is current when
 * they are called (0..100 by default), so setRangeValues has to come first.
 */
package com.lorvino.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A seek bar with two thumbs on one line, selecting a range between the range values. Values come
 * back as the same Number type as the range values were given (Integer in, Integer out; integral
 * types are rounded).
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private enum Thumb { MIN, MAX }

	private static final int DEFAULT_MIN = 0;
	private static final int DEFAULT_MAX = 100;
	private static final int LINE_COLOR = Color.LTGRAY;
	private static final int RANGE_COLOR = Color.rgb(51, 181, 229);
	private static final int THUMB_COLOR = Color.WHITE;
	private static final int THUMB_PRESSED_COLOR = Color.rgb(200, 230, 245);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float thumbRadius;
	private float lineHeight;
	private float defaultWidth;

	/**
	 * Until setRangeValues runs, the bar works as an Integer range from 0 to 100.
	 */
	private Class<? extends Number> numberType = Integer.class;
	private double absoluteMin = DEFAULT_MIN;
	private double absoluteMax = DEFAULT_MAX;
	/** Thumb positions as fractions 0..1 of the line; always normalizedMin <= normalizedMax. */
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;

	private Thumb pressedThumb = null;
	/** Set when the touch went down on both thumbs at once; the first move picks one. */
	private boolean undecided = false;
	private float downX;

	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		defaultWidth = 200 * density;
		setFocusable(true);
		setClickable(true);
	}

	/**
	 * Sets the range; both thumbs go to its ends. min and max must be of the same supported type
	 * (Integer, Long, Short, Byte, Float, Double, BigInteger or BigDecimal).
	 */
	public void setRangeValues(T min, T max) {
		// Converting a probe value of 0 rejects an unsupported type before any field changes. Only
		// min's class is checked and stored.
		if (toValue(0d, min.getClass()) == null) {
			throw new IllegalArgumentException("Unsupported number type " + min.getClass().getName());
		}
		numberType = min.getClass();
		absoluteMin = min.doubleValue();
		absoluteMax = max.doubleValue();
		normalizedMin = 0d;
		normalizedMax = 1d;
		invalidate();
	}

	/** Moves the min thumb to the value, clamped to the range and to the max thumb. */
	public void setSelectedMinValue(T value) {
		// Example: with a range of 18..99, the value 30 becomes (30-18)/81 ≈ 0.148. It is then
		// capped at normalizedMax so the min thumb never passes the max thumb.
		normalizedMin = Math.min(normalizedMax, toNormalized(value.doubleValue()));
		invalidate();
	}

	/** Moves the max thumb to the value, clamped to the range and to the min thumb. */
	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(normalizedMin, toNormalized(value.doubleValue()));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double toNormalized(double value) {
		// A range of zero width would divide by zero, so every value maps to 0 instead.
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		double n = (value - absoluteMin) / (absoluteMax - absoluteMin);
		return Math.max(0d, Math.min(1d, n));
	}

	@SuppressWarnings("unchecked")
	private T valueAt(double normalized) {
		// Example: with an Integer range of 18..99, a fraction of 0.5 gives 58.5, which Math.round
		// makes 59.
		return (T) toValue(absoluteMin + normalized * (absoluteMax - absoluteMin), numberType);
	}

	private static Number toValue(double v, Class<?> type) {
		// For the integral types, Math.round returns a long, which is then narrowed. Short and
		// Byte wrap around when the value lies outside their range.
		if (type == Integer.class) return Integer.valueOf((int) Math.round(v));
		if (type == Long.class) return Long.valueOf(Math.round(v));
		if (type == Short.class) return Short.valueOf((short) Math.round(v));
		if (type == Byte.class) return Byte.valueOf((byte) Math.round(v));
		if (type == Float.class) return Float.valueOf((float) v);
		if (type == Double.class) return Double.valueOf(v);
		// BigInteger and BigDecimal values pass through a double, so they keep only a double's
		// precision.
		if (type == BigInteger.class) return BigInteger.valueOf(Math.round(v));
		if (type == BigDecimal.class) return BigDecimal.valueOf(v);
		return null;
	}

	private float lineStart() {
		// The track is inset by the thumb radius so a thumb at either end stays fully inside the
		// padding.
		return getPaddingLeft() + thumbRadius;
	}

	private float lineEnd() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float toX(double normalized) {
		return (float) (lineStart() + normalized * (lineEnd() - lineStart()));
	}

	private double toNormalizedX(float x) {
		float length = lineEnd() - lineStart();
		// Before layout the width is 0, which makes the length negative; every x then maps to 0.
		if (length <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - lineStart()) / length));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 200dp of width plus padding, and enough height for a thumb's diameter plus two
		// line heights. resolveSize lets the parent's spec override both.
		int wantedWidth = (int) defaultWidth + getPaddingLeft() + getPaddingRight();
		int wantedHeight = (int) (2 * thumbRadius + 2 * lineHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The track sits at the vertical center of the padded area.
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = toX(normalizedMin);
		float maxX = toX(normalizedMax);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LINE_COLOR);
		canvas.drawRect(lineStart(), cy - lineHeight / 2, lineEnd(), cy + lineHeight / 2, paint);
		paint.setColor(RANGE_COLOR);
		// The blue segment between the thumbs is drawn over the gray full-width track.
		canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);

		drawThumb(canvas, minX, cy, pressedThumb == Thumb.MIN);
		drawThumb(canvas, maxX, cy, pressedThumb == Thumb.MAX);
	}

	private void drawThumb(Canvas canvas, float cx, float cy, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? THUMB_PRESSED_COLOR : THUMB_COLOR);
		canvas.drawCircle(cx, cy, thumbRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineHeight / 2);
		paint.setColor(RANGE_COLOR);
		// The ring radius is reduced by lineHeight/4 so that the stroke, which is lineHeight/2
		// wide and centered on the circle, ends exactly at the thumb's edge.
		canvas.drawCircle(cx, cy, thumbRadius - lineHeight / 4, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float toMin = Math.abs(x - toX(normalizedMin));
				float toMax = Math.abs(x - toX(normalizedMax));
				// The distances are equal when the thumbs overlap, for example both at 1.0. The
				// first move then decides which thumb is dragged.
				undecided = toMin == toMax;
				pressedThumb = toMin <= toMax ? Thumb.MIN : Thumb.MAX;
				downX = x;
				setPressed(true);
				ViewParent parent = getParent();
				if (parent != null) {
					// Stops a scrolling parent from taking over the horizontal drag.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				if (!undecided) {
					// A tap that is clearly nearer one thumb makes that thumb jump to the finger
					// right away.
					moveThumb(x);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb == null) {
					return false;
				}
				// Example: both thumbs are at x=300 and the finger moves to 290, so the MIN thumb
				// is chosen; moving to 310 would choose MAX.
				if (undecided && x != downX) {
					pressedThumb = x < downX ? Thumb.MIN : Thumb.MAX;
					undecided = false;
				}
				moveThumb(x);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pressedThumb == null) {
					return false;
				}
				// On cancel the thumb stays at its last move position instead of jumping to the
				// cancel event's x.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					moveThumb(x);
				}
				pressedThumb = null;
				undecided = false;
				setPressed(false);
				invalidate();
				if (listener != null) {
					// The listener is called only when a gesture ends, not during the drag; the
					// setSelected methods never call it.
					listener.onRangeSeekBarValuesChanged(this, valueAt(normalizedMin), valueAt(normalizedMax));
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** Moves the pressed thumb to x, never past the other thumb. */
	private void moveThumb(float x) {
		if (undecided) {
			return;
		}
		double n = toNormalizedX(x);
		if (pressedThumb == Thumb.MIN) {
			// Clamping against the other thumb keeps normalizedMin <= normalizedMax true during a
			// drag.
			normalizedMin = Math.min(n, normalizedMax);
		} else if (pressedThumb == Thumb.MAX) {
			normalizedMax = Math.max(n, normalizedMin);
		}
	}
}
