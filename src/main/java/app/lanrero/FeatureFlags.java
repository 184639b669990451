/*
 * Holds app-wide switches, all set once in the static initializer when the class is first loaded
 * and never changed afterwards. Only the references and drug-compare switches can be read from
 * outside.
 */
package app.lanrero;

import android.os.Build;

import storage.StorageCheck;

public class FeatureFlags {
  private static boolean enableTextSearch;
  private static boolean enableHistory;
  private static boolean enableBookmarks;
  private static boolean enableReferences;
  private static boolean enableShare;
  private static boolean enableDrugCompare;
  private static boolean supportsLollipop;

  private static boolean supportsMarshmallow;
  private static boolean hasStorageAccess;

  static {
    final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    enableTextSearch = true;
    enableBookmarks = true;
    enableHistory = true;
    enableReferences = true;
    enableShare = true;
    enableDrugCompare = true;

    // LOLLIPOP_MR1 is API 22, so this is true on API 22 and newer.
    supportsLollipop = sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1;
    supportsMarshmallow = sdkVersion >= Build.VERSION_CODES.M;

    // Checked once at class load, so a later change in storage availability is not seen here.
    hasStorageAccess = StorageCheck.isAvailable();
  }

  public static boolean isReferencesEnabled() {
    return enableReferences;
  }

  public static boolean isDrugCompareEnabled() {
    return enableDrugCompare;
  }
}
