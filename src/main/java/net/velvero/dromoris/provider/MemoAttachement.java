/*
 * Holds one attachment's URI and MIME type as public, mutable fields.
 */
package net.velvero.dromoris.provider;

import android.net.Uri;

public class MemoAttachement {
	public Uri uri = null;
	public String mime = null;
	
	public MemoAttachement(Uri uri, String mime) {
		this.uri = uri;
		this.mime = mime;
	}
}
