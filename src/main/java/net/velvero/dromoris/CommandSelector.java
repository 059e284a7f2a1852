/*
 * Builds a list dialog of commands, each a map with command text, an integer id and an icon
 * resource, displayed through BindableAdapter with the command_item layout. Commands are added or
 * removed by id before a show call, and a tap maps the list position back to that item's id. One
 * show passes the id to the given OnClickListener as its which argument; the other hands it, with
 * a memo and a filter, to ActivityDeligate.onCommand.
 */
package net.velvero.dromoris;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.velvero.dromoris.activity.ActivityDeligate;
import net.velvero.dromoris.provider.Memories;
import net.velvero.dromoris.util.Filter;
import net.velvero.ui.widget.BindableAdapter;

public class CommandSelector {

	private String title;
	/**
	 * Live list: a list given to the constructor is kept, not copied, and every entry must hold an
	 * Integer under "id", or removeCommand and clicks fail when unboxing it.
	 */
	private List<HashMap<String, Object>> items;
	private DialogInterface.OnClickListener listener;
	private DialogInterface.OnCancelListener onCancelListener = null;

	public CommandSelector(String title, DialogInterface.OnClickListener listener) {
		this.items = new ArrayList<HashMap<String,Object>>();
		this.listener = listener;
		this.title = title;
	}

	public CommandSelector(String title, List<HashMap<String, Object>> items, DialogInterface.OnClickListener listener) {
		this.items = (items == null ? new ArrayList<HashMap<String,Object>>() : items);
		this.listener = listener;
		this.title = title;
	}

	public CommandSelector setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		return this;
	}

	public CommandSelector addCommand(int location, int id, String text, int resourceImageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("command", text);
		item.put("id", id);
		item.put("icon", resourceImageId);
		// A negative location appends; otherwise List.add inserts at that index and throws
		// IndexOutOfBoundsException past the end. Example: location 0 puts the command first.
		if (location >= 0) {
			items.add(location, item);
		} else {
			items.add(item);			
		}
		return this;
	}

	public CommandSelector addCommand(int id, String text, int resourceImageId) {
		return addCommand(-1, id, text, resourceImageId);
	}

	public CommandSelector removeCommand(int id) {
		// Removes only the first item with this id and stops at once, so the list is never
		// modified while the loop keeps iterating it.
		int i = 0;
		for (HashMap<String, Object> map : items) {
			Integer iId = (Integer) map.get("id");
			if (iId == id) {
				items.remove(i);
				break;
			}
			i++;
		}
		return this;
	}

	public AlertDialog show(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The adapter gets an array snapshot while the click handler indexes the live list, so
		// items must not be reordered or changed while the dialog is open.
		final BindableAdapter adapter = new BindableAdapter(context, R.layout.command_item, items.toArray(new HashMap[]{}));
		builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				HashMap<String, Object> item = items.get(index);
				// The command id, not the list position, is passed as the which argument.
				listener.onClick(dialog, (Integer) item.get("id"));
			}
		});

		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}

		final AlertDialog dialog = builder.create();
		if (title != null) {
			dialog.setTitle(title);
		}

		dialog.show();
		return dialog;
	}

	/**
	 * Shows the command dialog
	 * */
	public AlertDialog show(final ActivityDeligate deligate, final Memories.Memo memo, final Filter filter) {
		Activity activity = deligate.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		final BindableAdapter adapter = new BindableAdapter(activity, R.layout.command_item, items.toArray(new HashMap[]{}));
		builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				HashMap<String, Object> item = items.get(index);
				int id = (Integer) item.get("id");
				// The listener is not called here; it is handed to the delegate together with the
				// command id.
				deligate.onCommand(id, memo, filter, listener);
			}
		});

		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}

		final AlertDialog dialog = builder.create();
		if (title != null) {
			dialog.setTitle(title);
		}

		dialog.show();
		return dialog;
	}

}
