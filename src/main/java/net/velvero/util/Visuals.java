/*
 * Static Android helpers for theme and resource lookup, screen metrics, bitmap loading and
 * resizing, and text formatting and linking. Downloaded images go to a temporary file, which is
 * read once for bounds only and again for the pixels. Large images are sampled down by getBitmap,
 * which uses getRatio and then getBitmapUnsafe to decode and apply a matrix. scaleAndCrop calls
 * scale and then crop, and each of these may recycle the bitmap it is given. The two shared fields
 * are the cached screen size and the default download limit, and the TextView linkify overloads
 * end in the Spannable one, which uses URLSafeSpan and sKeywordFilter.
 */
package net.velvero.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Visuals
{
	/**
	 * Filled on the first getSceenSize call and never cleared, so it keeps the display size from
	 * that moment, including its orientation.
	 */
	private static Size SCREEN_SIZE = null;
	
	/**
	 * Default area limit used by the downloadImage overload that takes no size; it is public and
	 * mutable, so changing it affects later downloads.
	 */
	public static Size MAX_IMAGE_SIZE = new Size( 1280, 1280 );
	
	/**
	 * Reads a public static int field by name from c, such as a generated resource class, and
	 * returns defaultValue if reflection fails for any reason.
	 */
	public static int getResId( String variableName, Class<?> c, Integer defaultValue )
	{
		Integer resId;

		try {
			Field idField = c.getField( variableName );
			resId = idField.getInt( null );
		}
		catch ( Exception e ) {
			resId = defaultValue;
		}
		return resId;
	}

	/**
	 * Returns the resolved value data of a theme attribute, following references because
	 * resolveRefs is true; the default is kept when the attribute is not in the theme.
	 */
	public static Integer resolveAttr( Context context, int id, int defaultValue )
	{
		Integer attr = defaultValue;
		try {
			TypedValue tv = new TypedValue();
			if ( context.getTheme().resolveAttribute( id, tv, true ) )
				attr = tv.data;
		}
		catch ( Exception e ) {
			Util.warn( e, "Resource %s not found", id );
		}
		return attr;
	}

	/**
	 * Same lookup as resolveAttr, but returns the resource id that the attribute points to rather
	 * than its raw data.
	 */
	public static Integer resolveResourceId( Context context, int id, int defaultValue )
	{
		Integer attr = defaultValue;
		try {
			TypedValue tv = new TypedValue();
			if ( context.getTheme().resolveAttribute( id, tv, true ) )
				attr = tv.resourceId;
		}
		catch ( Exception e ) {
			Util.warn( e, "Resource %s not found", id );
		}
		return attr;
	}

	@SuppressWarnings("deprecation")
	public static int getOrientation( Context context )
	{
		int orientation;
		WindowManager windowService = (WindowManager) context
				.getSystemService( Context.WINDOW_SERVICE );
		Display display = windowService.getDefaultDisplay();
		display.getOrientation();
		// A square display counts as landscape, because only width strictly less than height gives
		// portrait.
		if ( display.getWidth() < display.getHeight() )
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		return orientation;
	}

	@SuppressWarnings("deprecation")
	public final static Size getSceenSize( Context context )
	{
		// Lazy cache: later calls ignore their context and return the first measured size.
		if ( SCREEN_SIZE == null )
		{
			WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowService.getDefaultDisplay();
			SCREEN_SIZE = new Size( display.getWidth(), display.getHeight() );
		}
		return SCREEN_SIZE;
	}
	
	/**
	 * Recycles src whenever a new bitmap is produced.
	 */
	public static Bitmap scale( Bitmap src, int newWidth, int newHeight )
	{
		return scale( src, newWidth, newHeight, true );
	}

	public static Bitmap scale( Bitmap src, int newWidth, int newHeight, boolean recycleOriginal )
	{
		Bitmap scaledBitmap = src;
		// If src is null or either size is zero or negative, src is returned untouched; if scaling
		// throws, the result is null.
		if ( src != null && newWidth > 0 && newHeight > 0 )
			try
			{
				scaledBitmap = Bitmap.createScaledBitmap( src, newWidth, newHeight, true );
				// The source is recycled only when a distinct bitmap came back, so a same-size
				// result that returns src is never freed.
				if ( scaledBitmap != src && recycleOriginal  )
					src.recycle();
			}
			catch ( Exception ex )
			{
				Util.error( "Error scaling bitmap", ex );
				scaledBitmap = null;
			}
		return scaledBitmap;
	}

	/**
	 * Unlike scale, there is no flag here: src is always recycled once a different bitmap is
	 * created, so callers must not use src afterwards.
	 */
	public static Bitmap crop( Bitmap src, int left, int top, int width, int height )
	{
		Bitmap cropped = src;
		if ( src != null && width > 0 && height > 0 )
			try
			{
				cropped = Bitmap.createBitmap( src, left, top, width, height );
				if ( cropped != src )
					src.recycle();
			}
			catch ( Exception ex )
			{
				Util.error( "Error cropping bitmap", ex );
				cropped = null;
			}
		return cropped;
	}

	
	public static Bitmap getBitmap( Context context, InputStream is, Size maxSize, Size imageSize ) throws Exception
	{
		return getBitmap( context, is, maxSize, imageSize, null );
	}

	/**
	 * Chooses which vertical band scaleAndCrop keeps when the scaled image is taller than the
	 * target.
	 */
	public enum CropArea 
	{
		top,
		center, 
		bottom
	};
	
	public static Bitmap scaleAndCrop( Bitmap src, int width, int height )
	{
		return scaleAndCrop( src, width, height, CropArea.top );
	}

	/**
	 * Scales by the larger ratio so that both sides cover the target, then crops the excess,
	 * centred horizontally and placed vertically by cropArea. For example, 200x100 to 100x100
	 * gives r = 1, sl = 50 and a crop at (50, 0, 100, 100). src must be non-null because its size
	 * is read first.
	 */
	public static Bitmap scaleAndCrop( Bitmap src, int width, int height, CropArea cropArea )
	{
		float wd = src.getWidth() * 1.0f;
		float hd = src.getHeight() * 1.0f;
		float wr = width / wd;
		float hr = height / hd;
		float r = Math.max( wr, hr );
		src = scale( src, Math.round( r * src.getWidth() ), Math.round( r * src.getHeight() ) );
		wd = src.getWidth() * 1.0f;
		hd = src.getHeight() * 1.0f;
		float sl = 0;
		float st = 0;
		float cw = width;
		float ch = height;
		wr = width / wd;
		hr = height / hd;
		// A side that is no larger than the target keeps its full length; otherwise the horizontal
		// offset is half the excess.
		if ( wr >= 1 )
			cw = wd;
		else if ( ( sl = Math.round( Math.max( wd - width, 0 ) / 2.0f ) ) + width > wd )
			cw = wd - sl;
		if ( hr >= 1 )
			ch = hd;
		else 
		{
			switch ( cropArea )
			{
			case center:
				st = Math.round( ( hd - height ) / 2.0f );
				if ( st < 0 )
					st = 0;
				break;
			// Starts a tenth of the target height below the top. For 100x300 to 100x100, st = 10
			// and the crop is (0, 10, 100, 100).
			case top:
				st = Math.round( 0.1f * height );
				break;
			case bottom:
				// Leaves a tenth of the target height as a margin at the bottom, clamped at zero.
				st = Math.round( hd - 1.1f * height );
				if ( st < 0 )
					st = 0;
				break;
			}
			// Any band that would run past the bottom falls back to the top edge.
			if ( st + height > hd )
				st = 0;
		}
		src = crop( src, Math.round( sl ), Math.round( st ), Math.round( cw ), Math.round( ch ) );
		
		return src;
	}

	/**
	 * maxSize defaults to imageSize when undefined. r is the downscale factor from getRatio. When
	 * 1/r rounds to more than 2, the decoder subsamples, and r is multiplied by the sample size so
	 * the matrix finishes the remaining scaling. For example, r = 0.3 gives f = 3, and a sample
	 * size of 2 would make the matrix scale by 0.6.
	 */
	public static Bitmap getBitmap( Context context, InputStream is, Size maxSize, Size imageSize, Matrix postTransform ) throws Exception
	{
		if ( Size.isUndefined( imageSize ))
			throw new IllegalArgumentException( "Unknown image size: " + imageSize );
		if ( Size.isUndefined( maxSize ))
			maxSize = new Size( imageSize );
		Bitmap b = null;
		Util.debug( imageSize.isWithinBouns( maxSize ) ? "Original image size is kept. No downsampling is applied" : "Downsampling image..." );
		float r = getRatio( maxSize, imageSize );
		BitmapFactory.Options opt = null;
		int f = Math.round( 1 / r );
		if ( f > 2 )
		{
			opt = new BitmapFactory.Options();
			opt.inSampleSize = Util.getNearestp2( f );
			r *= opt.inSampleSize;
			opt.inScaled = true;
		}
		
		if ( postTransform == null )
			postTransform = new Matrix();
		// preScale keeps any caller transform applied after the resize step.
		postTransform.preScale( r, r );
		Util.debug( "Decoding image stream scaled from %s to %s with ratio %s", imageSize, maxSize, r );
		b = getBitmapUnsafe( context, is, opt, postTransform );
		Util.debug( "Image decoded. Bitmap: " + b );
		return b;
	}
	
	/**
	 * Decodes with the given options, then redraws through postTransform with filtering, recycling
	 * the decoded bitmap if a new one was made; the result may be null when decoding fails.
	 */
	public static Bitmap getBitmapUnsafe( Context context, InputStream is, BitmapFactory.Options options, Matrix postTransform ) throws Exception
	{
		Bitmap b = BitmapFactory.decodeStream( is, null, options );
		if ( postTransform != null && b != null )
		{
			Bitmap c = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), postTransform, true);
			if ( c != b )
				b.recycle();
			b = c;
		}
		Util.debug( "Image decoded. Bitmap: " + b );
		return b;
	}
	
	/**
	 * Fits the icon inside a maxDimension square with the aspect ratio kept, so 200x100 with 50
	 * gives 50x25. It uses no filtering and does not recycle the input.
	 */
	public static Bitmap createScaledBitmap( Bitmap icon, int maxDimension )
	{
		Bitmap smallIcon = null;
		
		if ( icon != null )
		{
			float wr = maxDimension/(float)icon.getWidth();
			float hr = maxDimension/(float)icon.getHeight();
			float r = Math.min( wr, hr );
			float dw = r * icon.getWidth(); 
			float dh = r * icon.getHeight();
			smallIcon = Bitmap.createScaledBitmap( icon, Math.round( dw ), Math.round( dh ), false );
		}
		return smallIcon;
	}
	
	/**
	 * Returns the smaller of the two side ratios src/dest, each rounded to one decimal. For src
	 * 1280x1280 and dest 4000x3000, wr rounds 0.32 to 0.3 and hr rounds 0.43 to 0.4, so the result
	 * is 0.3.
	 */
	public static float getRatio( Size src, Size dest )
	{
		float wr = Math.round( 10 * src.width/ (float)dest.width ) / 10.0f;
		float hr = Math.round( 10 * src.height/ (float)dest.height ) / 10.0f;
		return hr < wr ? hr : wr;
	}
	
	public static Bitmap downloadImage( Context context, String uri )
	{
		return downloadImage( context, uri, MAX_IMAGE_SIZE );
	}

	public static Bitmap downloadImage( Context context, String uri, Size maxSize )
	{
		Util.info( "Downloading an image from ", uri );
		Bitmap image = null;
		FileOutputStream fos = null;
		InputStream is = null;
		File temp = null;
		try 
		{
			// The temp file lives in the external cache directory; if it cannot be created,
			// nothing is downloaded and null is returned.
			temp = File.createTempFile( "image", "temp", IO.getExternalCacheDir( context ) );
		}
		catch ( IOException ex )
		{
			Util.error( "Error creating download temp file", ex );
			return null;
		}
		
		try
		{
			is = IO.download( uri );
			fos = new FileOutputStream( temp );
			IO.copy( is, fos );
			// fos is closed before reading so that all bytes are on disk; the finally block closes
			// it again.
			IO.close( fos );
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			// first pass only reads the image bounds
			is = new FileInputStream( temp );
			// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
			// outHeight.
			image = BitmapFactory.decodeStream( is, null, opts );
			IO.close( is );
			Size size = new Size( opts.outWidth, opts.outHeight );
			Size expectedSize = new Size( maxSize );
			is = new FileInputStream( temp );
			// Only images larger in area than maxSize are downsampled. For example, 4000x3000
			// against 1280x1280 gives r = 0.3 and a target of 1200x900.
			if ( size.area() > expectedSize.area() )
			{
				float r = getRatio( expectedSize, size );
				expectedSize.height = Math.round( r * size.height );
				expectedSize.width = Math.round( r * size.width );
				
				image = getBitmap( context, is, expectedSize, size );
				
			}
			else
			{
				image = BitmapFactory.decodeStream( is );
			}
		}
		catch ( OutOfMemoryError ex )
		{
			// The partial bitmap is freed on out-of-memory, and the method then returns null or
			// whatever image still refers to.
			if ( image != null )
				try 
				{
					image.recycle();
				}
				catch ( Exception e ) 
				{
					// not recycled
				}
			Util.error( ex, "Error downloading %s", uri );
		}
		catch ( IOException ex )
		{
			Util.error( ex, "Error downloading %s", uri );
		}
		catch ( Exception ex )
		{
			Util.error( ex, "Error downloading %s", uri );
		}
		finally
		{
			// The temp file is always deleted, whether or not decoding succeeded.
			IO.close( is );
			IO.close( fos );
			IO.deleteResource( temp );
		}
		return image;
	}
	
	public static Bitmap decodeUri( Context context, Uri uri )
	{
		return decodeUri( context, uri, true );
	}

	/**
	 * file URIs are read by their last path segment from the app's private files, and that file is
	 * deleted when it does not decode. android.asset URIs are read from assets. Any other scheme
	 * is downloaded only when force is true.
	 */
	public static Bitmap decodeUri( Context context, Uri uri, boolean force )
	{
		if ( uri == null )
			return null;
		Bitmap b = null;
		InputStream fis = null;
		if ( uri.getScheme().equals( "file" ) )
		{
			try
			{
				File f = new File( new URI( uri.toString() ) );
				String path = f.getCanonicalPath();
				int ix = path.lastIndexOf( File.separator );
				if ( ix >= 0 )
				{
					path = path.substring( ix + File.separator.length() );
					fis = context.openFileInput( path );
				}
				else 
					fis = new FileInputStream( f );
				b = BitmapFactory.decodeStream( fis );
				if ( b == null )
					context.deleteFile( path );
			}
			catch ( Throwable e )
			{
				Util.error( "Error getting weather symbol", e );
			}
			finally
			{
				IO.close( fis );
			}
		}
		else if ( uri.getScheme().equals( "android.asset" ) )
		{
			AssetManager assets = context.getAssets();

			try
			{
				String path = uri.getPath();
				// Asset paths are relative, so the leading slash of the URI path is removed.
				if ( path.startsWith( "/" ) )
					path = path.substring( 1 );
				fis = assets.open( path );
				b = BitmapFactory.decodeStream( fis );
			}
			catch ( IOException e ) 
			{
				Util.error( "Error opening weather icon asset", e );
			}
			catch ( Exception e ) 
			{
				Util.error( "Error decoding weather icon asset", e );
			}
		}
		else if ( force )
			b = Visuals.downloadImage( context, uri.toString() );

		return b;
	}
	
	/**
	 * For a BitmapDrawable, its own bitmap is returned; other drawables are drawn onto a new
	 * ARGB_8888 bitmap of their intrinsic size.
	 */
	public static Bitmap drawableToBitmap( Drawable drawable ) 
	{
		Bitmap bitmap = null;

	    if ( drawable instanceof BitmapDrawable ) 
	    {
	        bitmap = ( (BitmapDrawable) drawable ).getBitmap();
	    } 
	    else 
	    {
	        bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
	        Canvas canvas = new Canvas( bitmap );
	        drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
	        drawable.draw( canvas );
	    }
	    return bitmap;
	}

	@SuppressLint("DefaultLocale") 
	public static String humanReadableByteCount( long bytes )
	{
		String sizeText;
	    int unit = 1024;
	    
	    if ( bytes < 0 )
	    	sizeText = "? bytes";
	    else if ( bytes < unit )
	    	sizeText = bytes + " bytes";
	    else 
	    {
		    // exp is the power of 1024 that the value reaches. For example, 1536 bytes gives exp =
		    // 1 and 1.5 in the "K" slot, which is "1.5 KB"; the decimal separator follows the
		    // default locale.
		    int exp = (int) ( Math.log( bytes ) / Math.log( unit ) );
		    sizeText = String.format("%.1f %sB", bytes / Math.pow( unit, exp ), "KMGTPE".charAt( exp - 1 ) );
	    }
	    return sizeText;
	}
	
	@SuppressLint("DefaultLocale") 
	public static String capitalize( String s )
	{
		// Upper-cases the first character and lower-cases the rest with the default locale; null
		// and empty strings are returned as given.
		return s == null || s.length() == 0 ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	

	public static String capitalize( String s, Locale locale )
	{
		return s == null || s.length() == 0 ? s : s.substring(0, 1).toUpperCase( locale ) + s.substring(1).toLowerCase( locale );
	}
	

	public static final void setVisibility( View view, int visibility )
	{
		if ( view != null )
			view.setVisibility( visibility );
	}
	
	public static final Spanned fromHtml( String html )
	{
		// Turns each bare newline into a line break unless a br or p tag sits next to it, with one
		// optional space, tab or form feed in between, so that marked-up text does not get doubled
		// breaks.
		return html == null ? null : Html.fromHtml( html.replaceAll( "(?<!((<br>|<br/>|</p>|<p>)[ \t\f]?))\n(?!([ \t\f]?(<br>|<br/>|</p>|<p>)))", "<br/>" ) );
	}

	/**
	 * Linkify.addLinks with a mask removes existing URLSpans, so their positions are saved first
	 * and restored at the end. Scheme-less URLs get an http prefix, and non-http schemes are
	 * wrapped in URLSafeSpan. Then @, # and ? words become app links.
	 */
	static public void linkify( Spannable text, int linkifyMask )
	{
		URLSpan[] spans = text.getSpans( 0, text.length(), URLSpan.class );
		int[] start = new int[ spans.length ];
		int[] end = new int[ spans.length ];
		for ( int i = 0; i < spans.length; i++ )
		{
			try 
			{
				Uri uri = Uri.parse( spans[ i ].getURL() );
				start[ i ] = text.getSpanStart( spans[ i ] );
				end[ i ] = text.getSpanEnd( spans[ i ] );
				if ( TextUtils.isEmpty( uri.getScheme() )  )
				{
					uri = Uri.parse( "http://" + uri.toString() );
					spans[ i ] = new URLSafeSpan( uri.toString() );
				}
				else if ( !uri.getScheme().startsWith( "http" ) )
					spans[ i ] = new URLSafeSpan( uri.toString() );
			}
			catch ( Exception ex )
			{
				// Spans whose URL fails to parse are marked -1 and are not restored.
				start[ i ] = -1;
				end[ i ] = -1;
			}
		}
		Linkify.addLinks( text, linkifyMask );

		Pattern pattern = Pattern.compile( "@([^!\\?\\.,:;@\"'<>(){}/\\[\\] \\n]+)\\b" );
		String scheme = "memoires://net.velvero.dromoris/redirect/people?name=";
		// The filter drops the leading marker character, so "@name" appends only "name" to the
		// scheme.
		Linkify.addLinks( text, pattern, scheme, null, sKeywordFilter );

		pattern = Pattern.compile( "#([^!\\?\\.,:;@\\\"'<>(){}/\\[\\] \\n]+)\\b" );
		scheme = "memoires://net.velvero.dromoris/redirect/hash?tag=";
		Linkify.addLinks( text, pattern, scheme, null, sKeywordFilter );

		pattern = Pattern.compile( "\\?([^!\\?\\.,:;@\"'<>(){}/\\[\\] \\n]+)\\b" );
		scheme = "memoires://net.velvero.dromoris/search/all?q=";
		Linkify.addLinks( text, pattern, scheme, null, sKeywordFilter );

		for ( int i = 0; i < spans.length; i++ )
			if ( start[ i ] >= 0 )
				text.setSpan(	spans[ i ], start[ i ], end[ i ], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
	}
	
	public static void linkify( TextView text, int linkifyMask )
	{
		linkify( text, linkifyMask, true );
	}

	public static void linkify( TextView text, int linkifyMask, boolean makeLinks )
	{
		// Text that is not already Spannable is copied into a SpannableString, linked, and set
		// back on the view.
		CharSequence t = text.getText();
		if ( t instanceof Spannable )
			linkify( (Spannable) t, linkifyMask );
		else 
		{
			SpannableString s = SpannableString.valueOf( t );
			linkify( s, linkifyMask );
			text.setText( s );
		}
		if ( makeLinks )
			text.setMovementMethod( LinkMovementMethod.getInstance() );
	}

	/**
	 * Returns the first capture group, the word after the marker, as the URL suffix.
	 */
	private static Linkify.TransformFilter sKeywordFilter = new Linkify.TransformFilter()
	{
		public final String transformUrl( final Matcher match, String url )
		{
			return match.group( 1 );
		}
	};
	
	/**
	 * Returns -1 for null so that callers can tell it apart from an empty string.
	 */
	public static int length( String text )
	{
		return text == null ? -1 : text.length();
	}

	public static void fixBackgroundRepeat( View view )
	{
		if ( view != null )
		{
			Drawable bg = view.getBackground();
			if ( bg != null )
			{
				if ( bg instanceof BitmapDrawable )
				{
					BitmapDrawable bmp = ( BitmapDrawable ) bg;
					if ( bmp.getTileModeX() == Shader.TileMode.REPEAT && bmp.getTileModeY() == Shader.TileMode.REPEAT )
					{
						// mutate detaches this drawable's state, so resetting the REPEAT tile
						// modes does not alter other drawables that share it.
						bmp.mutate();
						bmp.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
					}
				}
				
			}
		}
		
	}
	
	public static int dipToPixels( Context context, float dipValue )
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts density-independent pixels to rounded pixels; for example, 10 dip at density
		// 1.5 gives 15.
		return Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics ) );
	}
	
	/**
	 * URLSpan whose click failures, such as having no handler for the URL, are logged and shown as
	 * a toast instead of being thrown.
	 */
	public static class URLSafeSpan extends URLSpan
	{
		public URLSafeSpan( Parcel src )
		{
			super( src );
		}

		public URLSafeSpan( String url )
		{
			super( url );
		}
		
		@Override
		public void onClick( View widget )
		{
			try
			{
				super.onClick( widget );
			}
			catch ( Exception e )
			{
				Util.error( e, "Error following a link ", getURL() );
				Util.toast( widget.getContext(), e.getLocalizedMessage() );
			}
		}
	}

}
