package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images decoded for the app's screens, kept under their titles until released.
 */
public final class ImageCache {

    private static final Map<String, Bitmap> IMAGES = new HashMap<>();

    private ImageCache() {
    }

    /** The image cached under the title, else the one at the URI, decoded and cached; null when unreadable. */
    public static synchronized Bitmap load(String title, String uriString, Context context) {
        Bitmap image = IMAGES.get(title);
        if (image == null && uriString != null) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uriString))) {
                image = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                image = null;
            }
            if (image != null) {
                IMAGES.put(title, image);
            }
        }
        return image;
    }

    public static synchronized void release(String title, Context context) {
        IMAGES.remove(title);
    }
}
