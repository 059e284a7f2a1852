package net.velvero.ui.calendar;

import android.util.MonthDisplayHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month grid (6 rows of 7 columns) with one selected cell. Arrow moves that leave the month
 * switch the helper to the neighbouring month and return true.
 */
public class DayOfMonthCursor extends MonthDisplayHelper {
	private int mSelectedRow;
	private int mSelectedColumn;

	/**
	 * @param month
	 *            0-based, as in Calendar.MONTH
	 * @param weekStartDay
	 *            Calendar.SUNDAY to Calendar.SATURDAY
	 */
	public DayOfMonthCursor(int year, int month, int dayOfMonth, int weekStartDay) {
		super(year, month, weekStartDay);
		selectDay(dayOfMonth);
	}

	public int getSelectedRow() {
		return mSelectedRow;
	}

	public int getSelectedColumn() {
		return mSelectedColumn;
	}

	/**
	 * There is no range check. Callers keep row within 0 to 5 and column within 0 to 6.
	 */
	public void setSelectedRowColumn(int row, int column) {
		mSelectedRow = row;
		mSelectedColumn = column;
	}

	/**
	 * For a cell outside the month this is the day number shown in it, which belongs to the
	 * neighbouring month.
	 */
	public int getSelectedDayOfMonth() {
		return getDayAt(mSelectedRow, mSelectedColumn);
	}

	/**
	 * @return the date of the selected cell at 00:00
	 */
	public Calendar getSelectedDate() {
		return getCellDate(mSelectedRow, mSelectedColumn);
	}

	public boolean up() {
		return move(-7);
	}

	public boolean down() {
		return move(7);
	}

	public boolean left() {
		return move(-1);
	}

	public boolean right() {
		return move(1);
	}

	public static boolean isSunday(int column, int firstDayOfWeek) {
		return getDayOfWeek(column, firstDayOfWeek) == Calendar.SUNDAY;
	}

	public static boolean isSaturday(int column, int firstDayOfWeek) {
		return getDayOfWeek(column, firstDayOfWeek) == Calendar.SATURDAY;
	}

	/**
	 * Column 0 is firstDayOfWeek; the result is a Calendar day constant (1 to 7).
	 */
	private static int getDayOfWeek(int column, int firstDayOfWeek) {
		// For example, with firstDayOfWeek MONDAY (2) and column 6: (2 - 1 + 6) % 7 + 1 = 1, which
		// is SUNDAY.
		return (firstDayOfWeek - 1 + column) % 7 + 1;
	}

	private Calendar getCellDate(int row, int column) {
		Calendar date = new GregorianCalendar(getYear(), getMonth(), 1);
		// getOffset is the number of cells before day 1 in row 0. With offset 3, cell (0,0) is
		// three days before the 1st, so edge cells yield dates in the neighbouring months.
		date.add(Calendar.DAY_OF_MONTH, row * 7 + column - getOffset());
		return date;
	}

	private void selectDay(int dayOfMonth) {
		mSelectedRow = getRowOf(dayOfMonth);
		mSelectedColumn = getColumnOf(dayOfMonth);
	}

	/**
	 * Moves the selection by a number of days.
	 * 
	 * @return true when the target lies in another month, which then becomes the current one
	 */
	private boolean move(int days) {
		final Calendar target = getSelectedDate();
		target.add(Calendar.DAY_OF_MONTH, days);

		// year * 12 + month orders months across year ends. For example, month 0 of year 10 gives
		// 120, and month 11 of year 9 gives 119.
		final int targetMonth = target.get(Calendar.YEAR) * 12 + target.get(Calendar.MONTH);
		// This is taken before the loops below change the helper's month.
		final boolean monthChanged = targetMonth != getYear() * 12 + getMonth();

		// Loops rather than single steps handle any distance. up and down move at most one month.
		while (targetMonth < getYear() * 12 + getMonth())
			previousMonth();
		while (targetMonth > getYear() * 12 + getMonth())
			nextMonth();

		// The day is looked up again in the current month's grid, so row and column can both
		// change.
		selectDay(target.get(Calendar.DAY_OF_MONTH));
		return monthChanged;
	}
}
