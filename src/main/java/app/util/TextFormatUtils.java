/*
 * Holds text and input helpers: copying a bundled asset to a file, formatting drug prices with
 * grouping separators, and showing or hiding the soft keyboard for a view. The two number formats
 * are shared statics built from patterns, so their separators follow the default locale.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import ru.telrira.drugs.model.Drug;

public class TextFormatUtils {

  private static DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
  private static DecimalFormat integerFormat = new DecimalFormat("#,##0");

  /**
   * Returns true unconditionally.
   */
  static public boolean isSupported() {
    return true;
  }

  // Returns false when the copy failed; the destination may then be missing or cut short.
  public static boolean copyAsset(final AssetManager assets, final String assetPath, final String destPath) {

    try (InputStream inputStream = assets.open(assetPath)) {

      File parentDir = new File(destPath).getParentFile();
      if (parentDir != null) {
        // Missing parent directories are created first so that FileOutputStream can open the file;
        // a failure here surfaces as the IOException from that open.
        parentDir.mkdirs();
      }
      // FileOutputStream truncates an existing file, and try-with-resources closes both streams
      // whether copying succeeds or throws.
      try (OutputStream outputStream = new FileOutputStream(new File(destPath))) {

        byte[] buffer = new byte[1024];

        int length;
        while ((length = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, length);
        }

        outputStream.flush();
      }
      return true;

    } catch (IOException e) {
      Log.e("111", "copy assets error", e);
      return false;
    }
  }

  /**
   * Mutates the drug: a zero bound is replaced by the other bound, so from 0 and to 1500 become
   * 1500 and 1500 and yield "1,500". When both are zero, both stay zero.
   */
  public static String formatPriceRange(Drug drug) {
    String priceText = "";

    if (drug.priceFrom.intValue() == 0)
      drug.priceFrom = drug.priceTo;
    if (drug.priceTo.intValue() == 0)
      drug.priceTo = drug.priceFrom;

    if (drug.priceFrom.equals(drug.priceTo))
      priceText += drug.priceFrom.intValue() >= 1000 ? formatPrice(drug.priceFrom.intValue(), false) : drug.priceFrom;
    else {
      priceText += drug.priceFrom.intValue() >= 1000 ? formatPrice(drug.priceFrom.intValue(), false) : drug.priceFrom;
      priceText += " - ";
      priceText += drug.priceTo.intValue() >= 1000 ? formatPrice(drug.priceTo.intValue(), false) : drug.priceTo;
    }

    return priceText;
  }

  public static String formatPrice(double price, boolean keepDecimals) {
    // With keepDecimals false, 1234.56 gives "1,235"; with it true, "1,234.56". Below 1000 two
    // decimals are always kept, so 999 gives "999.00".
    return !keepDecimals && price >= 1000 ? integerFormat.format(price) : decimalFormat.format(price);
  }

  public static void hideKeyboard(View view) {
    InputMethodManager in = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // getSystemService can return null, so the call is guarded instead of throwing.
    if (in != null) {
      in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
  
  public static void showKeyboard(View view) {
    InputMethodManager in = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (in != null) {
      in.showSoftInput(view, 0);
    }
  }
}
