/*
 * Feeds Contact entities to the list logic of EntityAdapter through the entity layout's header,
 * details, icon and check-box views, fetching each icon through Contacts.loadContactIcon, which
 * answers from its cache or the bound contacts service.
 */
package net.velvero.commons.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.widget.CompoundButton;

import java.util.List;

import net.velvero.commons.R;
import net.velvero.commons.list.EntityAdapter;
import net.velvero.commons.list.OnIconLoad;
import net.velvero.util.Util;

/**
 * ContactsAdapter knows how to deliver portion of Contact entities to the
 * ContactsView. The icon image is asynchronously delivered by
 * the Memoires contacts service.
 */
public class ContactsAdapter extends EntityAdapter<Contact> 
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	public ContactsAdapter(Context context, List<Contact> objects) {
		super(context, R.layout.entity, R.id.entity_header, R.id.entity_details,
				R.id.entity_icon, R.id.entity_check_box, objects);
	}
	
	@Override
	public void loadIcon(final Contact contact, final OnIconLoad callback) {
		try {
			Contacts.loadContactIcon(contact, new net.velvero.memoires.contact.service.OnIconLoad.Stub() {
				@Override
				public void onLoad(Uri uri, Bitmap result) throws RemoteException {
	
					try {
						// Contacts reports the contact's own icon URI here, so when that URI is
						// null neither OnLoad nor OnFail is called.
						if (uri != null && uri.equals(contact.getIconUri())) {
							contact.setIcon(result);
							callback.OnLoad(contact);
						}
					} catch (Throwable t) {
						Util.error("Error loading contact image", t);
						contact.setIcon(null);
						callback.OnFail(contact);
					}
				}
	
				@Override
				public void failure(int code, String error) throws RemoteException {
					// Also reached when the service is not bound.
					callback.OnFail(contact);
				}
			});
		} catch (Exception e) {
			// A RemoteException from the service is only logged, and the callback gets no OnFail.
			Util.error("Error requesting contact icon", e);
		}
	}
}
