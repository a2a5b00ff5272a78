/*
 * Runs the protocol consent step and reports the outcome through an AlListener<Void>.
 * fetchAgreement asks label-single for the init protocol. An empty agreement, a device match or
 * the PASSED_CODE response counts as passed, and a network error opens a retry dialog that can run
 * it again. Otherwise a ProtocolDialog is shown, and accepting it runs finishProtocol.
 * showProtocolDialog does the same for the preloaded login agreement, but goes to
 * ProtocolUpgradeModel.checkUpgrade when ProtocolTrace already reports it passed.
 */
package com.mivaria.operate.protocol;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

public class ProtocolController {

  public static final String labelSingleUrl = ApiProvider.stkBaseUrl + "label-single";

  /**
   * Response code meaning the server already records consent; fetchAgreement then sets the
   * protocol passed and reports OK.
   */
  public static final int PASSED_CODE = 10000;

  /**
   * Time of the last accepted retry, shared by every retry dialog, so retries less than 5 s apart
   * are refused.
   */
  public static long lastRetryTime;

  public final static AgreementModelPreload agreementPreload = new AgreementModelPreload();

  public static void showProtocolDialog(Activity activity, AlListener<Void> listener) {
    // When already passed, the listener goes to checkUpgrade instead of being called here.
    if (ProtocolTrace.isPassed()) {
      OperateProvider.getInstance().onProtocolAgreed();
      ProtocolUpgradeModel.checkUpgrade(listener);
      return;
    }
    agreementPreload.loadAgreement(new DataListener<AgreementModel>() {
      @Override
      public void onFinished(int code, String msg, final AgreementModel agreementModel) {
        if (code == 0 && agreementModel != null) {
          // All three texts empty means there is nothing to show, so it is treated as accepted.
          if (TextUtils.isEmpty(agreementModel.title) && TextUtils.isEmpty(agreementModel.content)
              && TextUtils.isEmpty(agreementModel.readText)) {
            checkProtocol(listener);
          } else {
            String clickUrl = OperateProvider.getInstance().getConfig().statistics.clickUrl;
            ProtocolDialog dialog =
                new ProtocolDialog(activity, agreementModel, clickUrl, result -> {
                  if (result.success()) {
                    checkProtocol(listener);
                  } else {
                    // A declined or failed dialog result is passed back unchanged.
                    listener.onFinished(result);
                  }
                });
            dialog.show();
            EventReport.reportEvent("policy_popup_exposure");
          }
        } else {
          // Any nonzero code or null model becomes failure code 3 with the loader's message.
          listener.onFinished(new AlResult<>(3, false, msg));
        }
      }
    });
  }

  public static void showRetryDialog(final Activity act, final AlListener<Void> listener) {
    AbsDialog.Builder builder = new AbsDialog.Builder();
    // A retry needs a valid network and more than 5 s since the last accepted one; otherwise a
    // toast shows and the dialog stays open. For example, with the last retry at 10 s, a tap at 13
    // s only toasts.
    builder.positiveButton(Res.string("thee_ope_retry"), (dialog, which) -> {
      if (AlChecker.isNetworkValid()) {
        long now = System.currentTimeMillis();
        if (now - lastRetryTime > 5000) {
          // Dismissed before fetchAgreement so a new retry dialog doesn't stack on this one.
          dialog.dismiss();
          lastRetryTime = now;
          fetchAgreement(act, listener);
        } else {
          ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
        }
      } else {
        ActivityExt.toast(Res.string("thee_network_error_normal"));
      }
    });
    builder.negativeButton(Res.string("thee_ope_quit_game"), (dialog, which) -> {
      // Quitting reports code 5 with the quit text as its message.
      listener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
    });
    NetworkErrorDialog dialog = new NetworkErrorDialog(act, builder);
    dialog.show();
  }

  public static void preloadAgreement() {
    agreementPreload.preload();
  }

  public static void fetchAgreement(final Activity activity, final AlListener<Void> listener) {
    // Already passed reports OK without a request and without running finishProtocol.
    if (ProtocolTrace.isPassed()) {
      listener.onFinished(AlResult.OK);
      return;
    }
    AbstractMap params = OperateProvider.getInstance().getCommonParams();
    params.put("key", "sdk_popup_init_protocol_passed");
    // Replaces "v2.0" with "v1.0" in the URL; a base URL without "v2.0" is left as it is.
    Request.post().api(labelSingleUrl.replace("v2.0", "v1.0")).body(params).execute(AgreementModel.class, result -> {
      if (result.success()) {
        final AgreementModel model = result.data();
        if (TextUtils.isEmpty(model.title) && TextUtils.isEmpty(model.content) && TextUtils.isEmpty(model.readText)) {
          listener.onFinished(AlResult.OK);
        } else {
          // A listed device skips the dialog and reports OK without finishProtocol, so nothing
          // records it as passed.
          if(model.deviceMatched){
            listener.onFinished(AlResult.OK);
            return;
          }
          ProtocolDialog dialog = new ProtocolDialog(activity, model, model.clickUrl, dialogResult -> {
            if (dialogResult.success()) {
              finishProtocol(listener);
            } else {
              listener.onFinished(dialogResult);
            }
          }) {
            // Overridden so the exposure report carrying clickUrl is sent each time this dialog is
            // shown.
            @Override
            public void show() {
              super.show();
              EventReport.reportWithTimelineAndEvent(model.clickUrl, "policy_popup_exposure", "");
            }
          };
          dialog.show();
        }
      } else {
        if (result.code() == PASSED_CODE) {
          OperateProvider.getInstance().setProtocolPassed(true);
          listener.onFinished(AlResult.OK);
        } else {
          if (result.isNetworkError()) {
            showRetryDialog(activity, listener);
          } else {
            // Other failures become code 3 with the server's message.
            listener.onFinished(new AlResult<Void>(3, false, result.message()));
          }
        }
      }
    });
  }

  /**
   * The listener is called last, after OperateProvider is notified and ProtocolTrace is marked
   * passed.
   */
  public static void finishProtocol(final AlListener<Void> listener) {
    OperateProvider.getInstance().onProtocolAgreed();
    ProtocolTrace.markPassed();
    listener.onFinished(AlResult.OK);
  }

  /**
   * Used by showProtocolDialog for both an accepted dialog and an empty agreement; it runs
   * finishProtocol as it stands.
   */
  public static void checkProtocol(final AlListener<Void> listener) {
    finishProtocol(listener);
  }
}
