/*
 * Gathers diagnostic text (logcat output, cursor and intent dumps, app and device details), writes
 * it into files in a shared log folder, and builds a send intent that attaches those files. The
 * folder is held in one static field that every method reads through getFilesDir, so a setFilesDir
 * call redirects all later dumps and reports. The dump methods and getIntent find their files only
 * by the fixed names dump.txt and report.log.txt, so those names must match across methods.
 */
package net.velvero.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import net.velvero.commons.R;

public class SystemLog {
	/**
	 * Defaults to "temp" under external storage until setFilesDir replaces it.
	 */
	private static File filesDir = new File(
			Environment.getExternalStorageDirectory() + File.separator + "temp");
	public final static int MAX_LOG_MESSAGE_LENGTH = 200000;
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * Reads only the row the cursor is on and does not move the cursor.
	 */
	public static String dumpCursor(Cursor c) {
		if (c != null) {
			int count = c.getColumnCount();
			StringBuffer buffer = new StringBuffer("Cursor at ")
					.append(c.getPosition()).append(" from ")
					.append(c.getCount()).append(": ");
			for (int i = 0; i < count; i++) {
				String value = c.getString(i);
				String name = c.getColumnName(i);
				buffer.append(name).append("=").append(value).append("; ");
			}
			return buffer.toString();
		} else {
			return "Cursor <NULL>";
		}
	}

	public static String dumpIntent(Intent intent) {
		StringBuffer buffer = new StringBuffer();
		if (intent == null) {
			buffer.append("Intent: <NULL>");
		} else {
			buffer.append(intent.toString());
			if (intent.getComponent() != null) {
				buffer.append(" @ ").append(
						intent.getComponent().getPackageName());
			}
			Bundle extras = intent.getExtras();
			if (extras != null) {
				buffer.append(" [ ");
				try {
					for (String name : extras.keySet()) {
						buffer.append(name).append("=")
								.append(extras.get(name)).append("; ");
					}
				} catch (Exception ex) {
					buffer.append("<E:").append(ex.getMessage())
							.append(">; ");
				}
				buffer.append(" ]");
			}
		}
		return buffer.toString();
	}

	/**
	 * A null path or an IOException leaves the current folder in place; the folder in use is
	 * returned either way.
	 */
	public static File setFilesDir(File path) {
		if (path != null) {
			try {
				path.mkdirs();
				filesDir = new File(path.getCanonicalPath());
			} catch (IOException e) {
				Util.warn(e, "Error setting system log folder");
			}
		}

		return filesDir;
	}

	/**
	 * The folder is created on every call, so callers can write into it right away.
	 */
	public static File getFilesDir() {
		filesDir.mkdirs();
		return filesDir;
	}

