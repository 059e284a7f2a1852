/*
 * Browses the device's local files as a FileSystem of File objects. The constructor picks a
 * starting folder. select moves into directories or returns a file Uri, and getAdapter lists the
 * current folder through a BindableAdapter whose map keys (file, filename, fileicon, details)
 * match view ids in the row layout. getAdapter must run before push, because push inserts a parent
 * entry into the adapter that getAdapter built. The icons map supplies the folder and file
 * defaults and the per-extension icons.
 */
package net.velvero.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velvero.util.IO;
import net.velvero.util.Util;

public class LocalFileSystem implements FileSystem<File> {

   private Context mContext;
   /**
    * Folder whose contents getAdapter lists; it changes only when select is given a directory.
    */
   private File mFolder;
   /**
    * Last selected item, file or folder; it starts equal to the starting folder.
    */
   private File mSelection;
   private FileFilter mFilter;
   private List<HashMap<String, Object>> items = null;
   private BindableAdapter mAdapter;
   private Drawable mFolderIcon;
   private Drawable mBinaryIcon;
   private Map<String, Drawable> mIcons;

   /**
    * Orders rows by filename ignoring case, so "b.txt" sorts after "A.txt".
    */
   private Comparator<HashMap<String, Object>> mComparator =
         new Comparator<HashMap<String, Object>>() {

            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
               String ls = (String) lhs.get("filename");
               String rs = (String) rhs.get("filename");
               return ((ls == null && rs == null)
                     ? 0
                     : String.CASE_INSENSITIVE_ORDER.compare(ls, rs));
            }
         };

   public LocalFileSystem(Context ctx, Uri folder, FileFilter filter, Map<String, Drawable> icons) {
      mFolderIcon = icons.get("default_folder");
      mBinaryIcon = icons.get("default_file");
      // Fallback chain: the given folder if it is an existing directory, else external storage,
      // else the file-system root.
      if (folder != null) {
         mFolder = IO.uri2file(folder);
      }
      if (mFolder == null || !mFolder.exists() || !mFolder.isDirectory()) {
         mFolder = Environment.getExternalStorageDirectory();
      }
      if (mFolder == null || !mFolder.exists() || !mFolder.isDirectory()) {
         mFolder = new File("/");
      }
      mSelection = mFolder;
      mFilter = filter;
      mIcons = icons;
      // Holds the application context rather than the one passed in, so this object isn't tied to
      // the caller's lifetime.
      mContext = ctx.getApplicationContext();
   }

   @Override
   public Uri select(File file) {
      mSelection = file;

      // A directory becomes the current folder and yields no Uri; the caller must call getAdapter
      // again to list its contents.
      if (mSelection.isDirectory()) {
         mFolder = mSelection;
         return null;
      }

      return Uri.fromFile(mSelection);
   }

   @Override
   public String getCurrentPath() {
      return mFolder.getAbsolutePath();
   }

   @Override
   public Uri getSelectionUri() {
      return Uri.fromFile(mSelection);
   }

   @Override
   public File getSelection() {
      return mSelection;
   }

   @Override
   public ListAdapter getAdapter(Context ctx, int resourceId) {
      items = new ArrayList<HashMap<String, Object>>();

      // listFiles returns null when the folder can't be read, which leaves the list empty and
      // unsorted.
      File[] files = mFolder.listFiles(mFilter);

      if (files != null) {
         for (File file : files) {
            items.add(createItem(file));
         }
         Collections.sort(items, mComparator);
      }

      mAdapter = new BindableAdapter(ctx, resourceId, items) {

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v != null) {
               // Tags the row itself with its File, while the base adapter tags the bound children
               // with the row position.
               v.setTag(getItem(position).get("file"));
            }
            return v;
         }
      };
      return mAdapter;
   }

   @Override
   public void push(File file) {
      // Only directories are pushed; the entry keeps the directory's File and icon but shows ".."
      // and is placed at the top of the list.
      if (file.isDirectory()) {
         HashMap<String, Object> item = createItem(file);
         item.put("filename", "..");
         mAdapter.insert(item, 0);
      }
   }

   public HashMap<String, Object> createItem(File file) {
      Drawable icon = mFolderIcon;

      // Folders get the folder icon. A file's extension is looked up in the icons map, and a
      // missing extension or an extension with no icon gets the default file icon.
      if (!file.isDirectory()) {
         String ext = IO.getFileExtension(file.getName());

         if (TextUtils.isEmpty(ext)) {
            icon = mBinaryIcon;
         } else {
            icon = mIcons.get(ext);

            if (icon == null) {
               icon = mBinaryIcon;
            }
         }
      }

      return createItem(file.getName(), file, icon);
   }

   public HashMap<String, Object> createItem(String text, File file, Drawable icon) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("file", file);
      item.put("filename", text);
      item.put("fileicon", icon);

      // Details show the last-modified date and time joined by a space.
      item.put("details", Util.dateShort(mContext, file.lastModified()) + " "
            + Util.time(mContext, file.lastModified()));

      return item;
   }

   public File getParentFor(File segment) {
      // Returns null for a null segment or for one with no parent, such as the root.
      return (segment == null)
            ? null
            : segment.getParentFile();
   }
}
