package com.welrilix.blu_user;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welrilix.blu.interfaces.OnFileRequestListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu_user.fragment.ImportGroupsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Imports groups by id from pasted text or a text file.
 */
public class ImportGroupsActivity extends HostActivity implements OnFileRequestListener {

    public static final int REQUEST_FILE = 1;

    @Override
    protected Fragment newFragment() {
        return new ImportGroupsFragment();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_import_groups;
    }

    @Override
    public void onRequest() {
        // pick a text file
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        startActivityForResult(intent, REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // the picked document is copied to a file the fragment reads
            File file = new File(getCacheDir(), "groups.txt");
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                in.close();
                out.close();
            } catch (IOException e) {
                Notification.toast(this, "File unavailable");
                return;
            }
            ((ImportGroupsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG)).processFile(file);
        }
    }
}
