/*
 * Caches the app's text size and typeface in static fields. register reads them from
 * SharedPreferences, and a change listener refreshes them when either preference key changes.
 * Before register runs, the getters fall back lazily to the default size and Typeface.DEFAULT. The
 * font preference holds "SYSTEM", a file path or an asset path. findFonts lists candidate font
 * files from a fonts folder on external storage.
 */
package net.velvero.dromoris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.util.Util;

public class FontManager {

    private FontManager() {
    }

    public static final String keySize = "key_font_size";
    public static final String keyFont = "key_font";

    public static final Integer DEFAULT_FONT_SIZE = 18;

    /**
     * Shared by the getters, register and the listener; each stays null until register or the
     * first getter call fills it.
     */
    private static Integer mSize = null;
    private static Typeface mFont = null;

    public static Typeface defaultFont() {
        if (mFont == null) {
            synchronized (FontManager.class) {
                if (mFont == null) {
                    mFont = Typeface.DEFAULT;
                }
            }
        }
        return mFont;
    }

    public static int fontBaseSize() {
        if (mSize == null) {
            synchronized (FontManager.class) {
                if (mSize == null) {
                    mSize = DEFAULT_FONT_SIZE;
                }
            }
        }
        return mSize;
    }
    
    private static PreferencesListener listener;

    /**
     * The size preference must hold a decimal string, or Integer.parseInt throws. The listener is
     * kept in a static field so that unregister can remove the same instance.
     */
    public static void register(Context context, SharedPreferences prefs) {
		mSize = Integer.parseInt(prefs.getString(keySize, context.getString(R.string.default_font_size)));
    	mFont = readFont(prefs);
        listener = new PreferencesListener();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
    
    public static void unregister(Context context, SharedPreferences prefs) {
        if (listener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
    }
    
    /**
     * "SYSTEM" means the default, an existing file is loaded from disk, and any other value is
     * tried as an asset path. Any load failure falls back to Typeface.DEFAULT, so null is never
     * returned.
     */
    @SuppressWarnings("deprecation")
	private static Typeface readFont(SharedPreferences prefs) {
        String path = prefs.getString(keyFont, "SYSTEM");
        Typeface result = null;
        if (!"SYSTEM".equals(path)) {
            File f = new File(path);
            if (f.exists()) {
            	try {
            		result = Typeface.createFromFile(f);
            	} catch (Exception e) {}
            }
            else {
            	try {
            		result = Typeface.createFromAsset(App.instance().getApplicationContext().getAssets(), path);
            	} catch (Exception e) {}
            }
        }
        if (result == null) {
            result = Typeface.DEFAULT;
        }
        return result;
    }

	/**
	 * Maps each .ttf or .otf file's name, up to its first dot, to its canonical path; e.g.
	 * "Serif.Bold.ttf" gives key "Serif", and files sharing that prefix overwrite one another. An
	 * unreadable folder yields an empty map.
	 */
	public static Map<String, String> findFonts() {
		Map<String, String> result = new HashMap<String, String>();
        File folder = new File(App.getExternalStorageDirectory() + File.separator + "fonts");
        if(folder.exists() || folder.isDirectory()){
        	File [] files = null;
        	try {
        		files = folder.listFiles();
        	} catch (Exception e) {
        		Util.error(e, "Error reading fonts folder %s", folder);
        		return result;
        	}
        	if (files == null) {
        		return result;
        	}
            for (File file : files) {
            	if (file.isDirectory()) {
            		continue;
            	}
            	String path = null;
            	try {
            		path = file.getCanonicalPath();
            	} catch (IOException e) {
            		Util.error(e, "Error reading font from %s", file);
            	}
            	// The extension check is case-insensitive; a file whose canonical path could not
            	// be read is skipped.
            	if (path != null && (path.toUpperCase().endsWith(".TTF") || path.toUpperCase().endsWith(".OTF"))) {
            		try {
            			String name = file.getName();
            			name = name.substring(0, name.indexOf("."));
            			result.put(name, path);
            		} catch (Exception e) {
            			Util.error(e, "Error parsing font name from %s", file);
            		}
            	}
            }
        }

        return result;
	}
	
	public static class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (TextUtils.equals(key, keySize)) {
				// Re-parses the size on each change, so the stored value must again be a decimal
				// string.
				mSize = Integer.parseInt(prefs.getString(keySize, DEFAULT_FONT_SIZE.toString()));
			}
			else if (TextUtils.equals(key, keyFont)) {
				mFont = readFont(prefs);
			}
		}
	}
}
