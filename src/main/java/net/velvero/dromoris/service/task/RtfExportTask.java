/*
 * Turns memo text and images into RTF for one export file, on top of the template-driven export in
 * FileExportTask. escape converts HTML-formatted text into RTF control words, and writeImages and
 * writeImage embed attachments as hex-encoded picture groups. execute records the export's status
 * before and after the inherited run.
 */
package net.velvero.dromoris.service.task;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;
import net.velvero.util.Encoder;
import net.velvero.util.IO;
import net.velvero.util.Util;
import net.velvero.util.Visuals;

public class RtfExportTask extends FileExportTask {

	public RtfExportTask(Context context, String headerAsset, String templateAsset, String footerAsset, boolean includeImages) throws IOException {
		super(context, headerAsset, templateAsset, footerAsset, includeImages);
		
		// The file name is fixed, so every export of this kind targets the same path in the export
		// folder.
		output = new File(App.getExportFolder() + File.separator + "Memoires.rtf");
	}
	
	@Override
	public Uri execute(Context context, DataStoreManager db, Filter filter) {
		
		//Update the sync status in database in case of the application crash
        Entry meta = new Entry("http://www.w3.org/2005/Atom");
        meta.add(Entry.createTitle(output != null ? output.toString() : "Memoires.rtf"));
        meta.add(Entry.createLink("alternate", "application/rtf", Uri.fromFile(output).toString()));
        // The Uri returned here identifies the status record and is passed to the second call, so
        // both calls refer to the same record; a failed run leaves it at status 0.
        Uri source = GDocExportTask.updateStatus(context, db, null, meta, 0, System.currentTimeMillis());
		
		Uri result = super.execute(context, db, filter);
		
		//Updates the export status if the task was successfully completed
		if(result != null) {
			GDocExportTask.updateStatus(context, db, source, meta, 1, System.currentTimeMillis());
		}
		
		return result;
	}
	
