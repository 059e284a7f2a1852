/*
 * Static helpers for an Android app: date and duration formatting, location text, toasts, id
 * parsing, input cleanup, network and package checks, crash dumps and store links, all reporting
 * through a small pluggable logging layer. Most log calls format their message with String.format
 * and pass it to the static logger field, which configureLogging can replace at runtime. The error
 * overloads taking a message plus a throwable, or exactly one format parameter, go straight to the
 * shared extended logger instead. The caller-aware loggers build each tag by walking the stack to
 * the first frame outside Util, and the offset argument picks how many further frames up to name.
 * Location, network and dump helpers catch their own failures and log them rather than throw,
 * returning a label or false where they return anything.
 */
package net.velvero.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members and nested logger types; both logger fields are process-wide, so a
 * configureLogging call changes output for every later log call on any thread.
 */
public class Util {
	public static final String STR_COMMA     = ",";
	public static final String STR_SEMICOLON = ";";
	public static final String STR_SPACE     = " ";
	public  static final String   STR_EMPTY     = "";
	public  static final String   STR_DOT       = ".";
	public static final String STR_SQL_COMMENT = "--";
	
	/**
	 * Placeholder printed by buildCoordinatesText when the fix carries no altitude.
	 */
	public static final String STR_NA = "NA"; 
	
	public static final int FALSE = 0;
	public static final int TRUE  = 1;
	
	/**
	 * Only UNITS_SCALE_IMPERIAL changes behaviour in buildCoordinatesText, so AUTO and METRIC both
	 * print metres there.
	 */
	public static final int UNITS_SCALE_AUTO     = 0;
	public static final int UNITS_SCALE_METRIC   = 1;
	public static final int UNITS_SCALE_IMPERIAL = 2;
	
	public  static boolean DEMO_MODE = false;
	
	public static final int RESULT_LOGIN_FAILED = 0x2;
	public static final int RESULT_SDCARD_FAILED = 0x3;
	
	/**
	 * These are not final and are computed once at class load, so reassigning MINUTE_MSEC later
	 * does not change HOUR_MSEC or FULL_DAY_MSEC.
	 */
	public static long MINUTE_MSEC    = 60 * 1000L;
	public static long HOUR_MSEC      = 60 * MINUTE_MSEC; 
	public static long FULL_DAY_MSEC  = 24 * HOUR_MSEC;
	/**
	 * Used as the whole tag by SimpleLogger and as the prefix of the class-and-method tags built
	 * by the other loggers.
	 */
	public static String LOG_TAG      = "net.velvero.app";
	
	/**
	 * Divisors for the day, hour and minute split in daysHoursMinFrom and extractDaysHoursMinFrom.
	 */
	private final static long daysDiv  = 24 * 3600 * 1000L;
	private final static long hoursDiv = 3600 * 1000L;
	private final static long minDiv   = 60 * 1000L;
	
	/**
	 * Active logger behind info, warn, debug, log and the varargs error; it starts as
	 * SimpleLogger, so debug output is dropped until configureLogging picks another.
	 */
	private static Logger logger  = new SimpleLogger();
	/**
	 * Fixed logger for error(String, Throwable) and error(Throwable, String, Object); case 0 of
	 * configureLogging installs this same instance as logger.
	 */
	private static Logger eLogger = new ExtendedLogger();
	
	/**
	 * Strips the package by cutting after the last dot: "java.lang.String" gives "String", a
	 * nested class keeps its "Outer$Inner" form, a name with no dot comes back whole, and null
	 * gives null.
	 */
	public static String  getClassName(final Class<?> clazz) {
		String name = null;
		if (clazz != null) {
			name = clazz.getName();
			try {
				name = name.substring(name.lastIndexOf(".") + 1);
			}
			catch (Exception ex) { }
		}
		return name;
	}
	
	/**
	 * Null-safe length: null and "" both give 0.
	 */
	public static int length(String str) {
		return (TextUtils.isEmpty(str)) ? 0 : str.length(); 
	}
	
	 /**
	  * Fixed US-locale pattern of day.month.year, 24-hour time and zone, unaffected by device
	  * settings; every call to format shares this one instance.
	  */
	 static private SimpleDateFormat sTechDateTimeFormat = 
					new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z", Locale.US);
	
