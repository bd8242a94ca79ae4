/*
 * Serializable keep record filled from JSON by Gson, with nested types for its image sets,
 * product, option lists, price change and per-configuration price and availability. The URL and
 * store helpers check each nested level for null and fall back to null or an empty string. For
 * hero size the keep's own image set wins, then the product's first hero image.
 * KeepProduct.getRemainingAvailableOptions matches available configurations against the
 * CartOptions already chosen to list the values still open for one option, falling back to the
 * product's plain option lists.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keep.
 */
public class Keep implements Serializable {
  static public class PriceChange implements Serializable {
    @SerializedName("delta_pct")
    public String deltaPercent;

    @SerializedName("delta")
    public String priceDelta;
  }

  /**
   * One purchasable option combination with its own price and availability;
   * getRemainingAvailableOptions reads its map only through lowercased names.
   */
  static public class Configuration implements Serializable {
    @SerializedName("configuration")
    public Map<String, String> configurations;

    @SerializedName("price")
    public int priceCents;

    @SerializedName("is_available")
    public boolean isAvailable;
  }

  @SerializedName("product_id")
  public String productId;

  @SerializedName("author_id")
  public String authorId;

  @SerializedName("collection_id")
  public String collectionId;

  @SerializedName("parent_keep_id")
  public String parentKeepId;

  @SerializedName("date_created")
  public String dateCreated;

  @SerializedName("date_modified")
  public String dateModified;

  @SerializedName("author")
  public Profile author;

  @SerializedName("product")
  public KeepProduct product;

  @SerializedName("img")
  KeepImageSet imageSet;

  @SerializedName("image_bundle_id")
  public String imageBundleId;

  @SerializedName("keep_id")
  public String keepId;

  public String source;

  @SerializedName("web_detail_url")
  public String webDetailUrl;

  @SerializedName("is_ready_for_prime_time")
  boolean isReadyForPrimeTime;

  /**
   * With no product this returns comingsoon, as the product rule does for unavailable or unpriced
   * items.
   */
  public String getDisplayPrice(String fmt, String comingsoon) {
    if (product == null) {
      return comingsoon;
    }

    return product.getDisplayPrice(fmt, comingsoon);
  }

  public String getDisplayStore() {
    if (product == null) {
      return "";
    }

    if (product.originDomain != null) {
      String originDomain = product.originDomain;
      if (originDomain.startsWith("www.")) {
        originDomain = originDomain.substring(4);
      }

      return originDomain;
    } else if (product.targetUrl != null) {
      String targetUrl = product.targetUrl;
      URI url;
      try {
        // A scheme-less value such as "example.com/p" parses, but with a null host, which the
        // check below maps to an empty string.
        url = new URI(targetUrl);
      } catch (URISyntaxException e) {
        return "";
      }

      String strippedStore = url.getHost();
      if (strippedStore == null) {
        return "";
      }
      if (strippedStore.startsWith("www.")) {
        strippedStore = strippedStore.substring(4);
      }

      return strippedStore;
    } else {
      return "";
    }
  }

  /**
   * Unlike getHeroHeight and getHeroWidth there is no fallback to the product's hero image; a
   * missing keep hero gives null.
   */
  public String getHeroUrl() {
    if (hasValidHeroUrl()) {
      return imageSet.hero.url;
    } else {
      return null;
    }
  }

  /**
   * The double height is truncated, so 480.9 gives 480; the keep's hero wins, then the product's
   * first hero image, else 0.
   */
  public int getHeroHeight() {
    int heroHeight = 0;
    if (hasValidHeroUrl()) {
      heroHeight = (int) imageSet.hero.height;
    } else if (product != null && product.hasValidHeroImagelUrl()) {
      // Index 0 exists because hasValidHeroImagelUrl required a non-empty list with a non-null
      // first entry.
      heroHeight = (int) product.imageSet.hero.get(0).height;
    }

    return heroHeight;
  }

