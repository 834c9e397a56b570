// Stand-in for SiliCompressor: decodes a picture (file: or content: Uri, or a plain path),
// scales it so its larger side is at most 1280 px, and writes it as a JPEG (quality 80).
package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SiliCompressor {
    private static final int MAX_SIDE = 1280;
    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call returns a new instance in this stub, unlike SiliCompressor, which keeps and
     * returns one shared instance.
     */
    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /** Returns the absolute path of the new JPEG in destination (made if missing). */
    public String compress(String imageUri, File destination) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(imageUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = open(imageUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) throw new IOException("Not a picture: " + imageUri);
            int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (largest > MAX_SIDE) {
                float f = MAX_SIDE / (float) largest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                        Math.max(1, Math.round(bitmap.getHeight() * f)), true);
            }
            if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Can't make " + destination);
            File out = File.createTempFile("IMG_", ".jpg", destination);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException("Compressing " + imageUri + " failed", e);
        }
    }

    private InputStream open(String imageUri) throws IOException {
        Uri uri = Uri.parse(imageUri);
        if (uri.getScheme() == null) return new FileInputStream(imageUri);
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Can't open " + imageUri);
        return in;
    }
}
