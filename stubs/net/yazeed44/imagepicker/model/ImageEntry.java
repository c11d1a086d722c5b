/*
 * Stand-in for the image picker library's picked image (net.yazeed44.imagepicker.model.ImageEntry,
 * not served by Maven Central): the path of the image file.
 */
package net.yazeed44.imagepicker.model;

public class ImageEntry {

    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
