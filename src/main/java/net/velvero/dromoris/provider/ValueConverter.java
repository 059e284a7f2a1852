/*
 * Turns stored field values into escaped display strings and turns entered text back into stored
 * form, with the conversion chosen by column name. Converters are registered by name in a map, and
 * toString and toBinary look the name up there. When no converter is registered, toString escapes
 * value.toString() and toBinary returns the value as is. Several converters and the fallback reuse
 * a StringBuffer that is cleared before each use, and the result is copied out with toString
 * before the next call. The static escape method works separately on a feed entry's extended
 * fields.
 */
package net.velvero.dromoris.provider;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.util.AddressHelper;
import net.velvero.util.Encoder;
import net.velvero.util.Util;

public class ValueConverter {
	/**
	 * Keyed by column name; registering the same name again through add replaces the earlier
	 * converter.
	 */
	private final HashMap<String, Converter<?, ?>> map = new HashMap<String, Converter<?, ?>>();
	private String mTimeCreated, mTimeModified, mNoAddress;
	private Escaper mEscaper;
	private final StringBuffer buffer = new StringBuffer();
	
	public ValueConverter(Context context, Escaper escaper) {
		mEscaper = escaper;
		mTimeCreated = context.getString(R.string.doc_date_time);
		mTimeModified = context.getString(R.string.doc_date_time_modified);
		mNoAddress = context.getString(R.string.txt_no_address);
		final StringBuffer noteBuffer = new StringBuffer();
		final StringBuffer localityBuffer = new StringBuffer();
		final StringBuffer tagBuffer = new StringBuffer();
		
		// coordinates are stored as integers; shown in degrees rounded to two decimals
		add("data3", new DefaultConverter<Integer>() {
			public String toString(Integer value) {
				// Example: 35123456 times 0.0001 is 3512.3456, which rounds to 3512 and divided by
				// 100 gives "35.12"; null yields an empty string.
				return value == null ? "" : ((Double)(Math.round(value * 0.0001) / 100.0)).toString();
			}
		});
		add("data4", new DefaultConverter<Integer>() {
			public String toString(Integer value) {
				return value == null ? "" : ((Double)(Math.round(value * 0.0001) / 100.0)).toString();
			}
		});
		add("location", new DefaultConverter<String>() {
			public String toString(String value) {
				// Multi-line locations are flattened by turning each newline into a comma, so
				// "Main St\nParis" becomes "Main St,Paris".
				return TextUtils.isEmpty(value) ? "" : value.replace("\n", ",");
			}
		});
		add("created", new DefaultConverter<String>() {
			public String toString(String value) {
				// The value must be a decimal millisecond count; null or non-numeric text makes
				// parseLong throw NumberFormatException, which is not caught here.
				final long time = Long.parseLong(value);
				return String.format(mTimeCreated, Util.date(context, time), Util.time(context, time));
			}
		});
		add("modified", new DefaultConverter<String>() {
			public String toString(String value) {
				final long time = Long.parseLong(value);
				return String.format(mTimeModified, Util.dateShort(context, time), Util.time(context, time));
			}
		});
		add("locality", new DefaultConverter<String>() {
			public String toString(String value) {
				String locality;
				// An empty locality shows the no-address text instead of an empty string.
				if (TextUtils.isEmpty(value)) {
					locality = mNoAddress;
				} else {
					localityBuffer.delete(0, localityBuffer.length());
					mEscaper.escape(value, localityBuffer);
					locality = localityBuffer.toString();
				}
				return locality;
			}
		});
		add("tags", new DefaultConverter<String>() {
			public String toString(String value) {
				// Unlike locality, empty tags give null rather than a placeholder.
				String tags = null;
				if (!TextUtils.isEmpty(value)) {
					tagBuffer.delete(0, tagBuffer.length());
					mEscaper.escape(value, tagBuffer);
					tags = tagBuffer.toString();
				}
				return tags;
			}
		});
		add("address", new AddressConverter(mNoAddress, mEscaper));
		add("note", new DefaultConverter<String>() {
			public String toString(String value) {
				String note = null;
				// Only null gives null; an empty note is still escaped and returns an empty
				// string.
				if (value != null) {
					noteBuffer.delete(0, noteBuffer.length());
					mEscaper.escape(value, noteBuffer);
					note = noteBuffer.toString();
				}
				return note;
			}
		});
	}

