/*
 * Estimates the moon's age in days for a calendar date from the year's position modulo 19, a month
 * offset and century corrections. It then maps an age to phases of the nested enum: eight phases
 * in longMoonAge, four in shortMoonAge.
 */
package net.velvero.geo;

import java.util.Calendar;

public class Moon {

	public static final long moonAge(Calendar date) {
		int m = date.get(Calendar.MONTH) + 1;
		int y = date.get(Calendar.YEAR);
		// January and February count as months 13 and 14 of the previous year, which this y-- and
		// the a += 12 below carry out together.
		if (m < 3)
			y--;
		int d = date.get(Calendar.DAY_OF_MONTH);
		double r = 0;
		long a = (long) (y / 19.0);
		r = y / 19.0 - a;
		a = Math.round(r * 209);
		a = a + m;
		if (m < 3)
			a += 12;
		long c = (long) (y / 100.0);
		a += (long) (c / 3.0) + (long) (c / 4.0) + 6 - c;
		r = (a + d) / 30.0;
		r = r - (long) r;
		// r lies in [0,1), so the rounded value is 0 to 30 and the returned age is 1 to 31; 31
		// reads as New in both phase mappings.
		return Math.round(r * 30) + 1;
	}

	/**
	 * Maps an age in days to one of eight phases; ages below 2 or above 29 read as New, and
	 * 24 to 29 as WaningCrescent.
	 */
	public static MoonAge longMoonAge(long moonAge) {
		MoonAge moon = MoonAge.Unknown;
		if (moonAge > 29 || moonAge < 2)
			moon = MoonAge.New;
		else if (moonAge < 7)
			moon = MoonAge.WaxingCrescent;
		else if (moonAge < 9)
			moon = MoonAge.FirstQuater;
		else if (moonAge < 14)
			moon = MoonAge.WaxingGibbous;
		else if (moonAge < 17)
			moon = MoonAge.Full;
		else if (moonAge < 22)
			moon = MoonAge.WaningGibbous;
		else if (moonAge < 24)
			moon = MoonAge.LastQuarter;
		else
			moon = MoonAge.WaningCrescent;
		return moon;
	}

	public static MoonAge shortMoonAge(long moonAge) {
		MoonAge moon = MoonAge.Unknown;
		if (moonAge > 29 || moonAge < 7)
			moon = MoonAge.New;
		else if (moonAge < 15)
			moon = MoonAge.FirstQuater;
		else if (moonAge < 22)
			moon = MoonAge.Full;
		else
			moon = MoonAge.LastQuarter;
		return moon;
	}

	public enum MoonAge {
		Unknown, New, WaxingCrescent, FirstQuater, WaxingGibbous, Full, WaningGibbous, LastQuarter, WaningCrescent
	}
}