  public int getHeroWidth() {
    int heroWidth = 0;
    if (hasValidHeroUrl()) {
      heroWidth = (int) imageSet.hero.width;
    } else if (product != null && product.hasValidHeroImagelUrl()) {
      heroWidth = (int) product.imageSet.hero.get(0).width;
    }

    return heroWidth;
  }

  /**
   * An empty URL counts as missing, like a null one; the other keep-level hasValid checks apply
   * the same rule to their bundles.
   */
  public boolean hasValidHeroUrl() {
    return imageSet != null
        && imageSet.hero != null
        && imageSet.hero.url != null
        && imageSet.hero.url.length() > 0;
  }

  public String getLargeThumbnailUrl() {
    if (hasValidLargeThumbnailUrl()) {
      return imageSet.thumbLarge.url;
    } else {
      return null;
    }
  }

  public boolean hasValidLargeThumbnailUrl() {
    return imageSet != null
        && imageSet.thumbLarge != null
        && imageSet.thumbLarge.url != null
        && imageSet.thumbLarge.url.length() > 0;
  }

  public String getGridImageUrl() {
    if (hasValidGridImageUrl()) {
      return imageSet.grid.url;
    } else {
      return null;
    }
  }

  public boolean hasValidGridImageUrl() {
    return imageSet != null
        && imageSet.grid != null
        && imageSet.grid.url != null
        && imageSet.grid.url.length() > 0;
  }

  /**
   * Returns the "grid_ipad" bundle without the URL check, so it can be null or carry an empty URL
   * even when getLargeGridImageUrl returns null.
   */
  public ImageBundle getLargeGridImageBundle() {

    if (imageSet != null) {
      return imageSet.gridLarge;
    } else {
      return null;
    }
  }

  public String getLargeGridImageUrl() {
    if (hasValidLargeGridImageUrl()) {
      return imageSet.gridLarge.url;
    } else {
      return null;
    }
  }

  public int getLargeGridHeight() {
    int gridHeight = 0;
    if (hasValidLargeGridImageUrl()) {
      gridHeight = (int) imageSet.gridLarge.height;
    }

    return gridHeight;
  }

  public int getLargeGridWidth() {
    int gridWidth = 0;
    if (hasValidLargeGridImageUrl()) {
      gridWidth = (int) imageSet.gridLarge.width;
    }

    return gridWidth;
  }

  public boolean hasValidLargeGridImageUrl() {

    return imageSet != null
        && imageSet.gridLarge != null
        && imageSet.gridLarge.url != null
        && imageSet.gridLarge.url.length() > 0;
  }

  /**
   * Scales the grid image to containerWidth, keeping its shape: a 600 high, 400 wide image in a
   * 300 wide container gives ratio 1.5, height 450, width 300. imageSet must be non-null; only a
   * missing grid bundle is handled, returning all zeros.
   */
  public ImageHeightWidthRatio getAdjustedHeightWidthRectForGrid(int containerWidth) {
    if (this.imageSet.grid == null) {
      return new ImageHeightWidthRatio();
    }

    ImageBundle gridImage = this.imageSet.grid;

    // Sizes default to 0 when JSON omits them, and double division turns a zero width into
    // Infinity, or NaN when height is zero too, instead of an exception; for a positive container
    // width the int cast below makes these Integer.MAX_VALUE or 0.
    double heightWidthRatio = gridImage.height / gridImage.width;

    ImageHeightWidthRatio result = new ImageHeightWidthRatio();
    result.height = (int) (containerWidth * heightWidthRatio);
    result.width = containerWidth;
    result.ratio = heightWidthRatio;

    return result;
  }

  /**
   * Empty only when the product is missing; a product without a title yields null.
   */
  public String getProductTitle() {
    String result = "";
    if (product != null) {
      result = product.title;
    }

    return result;
  }

  /**
   * Needs a non-null product; any positive userSentiment counts as liked, zero or negative does
   * not.
   */
  public boolean isLikedByMe() {
    return product.userSentiment > 0;
  }

