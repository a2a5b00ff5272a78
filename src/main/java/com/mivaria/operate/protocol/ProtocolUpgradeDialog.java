/*
 * Shows an upgraded protocol's title and content and routes its two buttons through handleAction.
 * The constructor gives each button the entity's function for it and an element name read from a
 * resource. bindViews fills the two align text views and makes this dialog their label listener,
 * and onFinished opens a tapped label from the owner activity. show reports an exposure on every
 * call.
 */
package com.mivaria.operate.protocol;

import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.protocol.ProtocolUpgradeModel.ProtocolUpgradeEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * Notice of an upgraded protocol over the current activity, in the agreement popup's layout. Its
 * buttons run the functions the entity names, as ProtocolDialog.handleAction does; accepting logs
 * consent for the entity's id and version.
 */
class ProtocolUpgradeDialog extends ActionDialog implements AlListener<String> {

    public final ProtocolUpgradeEntity entity;

    public ProtocolUpgradeDialog(ProtocolUpgradeEntity entity, AlListener<Void> listener) {
        // Html.fromHtml lets the entity's button texts carry markup; an empty text gives the
        // builder null.
        super(OperateProvider.getInstance().getCurrentActivity(), new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_login_protocol_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(TextUtils.isEmpty(entity.cancelText) ? null : Html.fromHtml(entity.cancelText),
                        (dialog, which) -> handleAction(dialog, entity, entity.cancelFunc,
                                Res.getString(Res.string("thee_ope_event_id_policy_click_cancel")), listener))
                .positiveButton(TextUtils.isEmpty(entity.okText) ? null : Html.fromHtml(entity.okText),
                        (dialog, which) -> handleAction(dialog, entity, entity.okFunc,
                                Res.getString(Res.string("thee_ope_event_id_policy_click_agree")), listener)));
        // onFinished hands this owner activity to ALabelSupport when a label is tapped.
        setOwnerActivity(OperateProvider.getInstance().getCurrentActivity());
        this.entity = entity;
    }

    @Override
    public void bindViews() {
        AlignTextView title = findViewById(Res.id("thee_ope_login_protocol_id_atv_title"));
        AlignTextView content = findViewById(Res.id("thee_ope_login_protocol_id_atv_content"));
        title.setAlignText(entity.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
        content.setAlignText(entity.content, Res.color("thee_ope_color_333333"), 4f, 14);
        // Label taps in either text reach onFinished with the tapped label's data.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }

    @Override
    public void show() {
        super.show();
        // The exposure is reported after super.show(), once per show call, repeat shows included.
        EventReport.reportEvent(EventId.policyUpdatePopupExposure);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabel(getOwnerActivity(), result.data());
    }

    /**
     * cancel answers code 1, kill_process code 5; ok (with a network) logs consent type "2" for the
     * entity's id and version, then answers OK. Other values leave the dialog open.
     */
    public static void handleAction(DialogInterface dialog, ProtocolUpgradeEntity entity, String function,
                                    String elementName, AlListener<Void> listener) {
        // The click is reported before the switch, so it counts even when the function matches no
        // case or the network check fails.
        EventReport.reportPolicyUpdatePopupClick(elementName);

        switch (function) {
            case "cancel":
                dialog.dismiss();
                // The result carries the disagreement message's resource id, not its text; code 1
                // with false is the cancel answer.
                listener.onFinished(new AlResult<>(1, false, Res.string("thee_ope_account_login_disagreement")));
                break;
            case "ok":
                // Without a network, ok keeps the dialog open and logs no consent, so the user can
                // press it again once online.
                if (AlChecker.isNetworkValid()) {
                    dialog.dismiss();
                    ProtocolTrace.saveLog(entity.id, "2", entity.version);
                    listener.onFinished(AlResult.OK);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
            case "kill_process":
                dialog.dismiss();
                // Code 5 carries the quit-game string id; what happens next is left to the
                // listener.
                listener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
                break;
        }
    }
}
