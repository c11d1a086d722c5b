/*
 * Stand-in for the image picker library (net.yazeed44.imagepicker, not served by Maven Central).
 * startActivity() lists the images in the device's pictures folder in a dialog; the one tapped is
 * handed to the listener's onPickedSuccessfully as an ImageEntry with its path. Dismissing the
 * dialog, or an empty folder, calls onCancel.
 */
package net.yazeed44.imagepicker.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Picker {

    private final Context context;
    private final PickListener pickListener;
    private Picker(Builder builder) {
        context = builder.context;
        pickListener = builder.pickListener;
    }

    public void startActivity() {
        final List<File> images = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp"))) {
                    images.add(file);
                }
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("Pick an image")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pickListener.onCancel();
                    }
                });
        if (images.isEmpty()) {
            dialog.setMessage("No images in " + Environment.DIRECTORY_PICTURES);
        } else {
            String[] names = new String[images.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = images.get(i).getName();
            }
            // One tap picks one image (SINGLE_IMAGE).
            dialog.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<ImageEntry> picked = new ArrayList<>();
                    picked.add(new ImageEntry(images.get(which).getAbsolutePath()));
                    pickListener.onPickedSuccessfully(picked);
                }
            });
        }
        dialog.show();
    }

    public enum PickMode {
        SINGLE_IMAGE
    }

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    public static class Builder {

        private final Context context;
        private final PickListener pickListener;
        // The dialog takes the theme of the context it is shown in.
        public Builder(Context context, PickListener pickListener, int themeResId) {
            this.context = context;
            this.pickListener = pickListener;
        }

        // SINGLE_IMAGE is the only mode there is.
        public Builder setPickMode(PickMode pickMode) {
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
