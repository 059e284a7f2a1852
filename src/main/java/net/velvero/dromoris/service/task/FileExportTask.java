/*
 * Exports every memo, or the filtered set, to one temporary file in three parts: a header asset,
 * then one rendered copy of a template asset per memo row in creation order, then a footer asset.
 * Each `<%name%>` placeholder in the template is filled from the row's column. The value passes
 * through the per-field converters registered in the constructor and then through the subclass's
 * escape. The rendered row goes through encode and may be followed by the memo's images.
 * Subclasses supply escape, encode and writeImage, which together fix the output format. Observers
 * follow progress through a single shared SyncEvent whose progress field is changed before each
 * notification.
 */
package net.velvero.dromoris.service.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

import net.velvero.commons.contacts.Contact;
import net.velvero.commons.music.Track;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.provider.ValueConverter;
import net.velvero.dromoris.util.Filter;
import net.velvero.dromoris.util.Utility;
import net.velvero.gdata.SyncEvent;
import net.velvero.geo.Moon;
import net.velvero.geo.WeatherData;
import net.velvero.util.IO;
import net.velvero.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class FileExportTask extends Observable implements ExportTask {
	protected File output;
	protected boolean errorsDetected = false;

	protected String headerAssetName;
	protected String templateAssetName;
	protected String footerAssetName;
	private ValueConverter valueConverter;
	protected boolean includeImages;
	
	/**
	 * Every notification passes this same instance, so observers must read progress when notified,
	 * not keep the event for later.
	 */
	private final SyncEvent<String> mEvent = new SyncEvent<String>(SyncEvent.EventType.INFO, this);
	
	/**
	 * Replaced in the constructor by the track_name resource and filled with title, album and
	 * artist, in that order.
	 */
	private String mTrackName = "%s from %s by %s";

	public FileExportTask(Context context, String header, String template, String footer, boolean includeImages)
			throws IOException {
		final Context ctx = context.getApplicationContext();
		mTrackName = ctx.getString(R.string.track_name);
		// Values pass through unchanged and null adds nothing; the real escaping is left to the
		// subclass's escape at render time.
		valueConverter = new ValueConverter(context, new ValueConverter.Escaper() {
			@Override
			public void escape(String value, StringBuffer buffer) {
				if (value != null) {
					buffer.append(value);
				}
			}
		});

		valueConverter.add("weather", new ValueConverter.DefaultConverter<String>() {

			@Override
			public String toString(String enconded) {
				// A memo without weather renders as an empty string rather than failing the
				// unmarshalling.
				if (enconded == null)
					return "";
				WeatherData w = WeatherData.unmarshall(enconded);
				// Imperial units when the scale says so; semicolons in the details become comma
				// separators.
				String details = w.getWeatherDetails(Utility.weatherScale == Utility.UNITS_SCALE_IMPERIAL).replace(";", ", ");
				return String.format("%s, %s", w.getWeatherConditions(), details);
			}
		});

		valueConverter.add("track", new ValueConverter.DefaultConverter<String>() {

			@Override
			public String toString(String value) {
				Track t = Track.createFrom(value);
				// Values that Track.createFrom cannot read render as an empty string.
				return t == null ? "" : String.format(mTrackName, t.title, t.album, t.artist);
			}

		});
		
		valueConverter.add("people", new ValueConverter.DefaultConverter<String>(){

			@Override
			public String toString(String value) {
				// Empty or malformed JSON renders as an empty string, so one bad row does not
				// abort the export.
				if (TextUtils.isEmpty(value)) return "";
				try {
					JSONArray array = new JSONArray(value);
					return Contact.toSpanned(array).toString();
				} catch (JSONException ex) {
					return "";
				}
			}
			
		});

		valueConverter.add("data5",new ValueConverter.DefaultConverter<String>() {

			@Override
			public String toString(String value) {
				// A stored value of "1234.6" renders as "alt: 1235m"; an empty or non-numeric
				// value renders as an empty string.
				if (TextUtils.isEmpty(value)) return "";
				try {
					double val = Double.parseDouble(value);
					StringBuilder sb = new StringBuilder();
					sb.append("alt: ").append(Math.round(val)).append("m");
					return sb.toString();
				} catch (Exception e) {
					;
				}
				return "";
			}

		});

		valueConverter.add("moon",new ValueConverter.DefaultConverter<String>() {

			@Override
			public String toString(String text) {
				// execute feeds this converter the created column, so the text is a timestamp in
				// milliseconds; it returns null when parsing fails or moon phases are switched
				// off.
				Long value = null;
				try {
					value = Long.parseLong(text);
				} catch (Exception e) {
					;
				}
				if (value != null) {
					if (Utility.showMoonPhase) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(value);
						final Moon.MoonAge age = Moon.longMoonAge(Moon.moonAge(c));
						return ctx.getString(Utility.getMoonNameResource(age));
					}
				}
				return null;
			}

		});
		
		valueConverter.add("locality", new ValueConverter.DefaultConverter<String>(){

			@Override
			public String toString(String text) {
				return TextUtils.isEmpty(text) ? "unknown" : text;
			}
			
		});

		this.headerAssetName = header;
		this.templateAssetName = template;
		this.footerAssetName = footer;
		this.includeImages = includeImages;
		// The file name is fixed, and execute opens it in "w" mode, so each export overwrites the
		// previous one.
		this.output = new File(new StringBuilder(String.valueOf(App.getTempFolder()))
				.append(File.separator).append("Memoires.tmp").toString());
	}

	@Override
	public Uri execute(Context context, DataStoreManager store, Filter filter) {
		BufferedOutputStream output;
		try {
			output = new BufferedOutputStream(context.getContentResolver()
					.openOutputStream(Uri.fromFile(this.output), "w"));
		} catch (FileNotFoundException ex) {
			Util.error("Error openning file for output", ex);
			return null;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored selection of "0" exports everything, so any filter passed in is dropped.
		int exporttype = Integer.parseInt(sp.getString(
				context.getString(R.string.key_sync_selection), "0"));
		if (exporttype == 0)
			filter = null;
		Uri uri;
		
		if (filter == null) {
			uri = Memories.Memo.CONTENT_URI;
		} else {
			uri = filter.updateUri(Memories.Memo.CONTENT_URI);
		}

		Cursor cursor = store.query(context, uri,
				Memories.Memo.PROJECTION, "created ASC");
		
		int amount = cursor.getCount();

		try {
			writerHeader(context, output);
			StringBuffer template = getTemplate(context);

			Map<String,Integer> map = DataStoreManager.getFieldMap(cursor, Memories.Memo.PROJECTION);
			
			// Observable ignores notifyObservers unless setChanged was called first, which is why
			// each notification is preceded by it.
			setChanged();
			mEvent.progress = 1f;
			notifyObservers(mEvent);
			
			// These coordinate columns feed the "location" placeholder instead of its own column.
			int lat_idx = cursor.getColumnIndex("data3");
			int lon_idx = cursor.getColumnIndex("data4");
			
			while (cursor.moveToNext()) {
				int start = 0;
				// Each row starts from a fresh copy, so the template itself keeps its
				// placeholders.
				StringBuffer result = new StringBuffer(template.toString());
				// replace each <%name%> placeholder with the converted column value
				while (true) {
					int idx = result.indexOf("<%", start);
					if (idx < 0) {
						break;
					}
					start = result.indexOf("%>", idx) + 2;
					if (start <= 0) {
						break;
					}
					// For "<%weather%>" this yields "weather", the key used for both the column
					// map and the converter.
					String name = result.substring(idx + 2, start - 2);
					Integer col_idx = map.get(name); 
					// The moon phase is computed from the creation time, so it reads the created
					// column.
					if ("moon".equals(name)) {
						col_idx = map.get("created");
					}
					String value = null;
					if (col_idx != null) {
						if ("location".equals(name)) {
							// Both coordinates must be present; for example a stored 48137154
							// becomes 481371.54, rounds to 481372 and gives 48.1372. The
							// placeholder name must also be in the column map, or col_idx is null
							// and this branch is skipped.
							if (!cursor.isNull(lat_idx) && !cursor.isNull(lon_idx)) {
								// The stored int is in millionths of a degree; it is rounded to
								// ten-thousandths, so results are multiples of 0.0001.
								double lat = Math.round(cursor.getInt(lat_idx) * 0.01) / 10000.0;
								double lon = Math.round(cursor.getInt(lon_idx) * 0.01) / 10000.0;
								StringBuilder sb = new StringBuilder();
								sb.append(lat).append(", ").append(lon);
								value = sb.toString();
							}
						} 
						// For any other name, or a location without both coordinates, the raw
						// column string is used.
						if (value == null && !cursor.isNull(col_idx)) {
							value = cursor.getString(col_idx);
						}
					}
					// The converter result may be null, for example from the moon converter, and
					// escape receives it as such.
					value = escape(valueConverter.toString(name,value));
					result.replace(idx, start, value);
					// Scanning resumes after the inserted text, so placeholder-like text inside a
					// value is never expanded again.
					if (value != null)
						start = idx + value.length();
					else
						start = idx;
				}
				// The template was joined into a single line, so this newline is the only line
				// break after each row.
				output.write(encode(result.append("\n")).getBytes());
				
				long memoId = cursor.getLong(map.get("_id"));
				// A negative count means image export failed. The error resource is used as a
				// format string and receives the converted created value, which identifies the
				// memo inside an HTML-style comment.
				if (writeImages(context, store, output, memoId) < 0) {
					StringBuilder sb = new StringBuilder("<!-- ");
					sb.append(context.getString(R.string.img_export_error)).append(" !-->");
					String value = valueConverter.toString("created", cursor.getString(map.get("created")));
					byte[] error = String.format(sb.toString(),value).getBytes();
					output.write(error);
					errorsDetected = true;
				}
				
				setChanged();
				// The value is a percentage; for the third of 8 rows, 100 × 3 / 8 = 37.5, which
				// rounds to 38.
				mEvent.progress = (Math.round(100 * (cursor.getPosition() + 1) / (float)amount));
				notifyObservers(mEvent);
			}
			writerFooter(context, output);
			Util.info("Memories have been exported");
		} catch (Exception e) {
			Util.error("Error exporting memories", e);
			return null;
		} finally {
			// Runs on every path, including the early return after an exception, so both the
			// stream and the cursor are released.
			IO.close(output);
			if (cursor != null) {
				cursor.close();
			}
		}

		return Uri.fromFile(this.output);
	}

	/**
	 * Returns 0 when images are disabled, the number written otherwise, and -1 after logging any
	 * exception instead of rethrowing it.
	 */
	protected int writeImages(final Context context, DataStoreManager store, OutputStream output, long memoId) throws IOException {
		if (!includeImages) return 0;

		Cursor cursor = store.getImages(context, memoId, PROJECTION, null, null);

		try {
			final int idIdx = cursor.getColumnIndex("_id");
			final int uriIdx = cursor.getColumnIndex("uri");
			final int wIdx = cursor.getColumnIndex("data1");
			final int hIdx = cursor.getColumnIndex("data2");
			final int urlIdx = cursor.getColumnIndex("data3");
			final int idxDescription = cursor.getColumnIndex("data4");

			int count = 0;
			while (cursor.moveToNext()) {
				// data1 and data2 go to the constructor, data3 becomes picasaUrl and data4 the
				// description.
				Memories.Attachement image = new Memories.Attachement(cursor.getLong(idIdx), Uri.parse(cursor.getString(uriIdx)), cursor.getInt(wIdx), cursor.getInt(hIdx));
				image.description = cursor.getString(idxDescription);
				image.picasaUrl = cursor.getString(urlIdx);
				writeImage(context, output, image);
				count++;
			}
			return count;
		} catch (Exception ex) {
			Util.error("Error exporting images", ex);
			return -1;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Columns are looked up by name in writeImages, so the order here does not matter.
	 */
	final String[] PROJECTION = 
	{
			"_id",
			"uri",
			"data1", 
			"data2",
			"data4",
			"data3"
	};

	abstract protected void writeImage(final Context context, OutputStream output, Memories.Attachement image)
			throws IOException;

	/**
	 * Tries a language-specific asset first: for "header.html" with a German locale it opens
	 * "header_de.html" and falls back to "header.html" if that is missing. A dot at position 0 is
	 * not treated as an extension, and if the fallback is also missing its IOException reaches the
	 * caller.
	 */
	private InputStream openAsset(Context context, String assetName) throws IOException {
		AssetManager assets = context.getAssets();
		InputStream input = null;
		int idx = assetName.lastIndexOf(".");
		String ext = null;
		if (idx > 0) {
			ext = assetName.substring(idx);
			assetName = assetName.substring(0, idx);
		}
		StringBuilder l10nAsset = new StringBuilder(assetName).append("_").append(Locale.getDefault().getLanguage());
		if (ext != null) {
			l10nAsset.append(ext);
		}
		try {
			input = assets.open(l10nAsset.toString());
		} catch (IOException ex) {
			Util.warn(new StringBuilder(l10nAsset).append(" not found. Default localization is used").toString(), ex);
		}
		if (input == null) {
			StringBuilder asset = new StringBuilder(assetName);
			if (ext != null) {
				asset.append(ext);
			}
			input = assets.open(asset.toString());
		}
		return input;
	}

	/**
	 * Copies the asset line by line, dropping blank lines and ending each kept line with a
	 * newline, then adds one extra newline after the block.
	 */
	private void writeContent(Context context, String assetName, OutputStream output) throws IOException {
		InputStream input = openAsset(context, assetName);
		BufferedReader buffer = null;
		try {
			buffer = new BufferedReader(new InputStreamReader(input));
			if (buffer.ready()) {
				String s;
				while ((s = buffer.readLine()) != null) {
					if (s.trim().length() > 0) {
						output.write(s.getBytes());
						output.write("\n".getBytes());
					}
				}
			}
		} finally {
			IO.close(buffer);
		}
		output.write("\n".getBytes());
	}

	private void writerHeader(Context context, OutputStream output) throws IOException {
		writeContent(context, headerAssetName, output);
	}

	private void writerFooter(Context context, OutputStream output) throws IOException {
		writeContent(context, footerAssetName, output);
	}

	/**
	 * Non-blank lines are concatenated with no separator, so a placeholder split across lines
	 * still matches once joined.
	 */
	private StringBuffer getTemplate(Context context) throws IOException {
		InputStream input = openAsset(context, templateAssetName);

		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(input));
			if (reader.ready()) {
				String s;
				while ((s = reader.readLine()) != null) {
					if (s.trim().length() > 0) {
						buffer.append(s);
					}
				}
			}
		} finally {
			IO.close(reader);
		}
		return buffer;
	}

	/**
	 * Receives the converted value, possibly null, and its result replaces the placeholder span.
	 */
	abstract protected String escape(String input);

	/**
	 * Receives the fully rendered row including its trailing newline; the returned string is
	 * written as bytes.
	 */
	abstract protected String encode(StringBuffer input);
}