	/**
	 * Date with year but no weekday, in the device locale and format preferences applied by
	 * DateUtils.
	 */
	public static String dateShort(final Context context, long msSinceEpoch) {
		final int LOCAL_FLAGS =
					 DateUtils.FORMAT_SHOW_DATE 
					| DateUtils.FORMAT_SHOW_YEAR;
		return DateUtils.formatDateTime(context, msSinceEpoch, LOCAL_FLAGS);
	}

	public static String date(final Context context, long msSinceEpoch) {
		final int LOCAL_FLAGS =
					 DateUtils.FORMAT_SHOW_DATE 
					| DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_SHOW_WEEKDAY;
		return DateUtils.formatDateTime(context, msSinceEpoch, LOCAL_FLAGS);
	}

	public static String time(final Context context, final long msSinceEpoch) {
		final int LOCAL_FLAGS =DateUtils.FORMAT_SHOW_TIME;
		return DateUtils.formatDateTime(context, msSinceEpoch, LOCAL_FLAGS);
	}
	
	public static String format(final Date theDate) {
		return sTechDateTimeFormat.format(theDate);
	}
	
	/**
	 * Formats the pieces separately and passes them to format in this fixed order: weekday name,
	 * day of month as int, month name, year as int, time; a format such as "%s %d %s %d, %s" uses
	 * each once, and any markup comes from the caller's format. The Calendar uses the default time
	 * zone, as DateUtils does.
	 */
	public static String formatDateTimeAsHtml(final Context context, 
						final String format,
						final long msSinceEpoch, 
						final boolean abbrev) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(msSinceEpoch);
		// NO_MONTH_DAY and NO_YEAR leave only the month name; abbrev shortens it and, below, the
		// weekday.
		final int LOCAL_FLAGS =
					 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
					| DateUtils.FORMAT_NO_YEAR
					|(abbrev ? DateUtils.FORMAT_ABBREV_MONTH : 0);
		String date_month = DateUtils.formatDateTime(context, 
									msSinceEpoch, LOCAL_FLAGS);

		String date_time = 
				DateUtils.formatDateTime(context, msSinceEpoch
							, DateUtils.FORMAT_SHOW_TIME);
		String date_dayw =
				DateUtils.formatDateTime(context, msSinceEpoch
						,(abbrev ? DateUtils.FORMAT_ABBREV_WEEKDAY : 0)
						| DateUtils.FORMAT_SHOW_WEEKDAY);
				
