package com.evtevio.spiraapps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Copies the image behind the Uri into captured.jpg in the cache directory. The file is
     * returned even when the copy fails; decoding it then gives null.
     */
    public static File convertImageUriToFile(final Uri imageUri, final Context context) {
        final File file = new File(context.getCacheDir(), "captured.jpg");
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Decodes the file with the smallest power-of-two sample size that makes both sides fit
     * within reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(final String path, final int reqWidth, final int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns a copy turned clockwise by the given degrees, or null for a null bitmap.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final int degrees) {
        if (bitmap == null)
            return null;
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
