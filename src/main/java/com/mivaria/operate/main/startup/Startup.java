/*
 * Runs a startup-ad chain. fetchStartupItems posts to the startup-ad or custom-popup endpoint,
 * chosen by the flag it stores in customPopup, then downloads each returned image. showStartup
 * shows the first unshown item in a StartupDialog. When nothing is left to show, or a dialog is
 * dismissed unconsumed, fallbackStartup fetches custom popups; once they are in use for the same
 * token, it hands over to CouponProvider. All state is static and shared: startupItems, the
 * customPopup and dialogShowing flags, and cachedToken.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Startup {

  public final static String startupAdUrl = ApiProvider.stkBaseUrl + "startupAd";

  public final static String customPopupUrl = ApiProvider.stkBaseUrl + "ad-customPopup";

  public static final String GIF_EXT = "gif";

  /**
   * Shared loader whose memoryCache holds the non-GIF images keyed by URL.
   */
  public static final ImageLoader imageLoader = new ImageLoader();

  /**
   * Replaced rather than changed in place by each fetch and whenever showStartup or a dismiss
   * clears it. showStartup only ever looks at index 0.
   */
  public static List<StartupModel.Result> startupItems = new ArrayList<>();

  public static final long ONE_DAY_MILLIS = 86400000L;

  /**
   * Set while a StartupDialog is up, so a second showStartup marks the item shown but opens no
   * second dialog.
   */
  public static boolean dialogShowing;

  /**
   * Picks both the endpoint and the JSON key StartupModel.parse reads ("list" or "result"), so it
   * must be set before the response is parsed.
   */
  public static boolean customPopup = false;

  public static String displayedSetKey = "KEY_STARTUP_DISPLAYED_SET_ID";

  /**
   * Token the custom-popup request was made with; fallbackStartup compares it with the current
   * token to tell whether the user has changed since.
   */
  public static String cachedToken;

  public static boolean isCustomPopupMode() {
    return customPopup;
  }

  /**
   * In custom-popup mode with an empty token it returns before any request, leaving startupItems
   * as they are. A failed response resets startupItems to empty but still calls
   * downloadStartupImages, which in custom-popup mode then calls showStartup.
   */
  public static void fetchStartupItems(boolean isCustomPopup) {
    customPopup = isCustomPopup;
    HashMap params = OperateProvider.getInstance().getCommonParams();
    if (customPopup) {
      cachedToken = OperateProvider.getInstance().getUserProvider().getUser().getToken();
      if (TextUtils.isEmpty(cachedToken)) {
        return;
      } else {
        params.put("token", cachedToken);
      }
    }
    String display = collectDisplayedIds();
    if (!TextUtils.isEmpty(display)) {
      params.put("displayed", display);
    }
    Request.post().api(isCustomPopup ? customPopupUrl : startupAdUrl).body(params).execute(StartupModel.class, result -> {
      if (result.success() && result.code() == ApiProvider.CODE_SUCCESS) {
        StartupModel startupModel = result.data();
        startupItems = startupModel.results;
      } else {
        startupItems = new ArrayList<>();
      }
      downloadStartupImages(startupItems);
    });
  }

  /**
   * Index i must line up with startupItems, because localPath is written there. .gif URLs are
   * saved to a file, other images are cached in memory. Per-item delays grow because index is i + 1.
   */
  public static void downloadStartupImages(List<StartupModel.Result> list) {
    for (int i = 0; i < list.size(); i++) {
      String url = list.get(i).imageUrl;
      // endsWith checks only the last three characters, so any URL ending in "gif", with or
      // without a dot, goes to a file, while one with a query string after it does not.
      if (url.endsWith(GIF_EXT)) {
        // The path depends only on the item's position: <external files
        // dir>/special_shaped/<i>_shaped.gif.
        String savePath = SdkFileIO.join(SdkFileIO.join(AlContext.appContext()
            .getExternalFilesDir(null).getAbsolutePath(), "special_shaped"), i + "_shaped.gif");
        // A finished download calls showStartup only in custom-popup mode. In startup mode the
        // listener is null and the result is dropped.
        imageLoader.downloadImageToFile(savePath, url, i + 1, customPopup ? result -> {
          Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
        } : null);
        // localPath is set as soon as the request starts, before the file has been written.
        startupItems.get(i).setLocalPath(savePath);
      } else {
        imageLoader.cacheImage(url, i + 1, customPopup ? result -> {
          Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
        } : null);
        // For cached images the URL doubles as the memoryCache key.
        startupItems.get(i).setLocalPath(url);
      }
    }
    // An empty custom-popup list still calls showStartup, so the chain reaches fallbackStartup and
    // the coupon step.
    if (customPopup && list.size() <= 0) {
      Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
    }
  }

  /**
   * In startup mode on a cloud phone or cloud game whose switch is off, the list is emptied and
   * control goes straight to fallbackStartup. If a dialog is already up, it returns after marking
   * index 0 shown.
   */
  public static void showStartup(Activity activity) {
    CloudClient cloudControl = OperateProvider.getInstance().getCloud().getClient();
    boolean phoneEnabled = OperateProvider.getInstance().getConfig().cloud.startupAdSwitchPhone;
    boolean gameEnabled = OperateProvider.getInstance().getConfig().cloud.startupAdSwitchGame;
    // Custom popups are never cleared here
    if (!customPopup && OperateProvider.getInstance().isCloudEnvironment()
        && (cloudControl.isCloudPhone() && !phoneEnabled || cloudControl.isCloudGame() && !gameEnabled)) {
      startupItems = new ArrayList<>();
    }
    // shown keeps each download callback from reopening the same item. Those later calls reach
    // fallbackStartup, which does nothing while startupItems is non-empty.
    if (startupItems.size() > 0 && !startupItems.get(0).shown) {
      startupItems.get(0).shown = true;
      if (dialogShowing) {
        return;
      }
      StartupDialog dialog =
          new StartupDialog(activity, "about:blank", 2, new AbsDialog.Builder().layout(Res.layout("thee_ope_special_shaped_dialog"))
              .theme(Res.style("Thee.Operate.Theme.Dialog.Content.Translucent")));

      // Set before show so that every dismiss resets dialogShowing.
      dialog.setOnDismissListener((di) -> {
        dialogShowing = false;
        if (!dialog.isConsumed()) {
          // The shown item was closed untaken: its stage is over and the chain goes on.
          startupItems = new ArrayList<>();
          fallbackStartup(false);
        }
      });
      dialog.show();
      dialogShowing = true;
    } else {
      fallbackStartup(false);
    }
  }

  /**
   * Each stored entry is "id:millis". Entries younger than ONE_DAY_MILLIS are kept, and their ids
   * are joined with commas. The write-back drops the rest. For example, "a:<now-1h>" and
   * "b:<now-25h>" return "a" and keep only the first entry. An entry without a colon or with a
   * non-numeric time throws.
   */
  public static String collectDisplayedIds() {
    StringBuilder displayed = new StringBuilder();
    final long now = System.currentTimeMillis();
    final Set<String> validItems = new HashSet<>();
    Set<String> rawItems = SdkPreference.instance().getStringSet(displayedSetKey, new HashSet<>());
    for (String item : rawItems) {
      String[] parts = item.split(":");
      String id = parts[0];
      long recordTime = Long.parseLong(parts[1]);
      if (now - recordTime < ONE_DAY_MILLIS) {
        validItems.add(item);
        // Checking the builder's content keeps a comma from leading the list.
        if (!displayed.toString().isEmpty()) {
          displayed.append(",");
        }
        displayed.append(id);
      }
    }
    SdkPreference.instance().putStringSet(displayedSetKey, validItems).apply();
    return displayed.toString();
  }

  /**
   * Acts only when startupItems is empty. In custom-popup mode with an unchanged token, it runs
   * the coupon step with isCustomPopup. Otherwise, including the first call in startup mode, it
   * fetches custom popups, whose downloads call showStartup and so lead back here once they are
   * used up.
   */
  public static void fallbackStartup(boolean isCustomPopup) {
    if (startupItems.size() <= 0) {
      if(customPopup && Objects.equals(cachedToken,OperateProvider.getInstance().getUserProvider().getUser().getToken())){
        CouponProvider.getInstance().showCoupon(isCustomPopup);
      } else {
        fetchStartupItems(true);
      }
    }
  }

  public static class StartupModel implements ResponseModel {

    public List<Result> results = new ArrayList<>();

    @Override
    public void parse(JSONObject payload) {
      // The key is chosen by the static mode flag at parse time, not by which URL was requested.
      JSONArray array = payload.optJSONArray(isCustomPopupMode() ? "list" : "result");
      // A missing array or non-object elements give fewer results, or none, rather than an error.
      for (int i = 0; array != null && i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Result result = new Result(obj.optString("id"), obj.optString("title"), obj.optString("image"), obj.optJSONObject("enter"));
          results.add(result);
        }
      }
    }

    @Override
    public boolean isSuccess(int code, JSONObject payload) {
      // Any HTTP_OK with a body counts as success; fetchStartupItems checks the server code
      // itself.
      return code == ApiProvider.HTTP_OK && payload != null;
    }

    public static class Result {
      public String id;
      public String title;
      public String imageUrl;
      public boolean shown;
      public String localPath;
      public JSONObject enter;
      public String jumpTo = "";

      /**
       * jumpTo stays "" unless the nested path enter.action_args.extra.jump_to exists.
       */
      public Result(String id, String title, String imageUrl, JSONObject enter) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.enter = enter;
        if (this.enter != null) {
          JSONObject actionArgs = this.enter.optJSONObject("action_args");
          if (actionArgs != null) {
            JSONObject extra = actionArgs.optJSONObject("extra");
            if (extra != null) {
              this.jumpTo = extra.optString("jump_to");
            }
          }
        }
      }

      /**
       * Holds a file path for GIFs and, for other images, the image URL used as the memoryCache
       * key.
       */
      public void setLocalPath(String localPath) {
        this.localPath = localPath;
      }
    }
  }
}