	public ValueConverter(Context context) {
		// The default escaping delegates each call to Encoder.escape.
		this(context, new Escaper() {
			@Override
			public void escape(String source, StringBuffer target) {
				Encoder.escape(source, target);
			}
		});
	}
	/**
	 * Rewrites eight extended fields of the entry in place, replacing each with its escaped
	 * content, and returns the same entry so calls can be chained.
	 */
	public static Entry escape(Entry entry) {
		entry.update("note", Encoder.escape(entry.contentOf("note", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("locality", Encoder.escape(entry.contentOf("locality", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("address", Encoder.escape(entry.contentOf("address", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("tags", Encoder.escape(entry.contentOf("tags", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("people", Encoder.escape(entry.contentOf("people", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("weather", Encoder.escape(entry.contentOf("weather", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("track", Encoder.escape(entry.contentOf("track", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		entry.update("alinks", Encoder.escape(entry.contentOf("alinks", "http://schemas.google.com/spreadsheets/2006/extended")), "http://schemas.google.com/spreadsheets/2006/extended");
		return entry;
	}

	public void add(String name, Converter<?, ?> converter) {
		map.put(name, converter);
	}
	public String toString(String name, Object value) {
		Converter<Object, ?> converter;
		String stringValue;
		// A value of the wrong type for the registered converter, such as a String for data3,
		// fails with ClassCastException inside the converter.
		if ((converter = (Converter<Object, ?>) map.get(name)) != null) {
			// The lookup is unchecked.
			stringValue = converter.toString(value);
		} else {
			// Names without a converter are escaped from value.toString(), and null becomes an
			// empty string.
			if (value != null) {
				buffer.delete(0, buffer.length());
				mEscaper.escape(value.toString(), buffer);
				stringValue = buffer.toString();
			} else {
				stringValue = "";
			}
		}
		return stringValue;
	}
	public Object toBinary(String name, Object value) {
		Converter converter = map.get(name);
		// Names without a converter pass the value through unchanged.
		return converter != null ? converter.toBinary(value) : value;
	}
	/**
	 * Implementations append the escaped form of source to target; every caller here clears target
	 * first.
	 */
	public interface Escaper {
		void escape(String source, StringBuffer target);
	}

	public interface Converter<T, R> {
		R toBinary(T value);
		String toString(T value);
	}

	public static abstract class DefaultConverter<T> implements Converter<T, String> {
		/**
		 * The stored form is the value's toString, with null kept as null.
		 */
		public String toBinary(T value) {
			return value != null ? value.toString() : null;
		}
	}

	public static class AddressConverter implements Converter<String, String> {
		private String mNoAddress;
		private Escaper mEscaper;
		final StringBuffer addressBuffer = new StringBuffer();

		public AddressConverter(String noString, Escaper escaper) {
			mNoAddress = noString;
			mEscaper = escaper;
		}

		/**
		 * A stored address is unmarshalled and built into one display line, with the no-address
		 * text as fallback, and then escaped. Any failure is logged and shows the no-address text.
		 */
		public String toString(String value) {
			String address;
			if (TextUtils.isEmpty(value)) {
				address = mNoAddress;
			} else {
				try {
					address = AddressHelper.buildAddressString(AddressHelper.unmarshallAddress(value), mNoAddress);
					addressBuffer.delete(0, addressBuffer.length());
					mEscaper.escape(address, addressBuffer);
					address = addressBuffer.toString();
				} catch (Exception ex) {
					Util.error("Error unmarshalling address", ex);
					address = mNoAddress;
				}
			}
			return address;
		}

		public String toBinary(String value) {
			String address;
			try {
				// Empty input stores null. Otherwise the free text is parsed and marshalled into
				// the stored form, and an IOException also yields null.
				address = !TextUtils.isEmpty(value) ? AddressHelper.marshall(AddressHelper.parse(value)) : null;
			} catch (IOException ex) {
				address = null;
			}
			return address;
		}
	}
}
