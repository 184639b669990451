/*
 * Decodes image files or descriptors at a reduced size and redraws bitmaps at exact dimensions.
 * Each decode runs in two passes: a bounds-only pass fills outWidth and outHeight,
 * calculateInSampleSize turns them into a power-of-two sample factor, and a second pass decodes
 * the pixels with that factor.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import app.imageloader.ImageCache;

import java.io.FileDescriptor;

public class BitmapUtils {

  /**
   * The cache argument is not read; only the mutable flag is set.
   */
  private static void enableMutable(BitmapFactory.Options opts, ImageCache imageCache) {
    opts.inMutable = true;
  }

  /**
   * Returns a power of two, starting at 1, the value returned when the image already fits.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int inSampleSize = 1;

    // Raw height and width of image
    int height = options.outHeight;
    int width = options.outWidth;

    // For 4000x3000 with a 1000x1000 request, the halves are 2000 and 1500. At factor 1 the 1500
    // exceeds 1000, so the factor doubles to 2. Then 750 and 1000 are no longer above 1000, so the
    // loop stops and 2 is returned.
    if (height > reqHeight || width > reqWidth) {

      int halfHeight = height / 2;
      int halfWidth = width / 2;

      // Double inSampleSize until both halved dimensions fit within the requested size.
      while ((halfHeight / inSampleSize) > reqHeight
          || (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }

      // Halves the factor again when both full dimensions at the current factor fall below the
      // request.
      if ((height / inSampleSize) < reqHeight
          && (width / inSampleSize) < reqWidth) {
        Log.d("compress", "inSampleSize");
        inSampleSize /= 2;
      }
    }

    return inSampleSize;
  }

  public static Bitmap decodeSampledFileDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCache imageCache) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, this call returns no bitmap and only fills the outWidth and
    // outHeight fields on options.
    BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;

    enableMutable(options, imageCache);

    return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
  }


  /**
   * Unlike the descriptor variant, the result is not requested as mutable, and ARGB_8888 is asked
   * for explicitly.
   */
  public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * Scales each axis on its own, so the aspect ratio is not kept: 200x100 into 100x100 scales x by
   * 0.5 and y by 1.0. Returns null for a null or zero-sized source, or when creating or drawing
   * throws, for example on non-positive target dimensions.
   */
  public static Bitmap scaleBitmap(Bitmap bounded, int boundedWidth, int boundedHeight) {
    Bitmap scaled = null;
    if (bounded != null && bounded.getWidth() != 0 && bounded.getHeight() != 0) {
      try {
        scaled = Bitmap.createBitmap(boundedWidth, boundedHeight, Bitmap.Config.ARGB_8888);
        scaled.setDensity(bounded.getDensity());
        scaled.setHasAlpha(bounded.hasAlpha());
        Matrix transformation = new Matrix();
        transformation.setScale((float)boundedWidth / (float)bounded.getWidth(), (float)boundedHeight / (float)bounded.getHeight());
        Canvas canvas = new Canvas(scaled);
        // The filter, anti-alias and dither flags smooth the resampled pixels instead of picking
        // nearest neighbours.
        canvas.drawBitmap(bounded, transformation, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
      } catch (Exception ignored) {}
    }
    return scaled;
  }
}
