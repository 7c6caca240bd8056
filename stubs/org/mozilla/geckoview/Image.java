/* Stand-in for GeckoView's Image: an add-on's icon, decoded on request. */
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image {
    private final byte[] bytes;

    Image(byte[] bytes) { this.bytes = bytes; }

    public GeckoResult<Bitmap> getBitmap(int size) {
        // Decodes synchronously here, while GeckoView completes this result asynchronously.
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (b == null) return GeckoResult.fromException(new IllegalArgumentException("not an image"));
        return GeckoResult.fromValue(Bitmap.createScaledBitmap(b, size, size, true));
    }
}
