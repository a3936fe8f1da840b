/*
 * Singleton facade over GuideSettings, which holds the guide-screen and discount-image settings,
 * and DiscountStorage, which holds the stored show state. Guide screens come from getOptions and
 * getOption and count as shown once clearCache records them. isCacheStale remains true until
 * markCacheUpdated has stored a fresh show time and setCacheKey has saved the current getUrlName
 * value, because either an elapsed cycle or a mismatched name makes it stale.
 */
package ru.zenrenix.taxophone.provider.guide2;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.guide.DiscountStorage;
import ru.zenrenix.taxophone.provider.guide.GuideAssets;
import ru.zenrenix.taxophone.provider.guide.GuideSettings;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;

public class CacheManager {
  private static CacheManager instance = null;

  /**
   * Double-checked creation: the unsynchronized first test skips locking once the instance exists,
   * and the second test inside the lock stops two threads from each creating one.
   */
  public static CacheManager getInstance() {
    if (instance == null) {
      synchronized (CacheManager.class) {
        if (instance == null) {
          instance = new CacheManager();
        }
      }
    }

    return instance;
  }

  private boolean isLoaded() {
    return GuideSettings.isDiscountEnabled();
  }

  /**
   * index must lie within getOptions().size().
   */
  public String getOption(int index) {
    String s = GuideSettings.getScreens().get(index);
    return s;
  }

  public void setCacheKey(String cacheKey) {
    DiscountStorage.saveFileName(cacheKey);
  }

  public boolean isGuidesNotShown() {
    return !DiscountStorage.wereGuidesShown();
  }

  public String buildOptionsKey(String url) {
    return (TextUtils.isEmpty(url)) ? "" :
      "get_options-" + VirtualServicesManager.getInstance().getSelectedProgramKey() + "-" + extractFileName(url);
  }

  public boolean hasOptions() {
    return GuideSettings.isEnabled() && GuideSettings.getScreens().size() > 0;
  }

  /**
   * Takes the text after the last '/' and before the last '?', or to the end when there is no '?':
   * "a/b/c.png?v=2" gives "c.png", and "c.png" alone is returned unchanged.
   */
  public String extractFileName(String url) {
    return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?") != -1 ? url.lastIndexOf("?") : url.length());
  }

  public String toAssetUrl(String fileName) {
    return TextUtils.isEmpty(fileName) ? "" : "file:///android_asset/" + fileName;
  }

  /**
   * Only marks the guides as shown, so isGuidesNotShown turns false.
   */
  public void clearCache() {
    DiscountStorage.markGuidesShown();
  }

  public List<String> getOptions() {
    return GuideSettings.getScreens();
  }

  /**
   * Looks only at the top level of the app's assets, so a name inside a subfolder is not found; a
   * listing failure also yields false.
   */
  public boolean assetExists(String name) {
    AssetManager mgr = TaxophoneApplication.getInstance().getAssets();
    try {
      String[] children = mgr.list("");

      if (Arrays.asList(children).contains(name)) {
        return true;
      }
    } catch (IOException e) {
      return false;
    }

    return false;
  }

  public String getCacheUrl() {
    return GuideSettings.getBackgroundImage();
  }

  public String normalizeText(String text) {
    return GuideAssets.getAssetName(text);
  }

  /**
   * The cycle is at least one day, so a setting of 0 or less counts as 1. Stale means discounts
   * are on and either the show time plus the cycle has passed with an image name present, or the
   * image name differs from the saved file name. A never-stored show time of 0 makes any past
   * cycle expired.
   */
  public boolean isCacheStale() {
    long days = GuideSettings.getDiscountDaysCycle();
    long showTime = DiscountStorage.getShowTime();
    String fileName = DiscountStorage.getFileName();
    String imageUrl = getUrlName();
    long cacheTime = TimeUnit.DAYS.toMillis(Math.max(days, 1));

    Date showDate = new Date(showTime + cacheTime);
    Date currDate = new Date();

    boolean timeIsOut = showDate.before(currDate);
    boolean imageUrlUpdated = !TextUtils.isEmpty(imageUrl) && !fileName.equals(imageUrl);

    return (GuideSettings.isDiscountEnabled() && timeIsOut && !TextUtils.isEmpty(imageUrl)) ||
      (GuideSettings.isDiscountEnabled() && imageUrlUpdated);
  }

  /**
   * isLoaded only checks the discount flag, so readiness also needs a non-empty discount image
   * URL.
   */
  public boolean isReady() {
    return isLoaded() && !TextUtils.isEmpty(getInstance().getLastUrl());
  }

  public String getLastUrl() {
    return GuideSettings.getDiscountImage();
  }

  public String getUrlName() {
    return extractFileName(GuideSettings.getDiscountImage());
  }

  public String getCacheFileName() {
    return GuideSettings.getDiscountBackgroundImage();
  }

  /**
   * Restarts the cycle that isCacheStale measures from the current time.
   */
  public void markCacheUpdated() {
    DiscountStorage.saveShowTime(new Date().getTime());
  }
}
