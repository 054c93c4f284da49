package pl.polidea.coverflow;

/**
 * The cover flow's resource image adapter; BitmapImageAdapter takes its log tag from this name.
 */
public class ResourceImageAdapter {
}
