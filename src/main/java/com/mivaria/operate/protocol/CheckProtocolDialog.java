/*
 * A dialog shown before login that asks the user to accept the protocol, with the tips text picked
 * by loginType. Close reports a close click and dismisses without calling callback. Accept reports
 * an agree click, calls callback with OK, then dismisses. Label clicks inside the title or tips
 * text come back through onFinished and go to ALabelSupport with the owner activity. Each button
 * sets the shared EventId.EventAttribute fields just before reporting, since the report reads
 * them.
 */
package com.mivaria.operate.protocol;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.ProtocolEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

public class CheckProtocolDialog extends AbsDialog implements AlListener<String> {

  public final ProtocolEntity protocolEntity;

  public final String loginType;

  public final AlListener<Void> callback;

  /**
   * Outside taps don't close it. Dismissing it any way other than Accept leaves callback uncalled.
   */
  public CheckProtocolDialog(Activity ownerActivity, ProtocolEntity entity, String loginType, AlListener<Void> callback) {
    super(ownerActivity, new Builder().cancelable(true)
        .layout(Res.layout("thee_ope_account_check_protocol_dialog"))
        .width(Res.dimen("thee_ope_account_accept_dialog_width")));
    setOwnerActivity(ownerActivity);
    setCanceledOnTouchOutside(false);
    this.protocolEntity = entity;
    this.loginType = loginType;
    this.callback = callback;
  }

  @Override
  public void initWindow() {
    applyDefaultWindow();
  }

  @Override
  public void initViews() {

    ImageView ivClose = findViewById(Res.id("thee_ope_account_check_protocol_id_iv_close"));
    AlignTextView atvTitle = findViewById(Res.id("thee_ope_account_check_protocol_id_atv_title"));
    AlignTextView atvTips = findViewById(Res.id("thee_ope_account_check_protocol_id_atv_tips"));
    TextView tvAccept = findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept"));

    ivClose.setOnClickListener(new OnPreventMultipleClickListener() {
      @Override
      public void OnPreventMultipleClick(View v) {
        // policyAction must be set before reportLoginDialogClick, which reads the shared
        // attribute.
        EventId.EventAttribute.policyAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_close"));
        EventReport.reportLoginDialogClick();
        dismiss();
      }
    });

    atvTitle.setAlignText(protocolEntity.getTitle(), Res.color("thee_ope_color_de000000"), 4.5f, 18);
    // The dialog itself handles label clicks from both text views through onFinished.
    atvTitle.setOnALabelClick(this);

    // loginType must not be null, because a switch on a null String throws NullPointerException.
    // An unknown type leaves both the tips text and loginWay unchanged.
    switch (loginType) {
      case "quick":
        EventId.EventAttribute.loginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
        atvTips.setAlignText(protocolEntity.getQuickTips(), Res.color("thee_ope_color_de000000"), 3f, 14);
        break;
      case "password":
        EventId.EventAttribute.loginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
        atvTips.setAlignText(protocolEntity.getPasswordTips(), Res.color("thee_ope_color_de000000"), 3f, 14);
        break;
      case "onekey":
        EventId.EventAttribute.loginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
        atvTips.setAlignText(protocolEntity.getOneKeyTips(), Res.color("thee_ope_color_de000000"), 3f, 14);
        break;
      case "phone":
        EventId.EventAttribute.loginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
        atvTips.setAlignText(protocolEntity.getPhoneTips(), Res.color("thee_ope_color_de000000"), 3f, 14);
        break;
      default:
        break;
    }

    atvTips.setOnALabelClick(this);

    tvAccept.setText(protocolEntity.getAcceptText());
    // An empty accept text hides the button, leaving close as the only way out, so callback is not
    // called.
    tvAccept.setVisibility(TextUtils.isEmpty(protocolEntity.getAcceptText()) ? View.GONE : View.VISIBLE);
    tvAccept.setOnClickListener(new OnPreventMultipleClickListener() {
      @Override
      public void OnPreventMultipleClick(View v) {
        EventId.EventAttribute.policyAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_agree"));
        EventReport.reportLoginDialogClick();
        // callback runs before dismiss, while the dialog is still showing.
        callback.onFinished(AlResult.OK);

        dismiss();
      }
    });

  }

  @Override
  public void onFinished(AlResult<String> data) {
    ALabelSupport.handleLabel(getOwnerActivity(), data.data());
  }

}