		return String.format(format,
								date_dayw
								, calendar.get(Calendar.DAY_OF_MONTH)
								, date_month
								, calendar.get(Calendar.YEAR)
								, date_time);
	}

	/**
	 * Example: 90,061,000 ms is 1 day, the 3,661,000 ms left give 1 hour and the 61,000 ms left
	 * give 1 minute; seconds are dropped, not rounded, and negative input gives negative parts.
	 */
	public static String  daysHoursMinFrom(String format, long time_msec) {
		long days  = time_msec / daysDiv;
		long hours = time_msec % daysDiv / hoursDiv;
		long mins  = time_msec % daysDiv % hoursDiv / minDiv;
		return String.format(format, days, hours, mins);
	}
	
	public static String hoursMinSec(String format, long time_msec) {
		long[] values = hoursMinSec(time_msec);
		return String.format(format, values[0], values[1], values[2]);
	}

	/**
	 * Wraps hours to a clock hour: 90,000,000 ms is 90,000 s, 25 hours, reported as 1.
	 */
	public static long[] extractHoursMinSec(long time_msec) {
		long[] values = hoursMinSec(time_msec);
		values[0] = values[0] % 24;
		return values;
	}
	
	/**
	 * Hours are not capped: 3,725,000 ms becomes 3725 s, which is 1 hour, 2 minutes and 5 seconds;
	 * leftover milliseconds are truncated.
	 */
	public static long[] hoursMinSec(long time_msec) {
		long seconds = time_msec / 1000;
		
		long hours   = seconds/60/60;
		long minutes = (seconds % 3600)/60;
		long sec     = (seconds % 3600)%60;
		
		return new long[] {hours, minutes, sec};
	}
	
	/**
	 * Same split as daysHoursMinFrom, returned as {days, hours, minutes} for callers that format
	 * the parts themselves.
	 */
	public static long[] extractDaysHoursMinFrom(long time_msec) {
		long days  = time_msec / daysDiv;
		long hours = time_msec % daysDiv / hoursDiv;
		long mins  = time_msec % daysDiv % hoursDiv / minDiv;
		
		return new long[] {days, hours, mins};
	}
	
	/**
	 * Uses FORMAT_SECONDS, degrees:minutes:seconds, for both coordinates.
	 */
	public static final CharSequence buildCoordinatesText(Location location,
							String noLocationLabel,
							int  unitScale) {
		return buildCoordinatesText(location,
									noLocationLabel,
									Location.FORMAT_SECONDS, 
									unitScale);
	}

	public static final CharSequence buildCoordinatesText(Location location,
												String noLocationLabel,
												int    format,
												int  unitScale) {
		// The default template puts latitude, longitude and altitude on three labelled lines.
		return buildCoordinatesText("latitude: %s\nlongitude: %s\naltitude: %s", 
				location, noLocationLabel, format, unitScale); 
	}
	
	/**
	 * The template receives three %s arguments: latitude, longitude, altitude text.
	 * noLocationLabel is returned when location is null or conversion fails.
	 */
	public static final CharSequence buildCoordinatesText(final String template,
								Location location,
								String   noLocationLabel,
								int     format,
								int unitScale) {
		String coordText = noLocationLabel;
		if (location != null) {
			try {
				CharSequence sAlt = null;
				if (location.hasAltitude()) {
					double altitude = location.getAltitude();
					// 3.28084 feet per metre: 100 m becomes 328.084 and rounds to "328ft"; the
					// other scales give "100m".
					if (unitScale == Util.UNITS_SCALE_IMPERIAL) {
						altitude *= 3.28084d;
						sAlt = String.valueOf(Math.round(altitude)).concat("ft");
					}
					else {
						sAlt = String.valueOf(Math.round(altitude)).concat("m");
					}
				}
				
				coordText = String.format(template, 
										Location.convert(location.getLatitude(), format),
										Location.convert(location.getLongitude(), format),
										sAlt != null ? sAlt : STR_NA);
			}
			catch (Exception ex) {
				// Location.convert rejects out-of-range coordinates or an unknown format with
				// IllegalArgumentException; the error is logged and the label kept.
				error(ex, "Error convertin location: %s ; %s", 
											location.getLatitude(),
											location.getLongitude());
			}
		}
		return coordText;
	}

	/**
	 * Both coordinates in degrees and decimal minutes, joined with " - ".
	 */
	public static final CharSequence buildCoordinatesTextShort(Location location,
			String noLocationLabel) {
		String coordText = noLocationLabel;
		if (location != null) {
			try {
				coordText=Location.convert(location.getLatitude(), Location.FORMAT_MINUTES) 
						+ " - " +
						Location.convert(location.getLongitude(), Location.FORMAT_MINUTES);
			}
			catch (Exception ex) {
				error(ex, "Error convertin location: %s - %s", 
							location.getLatitude(), location.getLongitude());
			}
		}
		return coordText;
	}

	/**
	 * Resource-id overloads resolve the string through the context and delegate; without a
	 * duration LENGTH_SHORT is used.
	 */
	public static void toast(Context context, int resId) {
		toast(context, context.getString(resId));
	}
	
	public static void toast(Context context, int resId, int duration) {
		toast(context, context.getString(resId), duration);
	}

	public static void toast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Traces: 5 gives 4, 7 gives 4 after 8 is halved by the final check, 8 gives 8, 1 gives 1, 0
	 * and any negative give 0. q counts the right shifts until v reaches zero, making q the
	 * highest power of two at or below n and r the next one.
	 */
	public static int getNearestp2(int n) {
		int q = 0;
	    int v = n;
	    int r = 0;
	    if (v >= 0) {
	    	v = n;
	    	while (true) {
	    		if ((v >>= 1) <= 0) {
	    			break;
	    		}
	    		q++;
	    	}
	    	r = 1 << (q + 1);
	    	q = 1 << q;
	    	if ((r - n) > n - q)
	    		r = q;
	    }
	    else {
	    	r = 0;
	    }
	    if (r > n)
	    	r /= 2;
	    return r;
	}
	
	/**
	 * stack[0] is this method, and nested loggers are named Util$..., so every frame whose class
	 * name contains Util's is skipped. Offset 0 returns the first outside frame, offset 1 its
	 * caller; an offset past the stack end falls back to that first frame, and null means no
	 * outside frame was found.
	 */
	private static StackTraceElement getCallingMethod(int offset) {
		StackTraceElement[] stack = (new Exception()).getStackTrace();
		if (stack != null && stack.length > 0) {
			for (int i = 0; i < stack.length; i++) {
				StackTraceElement element = stack[i];
				String className = element.getClassName();
				if (className.indexOf(Util.class.getName()) < 0) {
					if (i + offset < stack.length) {
						element = stack[i + offset];
					}
					return element;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for null or unparsable text, such as " 42" with a space, so an input of "-1"
	 * cannot be told apart from a failure.
	 */
	public static long string2id(String strId) {
		long id = -1;
		if (strId != null) {
			try {
				id = Long.parseLong(strId);
			}
			catch (Exception ex) {
				debug("ID is not long: %s", strId);
				id = -1;
			}
		}
		else {
			id = -1;
		}
		return id;
	}
	
	/**
	 * Formats first, so a message with a literal % needs %% here.
	 */
	public static void info(String format, Object... params) {
		String message = String.format(format, params);
		log(Log.INFO, message, null);
	}
	
	public static void warn(String format, Object... params) {
		String message = String.format(format, params);
		log(Log.WARN, message, null);
	}
	
	public static void warn(Throwable error, String format, Object... params) {
		String message = String.format(format, params);
		log(Log.WARN, message, error);
	}

	public static void error(Throwable error, String format, Object... params) {
		String message = String.format(format, params);
		log(Log.ERROR, message, error);
	}
	
	public static void log(int priority, String message) {
		log(priority, message, null);
	}
	
	public static void log(int priority, String message, Throwable error) {
		log(priority, message, 0, error);
	}
	/**
	 * Bypasses the configured logger and always tags by the calling method.
	 */
	public static void error(String message, Throwable error) {
		eLogger.log(Log.ERROR, message, 0, error);
	}
	
	/**
	 * Java prefers a fixed-arity match, so error(ex, fmt, oneValue) resolves here and uses
	 * eLogger, while two or more values go to the varargs overload and the configured logger.
	 */
	public static void error(Throwable error, String format, Object params) {
		String message = String.format(format, params);
		eLogger.log(Log.ERROR, message, 0, error);
	}
	

	/**
	 * The only public entry that passes a non-zero offset, letting a helper attribute a message to
	 * its own caller.
	 */
	public static void debug(String message, int offset) {
		log(Log.DEBUG, message, offset, null);
	}
	
	public static void debug(String message, Throwable error) {
		log(Log.DEBUG, message, 0, error);
	}

	/**
	 * A call with no parameters binds to debug(String) instead, so an unformatted message may
	 * contain %.
	 */
	public static void debug(String message, Object...params) {
		message = String.format(message, params);
		debug(message, 0);
	}

	public static void debug(String message) {
		debug(message, 0);
	}

	/**
	 * Every path except the two eLogger error overloads ends here.
	 */
	public static void log(int priority, String message, int offset, Throwable error) {
		logger.log(priority, message, offset, error);
	}

	/**
	 * 0 and any unknown value install the caller-tagging logger with debug output, 1 a fixed-tag
	 * or caller-tagged simple logger depending on the flag, 2 the logger that keeps only errors
	 * and warnings.
	 */
	public static void configureLogging(int opt, boolean firebase) {
		switch (opt) {
			case 0:
	    		logger = eLogger;
	    	break;
			case 1:
	    		if (firebase) {
		    		logger = new SimpleLoggerExt();
	    		}
	    		else {
	    			logger = new SimpleLogger();
	    		}
	    	break;
			case 2:
	    		logger = new NoLogger();
	    	break;
    		default:
	    		logger = eLogger;
    	}
    	// Logged through the new logger, so the level change is visible even under NoLogger, which
    	// keeps warnings.
    	Util.warn("Logger is configured for level %s", opt);
	}
	
	public static void sleep_sec(int sec) {
		// Multiplying by 1000L keeps the arithmetic in long.
		sleep_msec(sec * 1000L);
	}
	
	public static void sleep_msec(long msec) {
		try {
			Thread.sleep(msec);
		}
		catch (InterruptedException e) {
			// Interruption is logged and the method returns normally, possibly before msec has
			// passed.
			Util.debug(">>>>> Interrupted sleep !");
		}
	}
	
    /**
     * Example: an IOException with message "x" gives "IOException: x"; a null message prints as
     * "null".
     */
    public static final String getDisplayRepresentation(Throwable error) {
   		String errorName = error.getClass().getName();
		errorName = errorName.substring(errorName.lastIndexOf(".") + 1);
		return errorName + ": " + error.getLocalizedMessage();
    }

	/**
	 * Input must be non-null. Each control character becomes ";", a semicolon with surrounding
	 * spaces becomes ", ", and comma runs collapse: "a\n\nb" becomes "a;;b", then "a, , b", then
	 * "a, b".
	 */
	public static String cleanInput(String input) {
		input = input.trim();
		input = input.replaceAll("[\n\t\\x0B\f\r]+?", STR_SEMICOLON);
		input = input.replaceAll("[ ]{0,};[ ]{0,}", ", ");
		input = input.replaceAll("[ ]{0,}[,]{1,}[ ]{0,}[,]{1,}[ ]{0,}", ", ");
		return input;
	}
		
    /**
     * Pairs by index; a duplicate name keeps the later value, and unequal lengths are rejected
     * before anything is stored.
     */
    public static Map<String, String> mapArrays(final String[] names,
                final String[] values) {
        if (names.length != values.length)
            throw new IllegalArgumentException("Array's sizes are incorrect");
        Map<String, String> values_map = new HashMap<String, String>(names.length);
        for (int idx = 0; idx < names.length; idx++) {
            values_map.put(names[idx], values[idx]);
        }
        return values_map;
    }
    
    /**
     * MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, the ones an
     * implicit startActivity can launch.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final int DEFAULTA_FLAG = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, DEFAULTA_FLAG);
        return list != null && list.size() > 0;
    }
    
    /**
     * True while the active network is connected or still connecting; a missing service, no active
     * network or any exception gives false.
     */
    public static boolean isOnline(Context context) {
    	boolean isOnline = false;
    	try {
	        ConnectivityManager manager = 
	        			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (manager != null) {
	        	NetworkInfo info = manager.getActiveNetworkInfo();
	        	if (info != null) {
	        		isOnline = manager.getActiveNetworkInfo().isConnectedOrConnecting();
	        	}
	        }
    	}
    	catch (Exception ex) {
    		Util.warn(ex, "Error obtainning network status");
    	}
		if (!isOnline) {
			debug("Device is not online");
		}
        return isOnline;
    }

    /**
     * Looks only at the Wi-Fi network, so a device online over mobile data still returns false
     * here.
     */
    public static boolean isOnWIFI(Context context) {
    	boolean isOnline = false;
    	try {
	        ConnectivityManager manager = 
	        			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (manager != null) {
	        	NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        	if (info != null) {
	        		isOnline = info.isConnectedOrConnecting();
	        	}
	        }
    	}
    	catch (Exception ex) {
    		Util.warn(ex, "Error obtainning network status");
    	}
		if (!isOnline) {
			Util.debug("Device is not online");
		}
        return isOnline;
    }
    
    /**
     * Receives an already formatted message; offset is passed through to stack lookup by loggers
     * that name the caller.
     */
    public static interface Logger {
    	void log(int Priority, String format, int offset, Throwable ex);
    }
    
    /**
     * Drops all but ERROR and WARN, and writes both at error level under a tag built from the
     * calling class and method.
     */
    public static class NoLogger implements Logger {
		@Override
		public void log(int priority, String format, int offset, Throwable ex) {
			if (priority == Log.ERROR || priority == Log.WARN) {
				StackTraceElement element = getCallingMethod(offset);
				String className = element.getClassName();
				className = Util.LOG_TAG + className.substring(className.lastIndexOf("."));
				className += ":" + element.getMethodName();
				if (element != null) {
					if (ex != null) {
						Log.e(className, format, ex);
					}
					else {
						Log.e(className, format);
					}
				}
			}
		}
    }
    
    /**
     * Uses the fixed LOG_TAG and ignores offset, so no stack walk is made.
     */
    public static class SimpleLogger implements Logger {
		@Override
		public void log(int priority, String format, int offset, Throwable ex) {
			String className = LOG_TAG;
			logImpl(priority, className, format, offset, ex);
		}
    	
		/**
		 * ERROR, WARN and VERBOSE keep their level and throwable; DEBUG is dropped; INFO and any
		 * other priority go to info without the throwable.
		 */
		public void logImpl(int priority, String className, String format, int offset, Throwable ex) {
			switch (priority) {
			case Log.ERROR:
				if (ex != null) {
					Log.e(className, format, ex);
				}
				else {
					Log.e(className, format);
				}
				break;
			case Log.WARN:
				if (ex != null) {
					Log.w(className, format, ex);
				}
				else {
					Log.w(className, format);
				}
			break;
			case Log.VERBOSE:
				if (ex != null) {
					Log.v(className, format, ex);
				}
				else {
					Log.v(className, format);
				}
			break;
			case Log.DEBUG:
				// debug messages are suppressed by this logger
			break;
			default:
				Log.i(className, format);
			}
		}
    }

    /**
     * Tag example: a call from method onCreate of class net.velvero.ui.Main gives
     * "net.velvero.app.Main:onCreate". Nothing is logged when no caller frame is found; debug
     * output is kept.
     */
    public static class ExtendedLogger implements Logger {
		@Override
		public void log(int priority, String format, int offset, Throwable ex) {
				StackTraceElement element = getCallingMethod(offset);
				if (element != null) {
					String className = element.getClassName();
					className = LOG_TAG + className.substring(className.lastIndexOf("."));
					className += ":" + element.getMethodName();
					switch (priority) {
					case Log.ERROR:
						if (ex != null) {
							Log.e(className, format, ex);
						}
						else {
							Log.e(className, format);
						}
						break;
					case Log.WARN:
						if (ex != null) {
							Log.w(className, format, ex);
						}
						else {
							Log.w(className, format);
						}
					break;
					case Log.VERBOSE:
						if (ex != null) {
							Log.v(className, format, ex);
						}
						else {
							Log.v(className, format);
						}
					break;
					case Log.DEBUG:
						if (ex != null) {
							Log.d(className, format, ex);
						}
						else {
							Log.d(className, format);
						}
					break;
					default:
						Log.i(className, format);
					}
				}
		}
    	
    }

	/**
	 * Tags like ExtendedLogger but falls back to LOG_TAG when no caller frame is found, and
	 * inherits logImpl, so debug output is still dropped.
	 */
	public static class SimpleLoggerExt extends SimpleLogger {
		@Override
		public void log(int priority, String format, int offset, Throwable ex) {
			StackTraceElement element = getCallingMethod(offset);
			String className  = LOG_TAG;
			if (element != null) {
				className = element.getClassName();
				className = LOG_TAG + className.substring(className.lastIndexOf("."));
				className += ":" + element.getMethodName();
			}
			logImpl(priority, className, format, offset, ex);
		}
}
    
    /**
     * Writes a timestamped header and the stack trace; failures while writing are logged, not
     * thrown.
     */
    public static final void dump(final Context context, 
			Thread thread, Throwable ex, OutputStream os) {
		PrintStream stream = null;
		try {
			stream = new PrintStream(os);
			
			long ts = System.currentTimeMillis();
			String when = date(context, ts) + " " + Util.time(context, ts);

			stream.print("Unexpected error occured at " + when + "\n\n"); 
			ex.printStackTrace(stream);
		}
		catch (Throwable unexpected) {
			Util.error("Error dumping stack trace", unexpected);
		}
		finally {
			// Closing the PrintStream also closes os.
			IO.close(stream);
		}
    }

	/**
	 * The file is deleted first so each dump starts fresh; the inner dump closes the stream before
	 * os is closed here.
	 */
	public static final void dump(final Context context, 
			Thread thread, Throwable ex, File unhandledFile) {
		OutputStream os = null;
		try {
			IO.deleteResource(unhandledFile);
			os = new FileOutputStream(unhandledFile);
			dump(context, thread, ex, os);
		}
		catch (Throwable unexpected) {
			Util.error("Error dumping stack trace", unexpected);
		}
		finally {
			IO.close(os);
		}
    }

	/**
	 * Same header as the crash dump, followed by the given text instead of a stack trace.
	 */
	public static final void dump(final Context context, 
			String log, OutputStream os) {
		PrintStream stream = null;
		try {
			stream = new PrintStream(os);
			
			long ts = System.currentTimeMillis();
			String when = date(context, ts) + " " + Util.time(context, ts);

			stream.print("Unexpected error occured at " + when + "\n\n"); 
			stream.print(log);
		}
		catch (Throwable unexpected) {
			Util.error("Error dumping stack trace", unexpected);
		}
		finally {
			IO.close(stream);
		}
    }

	/**
	 * Returns -1 when the app's own package cannot be found.
	 */
	public static final int getVersion(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Util.error( 
				"Error obtaining application version", e);
			return -1;
		}
		return packageInfo.versionCode;
	}

	/**
	 * Any exception, including the NameNotFoundException thrown for a missing package, counts as
	 * not installed.
	 */
	public static boolean isInstalled (Context context, String pgkId) {
		boolean isInstalled = true;
		PackageManager pckManager = context.getPackageManager();
		PackageInfo pckInfo;
		try {
			pckInfo = pckManager
						.getPackageInfo(pgkId, PackageManager.GET_ACTIVITIES);
			if (pckInfo == null || pckInfo.applicationInfo == null) {
				isInstalled = false;
			}
		}
		catch (Exception ex) {
			Util.warn("Contacts: Error obtaining package information", ex);
			isInstalled = false;
		}
		return isInstalled;
	}
	
    /**
     * Tries the market: scheme first; NEW_TASK lets a non-activity context start it.
     */
    public static void runPlayStore(final Context context, final String packageName) {
        Intent goToMarket = new Intent();
        goToMarket.setAction(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse("market://details?id=" + packageName));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		try {
	        context.startActivity(goToMarket);
		}
		catch (Exception ex) {
            Util.error("Error starting Android Market activity", ex);
            
            // Fallback for when no app handles the market: link.
            Intent webBrouser = new Intent();
            webBrouser.setAction(Intent.ACTION_VIEW);
            webBrouser.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // createChooser returns a new Intent, so the flags are added again on it; this second
            // startActivity is not caught, so its failure reaches the caller.
            webBrouser = Intent.createChooser(webBrouser, null);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(webBrouser);
		}
    }
    
    /**
     * Same market-then-web fallback as runPlayStore, but opens a publisher search instead of one
     * app page.
     */
    public static void advertise(final Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        goToMarket.setData(Uri.parse("market://search?q=pub:Sample Publisher"));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
	        context.startActivity(goToMarket);
		}
		catch (Exception ex) {
            Util.error("Error starting Android Market activity", ex);
            
            Intent webBrouser = new Intent();
            webBrouser.setAction(Intent.ACTION_VIEW);
            webBrouser.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Publisher"));
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webBrouser = Intent.createChooser(webBrouser, null);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(webBrouser);
		}
    }

    /**
     * Behaves like runPlayStore: the app's store page, with the web page through a chooser if the
     * market: link cannot be opened.
     */
    public static void advertise(final Context context, final String packageName) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        
        goToMarket.setData(Uri.parse("market://details?id=" + packageName));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
	        context.startActivity(goToMarket);
		}
		catch (Exception ex) {
            Util.error("Error starting Android Market activity", ex);
            
            Intent webBrouser = new Intent();
            webBrouser.setAction(Intent.ACTION_VIEW);
            webBrouser.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webBrouser = Intent.createChooser(webBrouser, null);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            webBrouser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(webBrouser);
		}
    }
}