  static public class ImageHeightWidthRatio {
    public double ratio = 0;
    public int height = 0;
    public int width = 0;
  }

  /**
   * Each size key maps to one optional bundle, absent when the JSON lacks that key.
   */
  static public class KeepImageSet implements Serializable {
    public ImageBundle caine;
    public ImageBundle hero;
    public ImageBundle large;
    public ImageBundle small;

    @SerializedName("thumb_large")
    public ImageBundle thumbLarge;
    public ImageBundle medium;
    public ImageBundle grid;
    public ImageBundle original;

    @SerializedName("small2")
    public ImageBundle small2;

    @SerializedName("grid_progressive")
    public ImageBundle gridProgressive;

    /**
     * Keys starting with digits are not valid Java names, so SerializedName maps them onto
     * image138, image276 and image44.
     */
    @SerializedName("138x138")
    public ImageBundle image138;
    @SerializedName("276x276")
    public ImageBundle image276;
    @SerializedName("44x44")
    public ImageBundle image44;

    @SerializedName("grid_ipad")
    public ImageBundle gridLarge;

  }

  /**
   * Reads capitalized "Color" and "Size" keys, unlike the lowercase keys CartOptions writes.
   */
  static public class KeepOptions {
    @SerializedName("Color")
    public List<String> colors;

    @SerializedName("Size")
    public List<String> sizes;
  }

  /**
   * Each size holds a list, unlike KeepImageSet; the helpers in this file read only its first
   * entry.
   */
  static public class ProductImageSet implements Serializable {
    @SerializedName("small2")
    public List<ImageBundle> mediumSmall;
    @SerializedName("small")
    public List<ImageBundle> small;
    @SerializedName("hero")
    public List<ImageBundle> hero;
  }

  static public class KeepProduct implements Serializable {
    @SerializedName("product_id")
    public String productId;

    @SerializedName("source_id")
    public String sourceId;

    @SerializedName("source_store_id")
    public String sourceStoreId;

    @SerializedName("source")
    public KeepSource source;

    @SerializedName("is_affiliate_available")
    public boolean isAffiliateAvailable;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("cached_sentiment_score")
    public int cachedSentimentScore;

    @SerializedName("user_sentiment")
    public int userSentiment;

    @SerializedName("display_cents")
    public double displayCents;

    @SerializedName("origin_domain")
    public String originDomain;

    @SerializedName("origin_url")
    public String originUrl;

    @SerializedName("target_url")
    public String targetUrl;

    @SerializedName("is_available")
    public boolean isAvailable;

    @SerializedName("is_admin_available")
    public boolean isAdminAvailable;

    @SerializedName("is_crawler_available")
    public boolean isCrawlerAvailable;

    @SerializedName("is_admin_price_override")
    public boolean isAdminPriceOverride;

    @SerializedName("user_cents")
    public float userCents;

    @SerializedName("affiliate_cents")
    public float affiliateCents;

    @SerializedName("admin_cents")
    public float adminCents;

    @SerializedName("crawled_cents")
    public float crawledCents;

    @SerializedName("cached_outbound_clicks")
    public int cachedOutboundClicks;

    @SerializedName("cached_total_keeps")
    public int cachedTotalKeeps;

    @SerializedName("date_created")
    public String dateCreated;

    @SerializedName("date_modified")
    public String dateModified;

    @SerializedName("last_crawl_date")
    public String lastCrawlDate;

    @SerializedName("img")
    public ProductImageSet imageSet;

    @SerializedName("price_change")
    public PriceChange priceChange;

    public List<Configuration> configurations;

    public LinkedHashMap<String, List<String>> options;

    /**
     * Returns the map's live key set, not a copy, or null rather than an empty set when there are
     * no options.
     */
    public Set<String> getOptionNames() {
      return options != null && options.size() > 0 ? options.keySet() :
          null;
    }