	public static String getVersionNumber(Context context) {
		String version = "?";
		try {
			PackageInfo packagInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Gives text such as "2.1 [21]", or "?" when the package lookup fails.
			version = String.format("%s [%s]", packagInfo.versionName,
					packagInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static ApplicationInfo getApplicationInfo(Context context) {
		ApplicationInfo info = null;
		try {
			PackageInfo packagInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			info = packagInfo.applicationInfo;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info;
	}

	public static String getApplicationName(Context context) {
		CharSequence result = null;
		ApplicationInfo info = getApplicationInfo(context);
		if (info != null) {
			PackageManager pm = context.getPackageManager();
			result = pm.getApplicationLabel(info);
		}
		// "NA" stands in when the package info or its label cannot be found.
		return result == null ? "NA" : result.toString();
	}

	public static StringBuilder collect(Context context,
			ArrayList<String>... params) {
		StringBuilder log = new StringBuilder();
		try {
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			// -d dumps the buffer and exits, -vtime adds timestamps, and *:D keeps debug level and
			// above.
			commandLine.add("-d");
			commandLine.add("-vtime");
			commandLine.add("*:D");

			// Only the first argument list is used; any further lists are ignored.
			ArrayList<String> arguments = ((params != null && params.length > 0) ? params[0]
					: null);
			if (arguments != null) {
				commandLine.addAll(arguments);
			}

			Process process = Runtime.getRuntime().exec(
					commandLine.toArray(new String[0]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append(LINE_SEPARATOR);
			}

			// Standard error is read only after standard output reaches its end.
			bufferedReader = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append(LINE_SEPARATOR);
			}
		} catch (IOException e) {
			Util.error("Error collecting log", e);
		}

		// Keeps the newest text, so a 250000-character log loses its first 50000 characters.
		int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
		if (keepOffset > 0) {
			log.delete(0, keepOffset);
		}

		// Each insert goes at index 0, so the inserts run in reverse; the result is two
		// separators, the device info, two separators, then the log.
		log.insert(0, LINE_SEPARATOR);
		log.insert(0, LINE_SEPARATOR);
		log.insert(0, getDeviceInformation(context));
		log.insert(0, LINE_SEPARATOR);
		log.insert(0, LINE_SEPARATOR);

		return log;
	}

	public static String getDeviceInformation(Context context) {
		String version = getVersionNumber(context);
		String model = new StringBuilder().append(android.os.Build.MANUFACTURER)
				.append(" (model: ").append(android.os.Build.MODEL)
				.append(",  product: ").append(android.os.Build.PRODUCT)
				.append(", device: ").append(android.os.Build.DEVICE)
				.append(", CPU: ").append(android.os.Build.CPU_ABI)
				.append(", brand: ").append(android.os.Build.BRAND)
				.append(")").toString();

		// The device_info resource is filled with five arguments in order: app name, version,
		// model, OS release and build display.
		StringBuffer buffer = new StringBuffer(context.getString(
				R.string.device_info, getApplicationName(context), version,
				model, android.os.Build.VERSION.RELEASE,
				android.os.Build.DISPLAY));

		buffer.append("\n Locale: ")
				.append(Locale.getDefault().getLanguage()).append("-")
				.append(Locale.getDefault().getCountry());

		return buffer.toString();
	}

	public static File dump(Context context, Thread thread, Throwable ex) {
		File file;
		try {
			// Overwrites any earlier dump.txt; getIntent attaches this file when it exists. On any
			// failure null is returned.
			String name = getFilesDir() + File.separator + "dump.txt";
			Util.dump(context.getApplicationContext(), thread, ex,
					new BufferedOutputStream(new FileOutputStream(name)));
			file = new File(name);
		} catch (Exception e) {
			Util.error("Error openning dump file", e);
			file = null;
		}
		return file;
	}

	public static File dump(Context context, String log) {
		File file;
		try {
			// Uses the same report.log.txt name that getIntent writes and attaches.
			String name = getFilesDir() + File.separator + "report.log.txt";
			Util.dump(context.getApplicationContext(), log,
					new BufferedOutputStream(new FileOutputStream(name)));
			file = new File(name);
		} catch (Exception e) {
			Util.error("Error openning dump file", e);
			file = null;
		}
		return file;
	}

	public static Intent getIntent(Context context, String log, String email) {
		File f = null;
		String reportFile = getFilesDir() + File.separator + "report.log.txt";

		if (log != null) {
			OutputStreamWriter out = null;
			try {
				out = new OutputStreamWriter(new BufferedOutputStream(
						new FileOutputStream(reportFile)));
				out.write(log);
				out.flush();
				f = new File(reportFile);
				// Clearing log after a successful write keeps it from also being put inline in the
				// message text below.
				log = null;
			} catch (Exception ex) {
				f = null;
				Util.error("Error generating report file", ex);
			} finally {
				IO.close(out);
			}
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);

		ArrayList<Uri> fileUris = new ArrayList<Uri>(2);
		String name = null;
		try {
			// A crash dump from an earlier dump call is attached if it is still on disk.
			name = getFilesDir() + File.separator + "dump.txt";
			File dump = new File(name);
			if (dump.exists()) {
				fileUris.add(Uri.fromFile(dump));
			}
		} catch (Exception e) {
			Util.warn("Error reading dump file %s", name);
		}

		String subject = context.getString(R.string.app_error,
				SystemLog.getApplicationName(context),
				getVersionNumber(context));

		// fall back to a report file left over from an earlier call
		if (f == null && reportFile != null) {
			f = new File(reportFile);
			if (f.exists() == false)
				f = null;
		}

		// With a report file the body holds only the subject and device info. If no file exists
		// but the write failed, the log is put inline instead. If there is neither, no body text
		// is set.
		if (f != null) {
			f.renameTo(new File(getFilesDir() + File.separator
					+ "report.log.txt"));
			fileUris.add(Uri.fromFile(f));

			intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(
					subject).append("\n\n").append(getDeviceInformation(context))
					.toString());
		} else if (log != null) {
			intent.putExtra(Intent.EXTRA_TEXT,
					new StringBuilder().append(getDeviceInformation(context))
							.append("\n\n").append(log).toString());
		}
		// The list can be empty when neither file exists.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

		return intent;
	}
}
