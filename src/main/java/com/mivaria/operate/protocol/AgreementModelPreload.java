/*
 * Wraps PreloadDataProvider so the agreement can be requested early with preload and read later
 * through loadAgreement. agreementUrl serves as the key for both calls. AgreementEntityData makes
 * the actual request, posting the key in the body to labelUrl and passing the code, message and
 * parsed model to the listener.
 */
package com.mivaria.operate.protocol;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.data.PreloadData;
import com.mivaria.operate.support.data.PreloadDataProvider;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

class AgreementModelPreload {

  public static final String agreementUrl = ApiProvider.labelUrl + "?key=sdk_popup_login_protocol";

  public AgreementModelPreload() {}

  public void preload() {
    PreloadDataProvider.preload(agreementUrl, new AgreementEntityData());
  }

  public void loadAgreement(DataListener<AgreementModel> dataListener) {
    // Reads under the same agreementUrl key that preload used, so the two calls must keep using
    // the same constant.
    PreloadDataProvider.get(agreementUrl, AgreementModel.class, dataListener);
  }

  public static class AgreementEntityData extends PreloadData {

    private AgreementEntityData() {}

    @Override
    public void load(final DataListener<Object> dataListener) {
      AbstractMap params = OperateProvider.getInstance().getCommonParams();
      params.put("key", "sdk_popup_login_protocol");
      Request.post().api(ApiProvider.labelUrl).body(params).execute(AgreementModel.class, result -> {
        // Code, message and model are passed on as received; a null model is left for the caller
        // to check.
        dataListener.onFinished(result.code(), result.message(), result.data());
      });
    }
  }
}
