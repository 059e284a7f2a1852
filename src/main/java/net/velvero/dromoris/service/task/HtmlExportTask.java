/*
 * Exports the memories as a zip archive. execute opens memories.zip, records a pending history row
 * through GDocExportTask.updateStatus, and then runs the inherited HTML export. writeImage, which
 * needs the archive open, copies each image into images/ and writes a relative img tag. The
 * generated HTML is then copied into the archive root as memories.html, the archive is closed, the
 * temporary HTML is deleted and the row is marked done. The zip file's Uri is returned, or a
 * warning Uri on error.
 */
package net.velvero.dromoris.service.task;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.velvero.crypto.Crypto;
import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.service.ServiceActivity;
import net.velvero.dromoris.util.Filter;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class HtmlExportTask extends FileExportTask {
	/**
	 * Assigned only in execute, before the inherited export runs; writeImage writes into it, so it
	 * must already be open.
	 */
	private ZipOutputStream zipOut;
	
	@Override
	protected String encode(StringBuffer string) {
		return string.toString();
	}

	/**
	 * Unlike the Google variant, this does not trim, e.g. "a\n\nb\n" becomes "a<br/>b<br/>".
	 */
	@Override
	protected String escape(String string) {
		return TextUtils.isEmpty(string) ? "" : string.replaceAll("\n{2,}", "\n").replaceAll("\n", "<br/>");
	}
	
	private static final int IO_BUFFER_SIZE= 64 * 1024; // 64Kb
	
	public HtmlExportTask(Context context, boolean includeImages) throws IOException {
		super(context, "header.html", "template.html", "footer.html", includeImages);
		output = new File( App.getExportFolder() + File.separator + "memories.html");
		 // One 64 KB buffer is shared by image copying and index copying.
		 dataBuffer = new byte[IO_BUFFER_SIZE];
	}
	
	StringBuffer buffer = new StringBuffer();
	
	private byte[] dataBuffer;
	
	/**
	 * Reads the image through the app's Crypto input wrapper, given the file's size, and copies it
	 * in buffer-sized chunks into a zip entry named after the file. The next putNextEntry or the
	 * final close ends that entry. Two images with the same file name would make ZipOutputStream
	 * reject the second one as a duplicate entry.
	 */
	@Override
	protected void writeImage(Context context, OutputStream out, Memories.Attachement image) throws IOException {
		InputStream is = null;
		
		
		File file = IO.uri2file(image.uri);

		
		try {
			Crypto crypto = App.getCrypto();

			long size = IO.sizeOf(image.uri);
			is = context.getContentResolver().openInputStream(image.uri);
			is = crypto.getInputStreamWrapper(is, size);
		
			ZipEntry imgage = new ZipEntry("images/" + file.getName());
			
			zipOut.putNextEntry(imgage);
	    
			int count;
			while ((count = is.read(dataBuffer, 0, dataBuffer.length)) != -1) {
				zipOut.write(dataBuffer, 0, count);
			}
		} finally {
			IO.close(is);
		}
		
		buffer.delete(0, buffer.length());
		buffer.append("	<p class=\"imgPara\">\n");
		buffer.append("		<img class=\"photo\" src=\"");
		// The src is relative, so it resolves to the images folder next to memories.html once the
		// archive is unpacked.
		buffer.append("./images/" + file.getName());
		buffer.append("\"/>\n");
		buffer.append("		<br/>\n");
		buffer.append("		<span class=\"imgSummary\">");
		buffer.append(image.description != null ? image.description : "").append("</span>\n");
		buffer.append("	</p>\n");
		out.write(buffer.toString().getBytes());
	}
			
	private void deleteTempFile(Context context,DataStoreManager manager, Uri output){
		IO.deleteResource(output);
		manager.delete(context, Memories.Extra.CONTENT_URI, 
				"sync_target" + "=?", new String[] { output.toString() });
	}

	@Override
	public Uri execute(Context context, DataStoreManager manager, Filter filter) {
		
		File zipOutFile = null;
		Uri out;
		try {
			zipOutFile = new File(IO.buildFullName(App.getExportFolder(), "memories.zip"));
			FileOutputStream dest = new FileOutputStream(zipOutFile);
			zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
		} catch (IOException e1) {
			Util.error("Error accessing external storage to create " + zipOutFile, e1);
			return ServiceActivity.build(
					ServiceActivity.MessageType.WARNING,
					context.getString(R.string.error_job_exec, context.getString(R.string.imex_html_export)), 
					Util.getDisplayRepresentation(e1)
					);
		}
		
		out = Uri.fromFile(zipOutFile);
	
		Entry meta = new Entry("http://www.w3.org/2005/Atom");
		// The pending row targets the zip file's Uri with type application/zip, status 0 and the
		// current time.
		meta.add(Entry.createTitle(zipOutFile != null ? zipOutFile.toString() : "memoires.zip"));
		meta.add(Entry.createLink("alternate", "application/zip", out.toString()));
		Uri resourceId = GDocExportTask.updateStatus(context, manager, null, meta, 0, System.currentTimeMillis());
				
		// The inherited export writes the HTML file, and its Uri is read back into the archive
		// below.
		Uri output = super.execute(context, manager, filter);
		
		BufferedInputStream origin = null;

		try {

			InputStream is;
			try {
				is = context.getContentResolver().openInputStream(output);
				origin = new BufferedInputStream(is, IO_BUFFER_SIZE);

				// The HTML goes into the archive root as memories.html, next to images/.
				ZipEntry index = new ZipEntry("memories.html");
		    
				zipOut.putNextEntry(index);

				int size;
				while ((size = origin.read(dataBuffer, 0, dataBuffer.length)) != -1) {
					zipOut.write(dataBuffer, 0, size);
				}				
					
			} catch (IOException e) {
				Util.error("Error accessing file " + output, e );
				// Returning here still runs the finally block, and the history row keeps status 0.
				return ServiceActivity.build(
						ServiceActivity.MessageType.WARNING,
						context.getString(R.string.error_job_exec, context.getString(R.string.imex_html_export)), 
						Util.getDisplayRepresentation(e)
						);
			}
			
		} finally {
			IO.close(origin);
			// Closing zipOut finishes the archive. The temporary HTML and any Extra rows targeting
			// its Uri are then removed, on success and on error alike.
			IO.close(zipOut);				
			deleteTempFile(context, manager, output);
		}
		
		// Marks the pending row done, with status 1 and the current time.
		if (output != null)
			GDocExportTask.updateStatus(context, manager, resourceId, meta, 1, System.currentTimeMillis());
		
		return out;
	}
}
