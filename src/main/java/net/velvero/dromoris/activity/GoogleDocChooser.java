/*
 * Shows a file chooser over Entry items backed by a GoogleFileSystem, with the chooser title in
 * the header, the current path in the info text and the footer hidden. The file system is created
 * once and reused for the life of the activity.
 */
package net.velvero.dromoris.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.FileFilter;
import java.util.Map;

import net.velvero.dromoris.R;
import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.widget.GoogleFileSystem;
import net.velvero.ui.widget.FileSystem;

public class GoogleDocChooser extends FileChooser<Entry> {
    private TextView cInfoText;
    private View cFooter;
    private FileSystem<Entry> fileSystem;

    @Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
        setContentView(R.layout.file_system);
        cInfoText = (TextView) findViewById(R.id.info_text);
        cFooter = findViewById(R.id.layoutFooter);
        // The footer stays hidden, and updateFooter leaves it untouched.
        cFooter.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.headerText)).setText(getChooserTitle());
    }

    public FileSystem<Entry> createFileSystem(Uri initialUri,
                                              FileFilter fileFilter,
                                              Map<String, Drawable> iconRegister) {
        // Double-checked creation: the first call builds the file system from its arguments, and
        // later calls return that instance and ignore theirs.
        if (fileSystem == null) {
            synchronized (this) {
                if (fileSystem == null) {
                    fileSystem = new GoogleFileSystem(this, initialUri, fileFilter, iconRegister);
                }
            }
        }

        return fileSystem;
    }

    public void updateFooter(Entry selectedEntry) {
    }

    protected void updateHeader(Entry selectedEntry) {
        // Relies on createFileSystem having run, since fileSystem is only set there.
        cInfoText.setText(fileSystem.getCurrentPath());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
