/*
 * Holds one weather condition: a numeric code, a description and day/night icon names. The create
 * factory normalizes its inputs, and the public constructor stores them unchanged.
 */
package net.velvero.open;

import android.content.Context;
import android.text.TextUtils;

import net.velvero.dromoris.R;

public class WeatherCondition {

	/**
	 * -1 stays as the code only for an instance made by the private constructor and never assigned
	 * one.
	 */
	public int code = -1;
	public String desc;
	public String dayIcon;
	public String nightIcon;
	
	private WeatherCondition() {
		
	}
		
	public WeatherCondition(int code, String desc, String dayIcon, String nightIcon) {
		super();
		this.code = code;
		this.desc = desc;
		this.dayIcon = dayIcon;
		this.nightIcon = nightIcon;
	}
	
	public static WeatherCondition create(Context ctx, int code, String desc, String dayIcon, String nightIcon) {
		WeatherCondition w = new WeatherCondition();
		w.code = code;
 		w.dayIcon = dayIcon;
 		if (w.dayIcon != null) {
 			// Strips embedded newlines and surrounding whitespace from the icon name.
 			w.dayIcon = w.dayIcon.replaceAll("\n", "").trim();
 		}
		if (TextUtils.isEmpty(nightIcon)) {
 			// With no night icon, the day icon is used for both.
 			w.nightIcon = w.dayIcon;
 		} else {
 			w.nightIcon = nightIcon;
 		}
 		if (TextUtils.isEmpty(desc)) {
 			w.desc = ctx.getString(R.string.weather_unknown);
 		} else {
 			w.desc = desc.trim();
 		}
 		return w;
	}
}
