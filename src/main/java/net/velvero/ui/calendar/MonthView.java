/*
 * A custom Android view that draws one month as a six-row, seven-column grid under a row of
 * weekday names, tinting today, the selected cell, weekend columns and days that have events, and
 * reporting taps, long presses and D-pad centre presses to a CalendarObserver. A DayOfMonthCursor
 * built in setTime holds the year, month and selected cell and maps grid cells to days.
 * reloadEvents asks an EventsLoader for the month's events and sorts them into per-day buckets
 * that drawCell and the callbacks read. Painting goes into an offscreen bitmap that onDraw reuses
 * until mRedrawRequired is set or the bitmap is dropped. Touch and key handlers share the
 * mDaySelected, mSelectionAvailable and mRedrawRequired flags.
 */
package net.velvero.ui.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.ui.Event;
import net.velvero.ui.EventsLoader;
import net.velvero.util.Util;

public class MonthView extends View {
	public static String KEY_PREFERENCE = "key_first_week_day";

	/**
	 * Calendar day constants from Sunday to Saturday; drawGrid shifts each by mFirstDayOfWeek to
	 * label the columns.
	 */
	private static final int[] DAY_OF_WEEK_KINDS = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY };
	/**
	 * Zero means the display density has not been read yet; because WEEK_TEXT_SIZE and PADDING are
	 * static and multiplied in place, scaling must run only once per process or sizes would
	 * compound with every new view.
	 */
	private static float mScale = 0;
	private static int WEEK_TEXT_SIZE = 15;
	private static int PADDING = 2;
	/**
	 * Replaced on every setTime; the events buckets and the drawing both depend on its year, month
	 * and offset.
	 */
	private DayOfMonthCursor mCursor;
	private Calendar mToday;
	private int mFirstDayOfWeek;
	private GestureDetector mGestureDetector;
	private int mWeekBannerHeight;
	private float mMonthDayTextSize;
	private float mEventsAmountTextSize;
	private int mGridColor = Color.GRAY;
	private int mDayColorBg = Color.WHITE;
	private int mDayColorText = 0xFF404040;
	private int mDayColorOtherBg = 0xFFECECEC;
	private int mDayColorOtherText = 0xFFB7B7B7;
	private int mTodayColorBg = Color.GRAY;
	private int mTodayColorText = Color.WHITE;
	private int mDaySelectedColorBg = 0xFFFFAA00;
	/**
	 * These defaults copy the earlier fields' initial values, so they keep the built-in text
	 * colour even when init reads a different mDayColorText from attributes.
	 */
	private int mDaySelectedColorText = mDayColorText;
	private int mWeekendColorBg = 0xFFFFECEC;
	private int mWeekendColorText = mDayColorText;
	private int mWeekDayNameColor = mDayColorOtherText;
	private int mWeekendDayNameColor = mDayColorText;
	private int mEventsAmountTextColor = 0xFF077200;
	/**
	 * ARGB with alpha 0x60, so this tint is translucent.
	 */
	private int mDayHasEventsColorBg = 0x60C3D9FF;

	private Calendar mTempCalendar;

	/**
	 * Offscreen cache: mCanvas draws into mBitmap; recycle drops both and drawingCalc recreates
	 * them.
	 */
	private Canvas mCanvas = null;
	private Bitmap mBitmap = null;
	private Rect mBitmapRect = new Rect();
	private Rect mRect = new Rect();
	private Rect mGaps = new Rect();
	private int mCellHeight = 0;
	private int mCellWidth = 0;
	/**
	 * Set by a touch down and consumed by the following tap or long press, so each gesture acts
	 * once.
	 */
	protected boolean mDaySelected = false;
	protected boolean mRedrawRequired = false;
	/**
	 * Whether the selected cell is highlighted and D-pad keys act on it; focus, taps, cancels and
	 * month-boundary moves change it.
	 */
	protected boolean mSelectionAvailable = false;
	private CalendarObserver mCalendarObserver = null;
	/**
	 * One bucket per possible day of the month, indexed by day of month minus one.
	 */
	private DayEventsInternal[] mMonthEvents = null;
	private Drawable mIcon = null;
	/**
	 * Icon rectangle relative to a cell's top-left corner; its right edge also sets where the
	 * default renderer starts the count text.
	 */
	private Rect mEventIconBounds = new Rect(0, 0, 0, 0);

	private class DayEventsInternal {
		ArrayList<Event> events = new ArrayList<Event>();
	}

	public interface EventRenderer<T> {
		public void drawEvent(Canvas canvas, Rect rect, Paint p, List<T> events);
	}

	/**
	 * Default renderer: draws the icon at the cell's top-left, then the number of events beside it
	 * in bold.
	 */
	private EventRenderer<Event> mEventRenderer = new EventRenderer<Event>() {
		@Override
		public void drawEvent(Canvas canvas, Rect r, Paint p, List<Event> events) {
			if (mIcon != null) {
				mIcon.setBounds(mEventIconBounds.left + r.left, mEventIconBounds.top + r.top, mEventIconBounds.right + r.left, mEventIconBounds.bottom + r.top);
				mIcon.draw(canvas);
			}

			p.setFakeBoldText(true);
			String text = Integer.toString(events.size());
			// The font's top metric is negative, so subtracting it puts the text's top edge
			// PADDING below the cell top; with no icon the right bound is 0 and the text starts at
			// r.left + PADDING.
			canvas.drawText(text, r.left + PADDING + mEventIconBounds.right, r.top - p.getFontMetricsInt().top + PADDING, p);
		}
	};

	private Comparator<Event> mEventsComparator = new Comparator<Event>() {
		public int compare(Event lhs, Event rhs) {
			// Compares rather than subtracting the long timestamps, so large differences cannot
			// overflow into a wrong sign.
			return lhs.timestamp < rhs.timestamp ? -1 : (lhs.timestamp == rhs.timestamp ? 0 : 1);
		}
	};

	public MonthView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public MonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// All 31 buckets exist from the start, so clearEventsArray and every lookup can index them
		// without null checks.
		mMonthEvents = new DayEventsInternal[31];

		for (int i = 0; i < mMonthEvents.length; i++) {
			mMonthEvents[i] = new DayEventsInternal();
		}

		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MonthView);

		// The icon and colours are read by position in the MonthView styleable array; getColor
		// keeps the field's current default when an attribute is absent.
		mIcon = ta.getDrawable(0);

		if (mIcon != null)
			mEventIconBounds = new Rect(PADDING, PADDING, mIcon.getMinimumWidth() + PADDING, mIcon.getMinimumHeight() + PADDING);

		mDayColorBg = ta.getColor(2, mDayColorBg);
		mGridColor = ta.getColor(1, mGridColor);
		mDayColorText = ta.getColor(3, mDayColorText);
		mDayColorOtherBg = ta.getColor(4, mDayColorOtherBg);
		mDayColorOtherText = ta.getColor(5, mDayColorOtherText);
		mTodayColorBg = ta.getColor(7, mTodayColorBg);
		mTodayColorText = ta.getColor(8, mTodayColorText);
		mDaySelectedColorBg = ta.getColor(9, mDaySelectedColorBg);
		mDaySelectedColorText = ta.getColor(10, mDaySelectedColorText);
		mWeekendColorBg = ta.getColor(11, mWeekendColorBg);
		mWeekendColorText = ta.getColor(12, mWeekendColorText);
		mWeekDayNameColor = ta.getColor(13, mWeekDayNameColor);
		mWeekendDayNameColor = ta.getColor(14, mWeekendDayNameColor);
		mEventsAmountTextColor = ta.getColor(15, mEventsAmountTextColor);
		mDayHasEventsColorBg = ta.getColor(6, mDayHasEventsColorBg);

		mTempCalendar = GregorianCalendar.getInstance();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			// The preference holds a Calendar day constant as a string and defaults to the
			// locale's first day of the week.
			mFirstDayOfWeek = Integer.parseInt(prefs.getString("key_first_week_day", String.valueOf(Calendar.getInstance().getFirstDayOfWeek())));
		} catch (Exception ex) {
			Util.warn(ex, "Error setting first day of week");
		}

		// A negative stored value is treated as unset: the entry is removed and the locale default
		// used instead.
		if (mFirstDayOfWeek < 0) {
			prefs.edit().remove(App.keyFirstDayOfWeek).commit();
			mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		}

		// Must come after mTempCalendar and mFirstDayOfWeek are set, since setTime uses both; the
		// cursor starts on the current date.
		setTime(System.currentTimeMillis());

		// Read once here, so drawCell compares every cell against the date at creation time.
		mToday = GregorianCalendar.getInstance();

		// Scale sizes by the display density once
		if (mScale == 0) {
			mScale = context.getResources().getDisplayMetrics().density;
			if (mScale != 1) {
				WEEK_TEXT_SIZE *= mScale;
				PADDING *= mScale;
			}
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);

		// onDown arms mDaySelected; a single tap or a long press then consumes it and acts on the
		// cell under the finger.
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			// Turns the touch point into a cell by removing the banner height and dividing by cell
			// size, clamping to the last row and column; e.g. banner 30, cells 50 by 40, touch
			// (120, 115) gives y 85, row 2, column 2. Returns whether that cell lies in the shown
			// month.
			public boolean setSelectedCell(MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();

				y -= mWeekBannerHeight;

				int row = y / mCellHeight;
				int col = x / mCellWidth;

				if (row > 5)
					row = 5;
				if (col > 6)
					col = 6;

				mCursor.setSelectedRowColumn(row, col);

				return mCursor.isWithinCurrentMonth(row, col);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				mDaySelected = true;
				// Returning true keeps the detector tracking the gesture so tap and long-press
				// callbacks follow.
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mDaySelected) {
					mDaySelected = false;
					mSelectionAvailable = true;
					mRedrawRequired = true;
					requestFocus();

					if (mCalendarObserver != null) {
						// onDaySelected is only sent for cells inside the month, with that day's
						// bucket; onClick follows for every tap while an observer is set.
						if (setSelectedCell(e)) {
							final int day = mCursor.getSelectedDayOfMonth();

							mCalendarObserver.onDaySelected(mCursor.getYear(), mCursor.getMonth(), day, mMonthEvents[day - 1].events);
						}

						mCalendarObserver.onClick(MonthView.this, e);
					}

					invalidate();
				} else
					mDaySelected = false;

				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mDaySelected) {
					mDaySelected = false;
					mSelectionAvailable = true;
					requestFocus();

					// A repaint is requested only once the view has a size, since drawingCalc
					// makes no bitmap for a zero width or height.
					if (getWidth() > 0 && getHeight() > 0) {
						mRedrawRequired = true;
						invalidate();
					}

					// setSelectedCell always runs first, so the selection moves even when the
					// fallback performLongClick runs: for cells outside the month, with no
					// observer, or when the observer returns false.
					if (!setSelectedCell(e) || mCalendarObserver == null || !mCalendarObserver.onLongClick(MonthView.this, e))
						performLongClick();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scrolls and flings are not consumed, so they reach other handlers.
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Time from key down to key up, compared with the system long-press timeout to tell a
		// short centre press from a long one.
		final long duration = event.getEventTime() - event.getDownTime();
		int row;
		int column;
		boolean doNotify = false;
		final Rect r;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The centre key only acts while a cell is highlighted; otherwise it is still reported
			// as handled.
			if (mSelectionAvailable) {
				if (duration < ViewConfiguration.getLongPressTimeout()) {
					if (mCalendarObserver != null) {
						final int day = mCursor.getSelectedDayOfMonth();

						mCalendarObserver.onDaySelected(mCursor.getYear(), mCursor.getMonth(), day, mMonthEvents[day - 1].events);
					}
					break;
				}
				// Long press
				row = mCursor.getSelectedRow();
				column = mCursor.getSelectedColumn();
				r = getRect(row, column);
				doNotify = mCursor.isWithinCurrentMonth(row, column);

				if (doNotify) {
					if (mCalendarObserver != null) {
						// Builds an ACTION_UP event at the cell centre so the observer gets the
						// same argument as for a touch long press; e.g. cell (10, 40, 60, 80)
						// gives the point (35, 60).
						MotionEvent e = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, r.left + r.width() / 2, r.top + r.height() / 2, 0);

						// An observer returning true consumes the long press; otherwise
						// performLongClick runs.
						if (mCalendarObserver.onLongClick(this, e))
							break;
					}
				}

				performLongClick();
			}
			break;
		default:
			// Keys other than the centre key get the default View handling.
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	/**
	 * @param row
	 *            calendar row number (0 to 5)
	 * @param column
	 *            calendar column number (0 to 6)
	 * @return bounds of the cell
	 */
	private Rect getRect(int row, int column) {
		// Same geometry as drawCell, gaps included; e.g. cells 50 by 40, banner 30, gaps left 3
		// and top 2, row 1, column 2 gives (103, 72, 153, 112).
		int y = (row) * mCellHeight;
		int x = (column) * mCellWidth;

		Rect r = new Rect();

		int topShift = mWeekBannerHeight + mGaps.top;

		r.left = mGaps.left + x;
		r.top = topShift + y;
		r.right = r.left + mCellWidth;
		r.bottom = r.top + mCellHeight;

		return r;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		boolean monthChanged = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (mSelectionAvailable) {
				// The cursor returns true when a move would leave the shown month; the opposite
				// move then restores the cell, so the selection never leaves the month. The other
				// three directions work the same way.
				monthChanged = mCursor.left();

				if (monthChanged)
					// Get back to the original cell
					mCursor.right();
			}

			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (mSelectionAvailable) {
				monthChanged = mCursor.right();

				if (monthChanged)
					// Get back to the original cell
					mCursor.left();
			}

			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mSelectionAvailable) {
				monthChanged = mCursor.up();

				if (monthChanged) {
					// Get back to the original cell
					mCursor.down();
				}
			}

			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mSelectionAvailable) {
				monthChanged = mCursor.down();

				if (monthChanged) {
					// Get back to the original cell
					mCursor.up();
				}
			}

			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		default:
			// Unlisted keys return false without touching selection or redrawing.
			return handled;
		}

		// After a blocked move the highlight is dropped and the key reported unhandled, so it goes
		// on to other handlers; normal moves are handled and repainted.
		mSelectionAvailable = !monthChanged;
		mRedrawRequired = true;

		invalidate();

		if (!monthChanged)
			handled = true;

		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		// The gesture detector sees every event first; only events it does not consume reach the
		// cancel check and the View default.
		if (!mGestureDetector.onTouchEvent(event)) {
			switch (event.getAction()) {
			// A cancelled gesture clears the pending touch and the highlight.
			case MotionEvent.ACTION_CANCEL:
				if (mDaySelected) {
					mDaySelected = false;
					mRedrawRequired = true;
					mSelectionAvailable = false;

					invalidate();
				}
				break;
			}

			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// The selected cell is highlighted only while the view has focus.
		mSelectionAvailable = gainFocus;
		mRedrawRequired = true;

		invalidate();
	}

	public void setTime(long millis) {
		// Reuses mTempCalendar to split the time into year, month and day fields.
		mTempCalendar.setTimeInMillis(millis);
		setTime(mTempCalendar);
	}

	public void setTime(Calendar time) {
		// The new cursor selects the given day; buckets are emptied and the cache dropped because
		// the month may differ, so events must be loaded again with reloadEvents.
		mCursor = new DayOfMonthCursor(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), mFirstDayOfWeek);

		clearEventsArray();
		recycle();
		invalidate();
	}

	public Calendar getTime() {
		return mCursor.getSelectedDate();
	}

	/**
	 * Freeing the bitmap and clearing mCanvas makes the next onDraw rebuild the cache.
	 */
	private void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mCanvas != null) {
			mCanvas = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRedrawRequired = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The cached bitmap is reused only when a bitmap canvas exists and no repaint was
		// requested.
		if (!(mCanvas == null || mRedrawRequired)) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
			return;
		}

		// Geometry is recomputed on every repaint, which also recreates the bitmap when the size
		// changed.
		drawingCalc(getWidth(), getHeight());

		mRedrawRequired = false;

		final Canvas bitmapCanvas = mCanvas;

		if (bitmapCanvas != null) {
			// Cleared to transparent first, because the gaps and the space around the weekday
			// names are never painted by doDraw.
			bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			doDraw(bitmapCanvas);
		}

		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
		}
	}

	private void drawingCalc(int width, int height) {
		// The weekday banner is twice the scaled week text size; touch and key handling subtract
		// it too.
		mWeekBannerHeight = WEEK_TEXT_SIZE * 2;

		int lHeight = height - mWeekBannerHeight - this.getPaddingTop() - this.getPaddingBottom();
		int lWidth = width - this.getPaddingLeft() - this.getPaddingRight();

		// Integer division; the leftover pixels become gaps. E.g. width 355 gives cells 50 wide, a
		// remainder of 5 and a left gap of 2; height 300 with banner 30 leaves 270, cells 45 high
		// and no remainder.
		mCellWidth = lWidth / 7;
		mCellHeight = lHeight / 6;

		mGaps.left = (lWidth % 7) / 2 + this.getPaddingLeft();
		mGaps.top = (lHeight % 6) / 2 + this.getPaddingTop();
		mGaps.right = (lWidth % 7) - mGaps.left - this.getPaddingRight();
		mGaps.bottom = (lHeight % 6) - mGaps.top - this.getPaddingBottom();

		// Text sizes follow the smaller cell side: cells 50 by 45 give a day number of 18 and an
		// event count of 14.4.
		float b = mCellHeight > mCellWidth ? mCellWidth : mCellHeight;

		mMonthDayTextSize = b * 0.4f;

		mEventsAmountTextSize = mMonthDayTextSize * 0.8f;

		// A new bitmap is made when none exists, it was recycled or the size changed; a zero-sized
		// view keeps whatever it had.
		if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getHeight() != height || mBitmap.getWidth() != width) {
			if (width > 0 && height > 0) {
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
			}
		}

		mBitmapRect.top = 0;
		mBitmapRect.bottom = height;
		mBitmapRect.left = 0;
		mBitmapRect.right = width;
	}

	private void doDraw(Canvas canvas) {
		Paint p = new Paint();

		Rect r = mRect;

		int topShift = mWeekBannerHeight + mGaps.top;
		int leftShift = mGaps.left;

		// Counts cells 0 to 41 row by row; drawCell subtracts the cursor offset to reach the day's
		// bucket.
		int day = 0;

		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 7; column++) {
				drawCell(day, row, column, canvas, p, r, topShift, leftShift);

				day++;
			}
		}

		drawGrid(canvas, p);
	}

	private void drawCell(int day, int row, int column, Canvas canvas, Paint p, Rect r, int topShift, int leftShift) {
		final int dPadding = PADDING * 2;
		final boolean inMonth = mCursor.isWithinCurrentMonth(row, column);
		final int dayOfBox = mCursor.getDayAt(row, column);
		final boolean isToday = (dayOfBox == mToday.get(Calendar.DAY_OF_MONTH)) && (mCursor.getYear() == mToday.get(Calendar.YEAR)) && (mCursor.getMonth() == mToday.get(Calendar.MONTH));
		final boolean isCellSelected = mSelectionAvailable && mCursor.getSelectedRow() == row && mCursor.getSelectedColumn() == column;
		boolean hasEvents = false;

		// The bucket index is read only for cells inside the month; with an offset of 3, cell 5
		// reads bucket 2.
		if (inMonth) {
			hasEvents = mMonthEvents[day - mCursor.getOffset()].events.size() > 0;

			// Background precedence: selected, today, weekend column, event tint, plain; weekend
			// columns outrank the event tint, and cells outside the month always use the
			// other-month colour.
			if (isCellSelected) {
				p.setColor(mDaySelectedColorBg);
			} else if (isToday) {
				p.setColor(mTodayColorBg);
			} else if (DayOfMonthCursor.isSunday(column, mFirstDayOfWeek)) {
				p.setColor(mWeekendColorBg);
			} else if (DayOfMonthCursor.isSaturday(column, mFirstDayOfWeek)) {
				p.setColor(mWeekendColorBg);
			} else {
				if (hasEvents)
					p.setColor(mDayHasEventsColorBg);
				else
					p.setColor(mDayColorBg);
			}
		} else {
			p.setColor(mDayColorOtherBg);
		}

		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(false);

		final int y = row * mCellHeight;
		final int x = column * mCellWidth;

		r.left = leftShift + x;
		r.top = topShift + y;
		r.right = r.left + mCellWidth;
		r.bottom = r.top + mCellHeight;

		canvas.drawRect(r, p);

		// One Paint is reused: first set up for the event renderer, then changed for the day
		// number.
		p.setStyle(Paint.Style.FILL);
		p.setTypeface(Typeface.SANS_SERIF);

		p.setAntiAlias(true);

		p.setColor(mEventsAmountTextColor);

		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(mEventsAmountTextSize);

		// The default renderer turns fake bold on; it is switched off for cells without events so
		// the setting does not carry into this cell's day number.
		if (hasEvents) {
			mEventRenderer.drawEvent(canvas, r, p, mMonthEvents[day - mCursor.getOffset()].events);
		} else {
			p.setFakeBoldText(false);
		}

		// Text colour follows the same order as the background, with cells outside the month
		// checked first.
		if (!inMonth) {
			p.setColor(mDayColorOtherText);
		} else if (isCellSelected) {
			p.setColor(mDaySelectedColorText);
		} else if (isToday) {
			p.setColor(mTodayColorText);
		} else if (DayOfMonthCursor.isSunday(column, mFirstDayOfWeek)) {
			p.setColor(mWeekendColorText);
		} else if (DayOfMonthCursor.isSaturday(column, mFirstDayOfWeek)) {
			p.setColor(mWeekendColorText);
		} else {
			p.setColor(mDayColorText);
		}

		p.setTextSize(mMonthDayTextSize);
		p.setTextAlign(Paint.Align.RIGHT);

		// The day number is right-aligned at the bottom-right corner, inset by twice PADDING.
		canvas.drawText(String.valueOf(mCursor.getDayAt(row, column)), r.right - dPadding, r.bottom - dPadding, p);
	}

	private void drawGrid(Canvas canvas, Paint p) {
		p.setColor(mGridColor);
		p.setAntiAlias(false);

		int y;
		int x;

		// Lines sit one pixel up and left of each cell boundary; seven horizontal and eight
		// vertical lines enclose the six by seven cells.
		int width = mGaps.left + mCellWidth * 7 - 1;

		int top = mWeekBannerHeight + mGaps.top;
		int start = top;

		for (int row = 0; row < 7; row++) {
			y = start + (row * mCellHeight) - 1;

			canvas.drawLine(mGaps.left, y, width, y, p);
		}

		int bottom = start + (mCellHeight * 6) - 1;

		for (int column = 0; column < 8; column++) {
			x = mGaps.left + (column * mCellWidth) - 1;

			canvas.drawLine(x, top, x, bottom, p);
		}

		// Shifts the Sunday-based constants so column 0 shows the first day; e.g. Monday (2) gives
		// diff 0 and (1 + 0) % 7 + 1 = 2, while Sunday (1) gives diff -1 and (1 - 1) % 7 + 1 = 1.
		int diff = mFirstDayOfWeek - 1 - 1;

		// Draw day names
		p.setStyle(Paint.Style.FILL);

		p.setColor(mWeekDayNameColor);
		p.setTextSize(WEEK_TEXT_SIZE);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.SANS_SERIF);

		p.setAntiAlias(true);

		String dayString;

		for (int day = 0; day < 7; day++) {
			dayString = DateUtils.getDayOfWeekString(((DAY_OF_WEEK_KINDS[day] + diff) % 7) + 1, DateUtils.LENGTH_MEDIUM);

			if (DayOfMonthCursor.isSunday(day, mFirstDayOfWeek)) {
				p.setColor(mWeekendDayNameColor);
			} else if (DayOfMonthCursor.isSaturday(day, mFirstDayOfWeek)) {
				p.setColor(mWeekendDayNameColor);
			} else {
				p.setColor(mWeekDayNameColor);
			}

			x = mGaps.left + (mCellWidth * (day));

			// Names are centred in their column, with the baseline twice PADDING above the bottom
			// of the banner.
			canvas.drawText(dayString, x + (mCellWidth / 2), mWeekBannerHeight - (PADDING * 2), p);
		}
	}

	@Override
	public void destroyDrawingCache() {
		recycle();
		super.destroyDrawingCache();
	}

	/**
	 * onClick follows every tap, onDaySelected only in-month cells; an onLongClick result of true
	 * stops performLongClick, while onClick's and onDaySelected's results are not used.
	 */
	public interface CalendarObserver {
		public boolean onClick(View v, MotionEvent e);

		public boolean onLongClick(View v, MotionEvent e);

		/**
		 * @param year
		 *            touched cell's year
		 * @param month
		 *            touched cell's month
		 * @param day
		 *            touched cell's day
		 * @param events
		 *            touched cell's events
		 */
		public boolean onDaySelected(int year, int month, int day, ArrayList<Event> events);
	}

	public void setCalendarObserver(CalendarObserver o) {
		mCalendarObserver = o;
	}

	public void removeCalendarObserver() {
		mCalendarObserver = null;
	}

	private ArrayList<Event> mEvents = new ArrayList<Event>();
	private long dayMillis = 86400000;

	/**
	 * Loads events from the first day's midnight to the end of the last day, then fills the day
	 * buckets and repaints.
	 */
	public void reloadEvents(EventsLoader<Event> eventsLoader) {
		// Milliseconds are cleared so the range starts exactly at midnight.
		mTempCalendar.set(mCursor.getYear(), mCursor.getMonth(), 1, 0, 0, 0);
		mTempCalendar.set(Calendar.MILLISECOND, 0);

		// millis of first day of visible month
		final long from = mTempCalendar.getTimeInMillis();

		// Calendar is lenient by default, so hour 24 rolls over to midnight of the next day; the
		// millisecond field is still 0 from above.
		mTempCalendar.set(mCursor.getYear(), mCursor.getMonth(), mCursor.getNumberOfDaysInMonth(), 24, 0, 0);

		// millis of the end of the last day of visible month
		final long to = mTempCalendar.getTimeInMillis();

		// The loader fills this list; the first Runnable then sorts and sorts it into days.
		mEvents.clear();

		eventsLoader.load(from, to, mEvents, new Runnable() {

			@Override
			public void run() {
				// Sorting lets a single forward pass share the events out: idx only grows as days
				// advance.
				Collections.sort(mEvents, mEventsComparator);

				clearEventsArray();

				Event event;

				int day;
				final int year = mCursor.getYear();
				final int month = mCursor.getMonth();
				int idx = 0;

				mTempCalendar.set(year, month, 1, 0, 0, 0);
				mTempCalendar.set(Calendar.MILLISECOND, 0);
				final int maxDays = mTempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				// Walks days while events remain and takes every event inside each day's range;
				// e.g. events at day 1 10:00, day 1 18:00 and day 3 09:00 put two in bucket 0 and
				// one in bucket 2.
				outer: for (day = 0; day < maxDays && idx < mEvents.size(); day++) {
					event = mEvents.get(idx);

					// For the last day, day + 2 rolls into the next month's first day, giving that
					// day's end.
					mTempCalendar.set(year, month, day + 1, 0, 0, 0);

					long start = mTempCalendar.getTimeInMillis();

					// Each day ends at the next local midnight, so a day with a clock shift
					// keeps its 23 or 25 hours.
					mTempCalendar.set(year, month, day + 2, 0, 0, 0);
					long end = mTempCalendar.getTimeInMillis();

					while (event.timestamp >= start && event.timestamp < end) {
						mMonthEvents[day].events.add(event);

						idx++;

						if (idx < mEvents.size())
							event = mEvents.get(idx);
						else
							break outer;
					}
				}

				// Drops the cache and asks for a repaint so new tints and counts appear.
				recycle();
				invalidate();
			}
		}, new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	public void setEventRenderer(EventRenderer<Event> renderer) {
		// A null renderer is replaced with one that draws nothing, so drawCell never checks for
		// null.
		mEventRenderer = (renderer != null) ? renderer : new EventRenderer<Event>() {
			@Override
			public void drawEvent(Canvas canvas, Rect r, Paint p, List<Event> events) {
			}
		};
	}

	/**
	 * Synchronized on the view; empties each list but keeps all 31 bucket objects.
	 */
	private synchronized void clearEventsArray() {
		for (int i = 0; i < mMonthEvents.length; i++) {
			mMonthEvents[i].events.clear();
		}
	}
}