	@Override
	protected String escape(String original) {
		// Null or empty input yields an empty string. Backslashes are doubled before braces are
		// escaped, because the reverse order would also double the backslashes added in front of
		// braces.
		if(!TextUtils.isEmpty(original)) {
			//Convert all html tags to corresponding Spannable Spans 
			SpannableStringBuilder buffer = new SpannableStringBuilder(Visuals.fromHtml(original
					.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")));
			
			//Links special processing
			Linkify.addLinks(buffer, Linkify.WEB_URLS);
			int openLoc, closeLoc;
			
			//Style special processing 
			StyleSpan[] styles = buffer.getSpans(0, buffer.length(), StyleSpan.class);
			// Start and end are read inside the loop because each insert shifts the spans that
			// come later, and the builder tracks those shifts.
			for(StyleSpan span : styles) {
				openLoc = buffer.getSpanStart(span);
				closeLoc = buffer.getSpanEnd(span);
				
				switch(span.getStyle()) {
				case Typeface.BOLD: {
					buffer.insert(openLoc, "{\\b ");
					// The end moves by the length of the inserted prefix: "{\b " is four
					// characters, so a bold span over 0..5 gets its "}" at 9.
					buffer.insert(closeLoc + 4,  "}");
					buffer.removeSpan(span);
					break;
				}
				case Typeface.ITALIC: {
					buffer.insert(openLoc, "{\\i ");
					buffer.insert(closeLoc + 4,  "}");
					buffer.removeSpan(span);
					break;
				}
				case Typeface.BOLD_ITALIC: {
					buffer.insert(openLoc, "{\\b\\i ");
					buffer.insert(closeLoc + 6,  "}");
					buffer.removeSpan(span);
					break;
				}
				default:
				}
			}
			
			//Underline special processing 
			UnderlineSpan[] underlines = buffer.getSpans(0, buffer.length(), UnderlineSpan.class);
			for(UnderlineSpan span : underlines) {
				openLoc = buffer.getSpanStart(span);
				closeLoc = buffer.getSpanEnd(span);
				buffer.insert(openLoc, "{\\ul ");
				buffer.insert(closeLoc + 5,  "}");
				buffer.removeSpan(span);
			}
			
			//Hyperlinks special processing 
			URLSpan[] links = buffer.getSpans(0, buffer.length(), URLSpan.class);
			// These URLSpans come both from HTML anchors and from web addresses that Linkify
			// found.
			for(URLSpan span : links) {
				try {
					Uri uri = Uri.parse(span.getURL());
					String scheme = uri.getScheme();
					// Only schemes starting with http get a HYPERLINK field; other links stay
					// plain text.
					if(scheme != null && scheme.startsWith("http")) {
						openLoc = buffer.getSpanStart(span);
						closeLoc = buffer.getSpanEnd(span);
						String strUrl = String.format("%s%s%s",
								"\\field{\\*\\fldinst HYPERLINK " + '"',
								span.getURL(), 
								"\"}{\\fldrslt {\\cf2\\ul\\fs18 ");
						buffer.insert(openLoc, strUrl);
						// The "}}" closes the fldrslt group and its inner formatting group, placed
						// after the original text shifted by the field prefix.
						buffer.insert(closeLoc + strUrl.length(), "}}");
					}
				} catch (Exception e) {
					Util.warn(e, "Error checking URLSpan: %s", buffer);
				}
				// Removal sits outside the try, so a span that failed to parse is still dropped.
				buffer.removeSpan(span);
			}
			
			//Others HTML & WIKI escape and replace procedure
			//NOTE: Leave replace '\n' after Html escape
			return buffer.toString()
				.replaceAll("\n{2,}", "\n")
				.replaceAll("\n", "\\\\par ");
		}
		return "";
	}

	@Override
	protected String encode(StringBuffer source) {
		return Encoder.unicodeDec(source).toString();
	}
	
	protected int writeImages(Context context, final DataStoreManager db, final OutputStream os, final long memoId) throws IOException {
		//We need blank line in front of images and after them
		os.write("\n\\pard\\qc\\sl300\\slmult1".getBytes());	//Line spacing to single and center justify
		// The parent writes the images between this centered, single-spaced paragraph setup and
		// the closing \par\pard.
		int result = super.writeImages(context, db, os, memoId);
		os.write("\n\\par\\pard".getBytes());					//Left justify
		return result;
	}
	
	@Override
	protected void writeImage(
			final Context context, 
			final OutputStream ous, 
			final Memories.Attachement a) throws IOException {
		
		InputStream is = null;
		InputStream dis = null;
		long chunkSize = IO.sizeOf(a.uri);
		final Crypto crypto = App.getCrypto();
		
		try {
			
			//Prepare helper output stream to encapsulate image bytes in <pict> tags
			String rtfTags = "\\tab{\\pict\\jpegblip\\picw" + a.width + "\\pich" + a.height + "\n";
			ous.write(rtfTags.getBytes());
			
			RtfImageEncoderOutputStream imgos = new RtfImageEncoderOutputStream(ous);
			dis = context.getContentResolver().openInputStream(a.uri);
			is = crypto.getInputStreamWrapper(dis, chunkSize);
			
			//Do data copying
			IO.copy(is, imgos);
			
		} catch (Exception e) {
			// The marker lands inside the picture group already opened above.
			ous.write("{(error converting image!)}".getBytes());
		} finally {
			// Runs on success and failure alike, so the picture group opened above is closed and
			// its braces stay balanced.
			ous.write("\n}\n".getBytes());		//Line feed should be separate from tag closing brace 	
			IO.close(is);
			IO.close(dis);
		}
	}
	
	/**
	 * Each array write emits the bytes as text from Encoder.toHex followed by a newline, so every
	 * copied chunk becomes one line of picture data.
	 */
	class RtfImageEncoderOutputStream extends FilterOutputStream {
		
		public RtfImageEncoderOutputStream(OutputStream os) {
			super(os);
		}
		
		public void write(byte[] data, int offset, int length) throws IOException {
			out.write(Encoder.toHex(data, offset, length));
			out.write("\n".getBytes());
		}
		
		public void write(byte[] buffer) throws IOException {
			out.write(Encoder.toHex(buffer, 0, buffer.length));
			out.write("\n".getBytes());
		}

		public void write(int one) throws IOException {
			// Single-byte writes mask the int to its low 8 bits and write two characters, with no
			// newline.
			out.write(Encoder.toHex((byte)(one&0xff)), 0, 2);
		}
	}
	
}
