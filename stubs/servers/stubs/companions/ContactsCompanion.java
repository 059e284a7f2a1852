// Stand-in for the Memoires Contacts companion app (package net.velvero.memoires.contact, not to be
// had here): its service answers the IMemoiresContacts binder over the contacts a test gives it.
package stubs.companions;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velvero.commons.contacts.Contact;
import net.velvero.memoires.contact.service.IMemoiresContacts;
import net.velvero.memoires.contact.service.OnContactLoad;
import net.velvero.memoires.contact.service.OnContactsLoad;
import net.velvero.memoires.contact.service.OnIconLoad;

import org.robolectric.Robolectric;

public class ContactsCompanion extends Service {

	public static final String PACKAGE = "net.velvero.memoires.contact";
	public static final String ACTION = "net.velvero.memoires.contacts.ACCESS";
	public static final int ERROR_NOT_FOUND = 2;

	private static final List<Contact> sContacts = new ArrayList<Contact>();

	/** Installs the companion holding these contacts. */
	public static void install(Contact... contacts) {
		sContacts.clear();
		sContacts.addAll(Arrays.asList(contacts));
		Companions.install(PACKAGE, ACTION, ContactsCompanion.class,
				Robolectric.setupService(ContactsCompanion.class).onBind(new Intent(ACTION)));
	}

	private static Contact find(Uri url) {
		Contact wanted = Contact.fromUrl(url);
		for (Contact c : sContacts) {
			if (TextUtils.equals(c.getDisplayName(), wanted.getDisplayName())) {
				return c;
			}
		}
		return null;
	}

	private final IMemoiresContacts.Stub mBinder = new IMemoiresContacts.Stub() {
		@Override
		public void readContacts(OnContactsLoad callback) throws RemoteException {
			callback.success(sContacts.toArray(new Contact[sContacts.size()]));
		}

		@Override
		public void readContact(Uri contact, OnContactLoad callback) throws RemoteException {
			Contact c = find(contact);
			if (c == null) {
				callback.failure(ERROR_NOT_FOUND, "No such contact: " + contact);
			} else {
				callback.success(c);
			}
		}

		@Override
		public void loadContactIcon(Uri icon, OnIconLoad callback) throws RemoteException {
			for (Contact c : sContacts) {
				if (icon != null && icon.equals(c.getIconUri())) {
					callback.onLoad(icon, c.getIcon());
					return;
				}
			}
			callback.failure(ERROR_NOT_FOUND, "No such icon: " + icon);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