    /**
     * With configurations present, collects optionName's value from each available configuration
     * that matches every selected option, once each in first-seen order; e.g. with size M chosen,
     * {color=red,size=M}, {color=blue,size=L} and an unavailable {color=green,size=M} give [red],
     * and no match gives an empty set. Otherwise it copies the plain list for optionName, or
     * returns null. selectedOptions must be non-null.
     */
    public Collection<String> getRemainingAvailableOptions(String optionName,
                                                           CartOptions selectedOptions) {
      Collection<String> availableVals;

      if (configurations != null && !configurations.isEmpty()) {
        availableVals = new LinkedHashSet<String>();
        for (Configuration config : configurations) {
          // Configuration maps are looked up only by lowercased names, so a key stored with
          // capitals never matches.
          if (config.isAvailable &&
              config.configurations != null &&
              config.configurations.containsKey(optionName.toLowerCase())) {

            boolean valid = true;

            // Each selected value is compared as given, without lowercasing. If optionName is
            // itself among the selections, only configurations holding that same value pass, so
            // the result has at most that one value.
            for (String cartOptionName : selectedOptions.keySet()) {
              if (!config.configurations.containsKey(cartOptionName.toLowerCase())) {
                valid = false;
              } else if (!config.configurations.get(cartOptionName.toLowerCase())
                  .equals(selectedOptions.get(cartOptionName))) {
                valid = false;
              }
            }

            if (valid &&
                !availableVals.contains(config.configurations.get(optionName.toLowerCase()))) {
              availableVals.add(config.configurations.get(optionName.toLowerCase()));
            }
          }
        }
      } else if (options != null
          && options.containsKey(optionName)
          && options.get(optionName) != null
          && options.get(optionName).size() > 0) {
        // Here optionName is looked up exactly as given, not lowercased, and the list is copied so
        // callers cannot change options through it.
        availableVals = new ArrayList<String>(options.get(optionName));
      } else {
        // Null only on this path; the configuration path returns an empty set instead when nothing
        // matches.
        availableVals = null;
      }

      return availableVals;
    }

    /**
     * Floors displayCents, then drops the cents by integer division: 1999.7 becomes 1999 cents
     * and, with "$", "$19"; 50 cents shows "$0". currencyFormat is prefixed, not used as a
     * pattern. Unavailable products and values under one cent give comingSoonKeyword.
     */
    public String getDisplayPrice(String currencyFormat, String comingSoonKeyword) {
      int cents = (int) Math.floor(displayCents);
      int dollars = cents / 100;
      if (!this.isAvailable || (cents <= 0)) {
        return comingSoonKeyword;
      } else {
        return currencyFormat + dollars;
      }
    }

    public String getSmallImageUrl() {
      if (hasValidSmallImagelUrl()) {
        return imageSet.mediumSmall.get(0).url;
      } else {
        return null;
      }
    }

    /**
     * Only the first image is checked; an empty list has none.
     */
    public boolean hasValidSmallImagelUrl() {
      // The isEmpty check has to come before get(0), which throws on an empty list; the && chain
      // stops at the first false test.
      return imageSet != null
          && imageSet.mediumSmall != null
          && !imageSet.mediumSmall.isEmpty()
          && imageSet.mediumSmall.get(0) != null
          && imageSet.mediumSmall.get(0).url != null
          && imageSet.mediumSmall.get(0).url.length() > 0;
    }

    public String getHeroImageUrl() {
      if (hasValidHeroImagelUrl()) {
        return imageSet.hero.get(0).url;
      } else {
        return null;
      }
    }

    /**
     * Only the first hero image is checked; an empty list has none.
     */
    public boolean hasValidHeroImagelUrl() {
      return imageSet != null
          && imageSet.hero != null
          && !imageSet.hero.isEmpty()
          && imageSet.hero.get(0) != null
          && imageSet.hero.get(0).url != null
          && imageSet.hero.get(0).url.length() > 0;
    }
  }
}
