/*
 * Shows a file chooser over local File items backed by a LocalFileSystem, with the current path in
 * the header and the free space of external storage in the footer. In folder-picking mode a select
 * button is shown. The file system is created once and reused, and the footer is refreshed one
 * second after each updateFooter call.
 */
package net.velvero.dromoris.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import net.velvero.dromoris.App;
import net.velvero.dromoris.R;
import net.velvero.ui.widget.FileSystem;
import net.velvero.ui.widget.LocalFileSystem;
import net.velvero.util.IO;
import net.velvero.util.Visuals;

public class LocalFileChooser extends FileChooser<File> {

    private FileSystem<File> fileSystem;
    private TextView cInfoText;

    private TextView cFooterText;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
        setContentView(R.layout.file_system);
        cInfoText = (TextView) findViewById(R.id.info_text);
        cFooterText = (TextView) findViewById(R.id.footer_text);
        // "?" stands in until updateFooter has measured the free space.
        cFooterText.setText(getString(R.string.free_space_left, "?"));
        mHandler = new Handler();
        // Only folder picking shows the select controls, which stay hidden for other actions.
        if (getAction() == Action.PickFolder) {
            findViewById(R.id.lls00).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_select).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.headerText)).setText(getChooserTitle());
    }

    public FileSystem<File> createFileSystem(Uri initialUri,
                                             FileFilter fileFilter,
                                             Map<String, Drawable> iconRegister) {
        // Double-checked creation: the first call builds the file system, and later calls return
        // that instance and ignore their arguments.
        if (fileSystem == null) {
            synchronized (this) {
                if (fileSystem == null) {
                    fileSystem = new LocalFileSystem(getApplicationContext(), initialUri, fileFilter, iconRegister);
                }
            }
        }

        return fileSystem;
    }

    public void updateFooter(File selectedEntry) {

        // Each call posts its own refresh to the main thread one second later; calls in quick
        // succession each produce an update.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Free space is measured for external storage, not for the selected entry.
                long bytesAvailable = IO.getBytesAvailable(App.getExternalStorageDirectory().getAbsolutePath());
                cFooterText.setText(getString(R.string.free_space_left, bytesAvailable < 0 ? "NA"
                        : Visuals.humanReadableByteCount(bytesAvailable)));

            }
        }, 1000l);
    }

    protected void updateHeader(File selectedEntry) {
        cInfoText.setText(fileSystem.getCurrentPath());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
