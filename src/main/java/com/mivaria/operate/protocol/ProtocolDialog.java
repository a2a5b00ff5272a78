/*
 * Shows an agreement prompt built from an AgreementModel and turns its two buttons into listener
 * results. Each button records a click name on EventId.EventAttribute, then passes its configured
 * function string to handleAction, which reports the click, may dismiss the dialog and calls the
 * listener. Tappable labels inside the title, content and read texts come back through onFinished
 * and are handled against the owner activity set in the constructor.
 */
package com.mivaria.operate.protocol;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;

class ProtocolDialog extends ActionDialog implements AlListener<String> {

    public final AgreementModel agreement;

    /**
     * A button whose name is empty gets null text; other names are parsed as HTML, so tags in
     * cancelButtonName or okButtonName are rendered.
     */
    public ProtocolDialog(Activity activity,AgreementModel agreement, String clickUrl, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_login_protocol_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(
                        TextUtils.isEmpty(agreement.cancelButtonName) ? null : Html.fromHtml(agreement.cancelButtonName),
                        (dialog, which) -> {
                            EventId.EventAttribute.policyElementName = Res.getString(Res.string("thee_ope_event_id_policy_click_cancel"));
                            handleAction(dialog, agreement.cancelFunc, clickUrl, listener);
                        })
                .positiveButton(
                        TextUtils.isEmpty(agreement.okButtonName) ? null : Html.fromHtml(agreement.okButtonName),
                        (dialog, which) -> {
                            EventId.EventAttribute.policyElementName = Res.getString(Res.string("thee_ope_event_id_policy_click_agree"));
                            handleAction(dialog, agreement.okFunc, clickUrl, listener);
                        })
        );
        // onFinished passes getOwnerActivity to the label handler, so the owner activity has to be
        // set here.
        setOwnerActivity(activity);
        this.agreement = agreement;
    }

    @Override
    public void bindViews() {
        MaxHeightScrollView msv = findViewById(Res.id("thee_ope_login_protocol_id_msv_read"));
        // Caps the scroll area at 70 dp converted to pixels; at a density of 3 that is 210 px.
        msv.setMaxHeightIntValue((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Res.resource().getDisplayMetrics()));

        AlignTextView title = findViewById(Res.id("thee_ope_login_protocol_id_atv_title"));
        AlignTextView content = findViewById(Res.id("thee_ope_login_protocol_id_atv_content"));
        AlignTextView read = findViewById(Res.id("thee_ope_login_protocol_id_atv_read"));

        title.setAlignText(agreement.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
        content.setAlignText(agreement.content, Res.color("thee_ope_color_333333"), 4f, 14);
        read.setAlignText(agreement.readText, Res.color("thee_ope_color_666666"), 4f, 14);

        // All three texts share this dialog as their label listener.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        read.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabel(getOwnerActivity(), result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost: the placeholder is hidden at once and shown
        // again 500 ms later.
        super.onWindowFocusChanged(hasFocus);

        View view = findViewById(Res.id("thee_ope_login_protocol_id_placeholder"));
        view.setVisibility(View.GONE);
        view.postDelayed(() -> view.setVisibility(View.VISIBLE), 500);
    }

    /**
     * Static because the button lambdas are built inside the super(...) call, where instance
     * methods can't be referenced. The click is reported first for every function; a function
     * matching none of the three cases only reports, leaving the dialog open and the listener
     * uncalled.
     */
    public static void handleAction(DialogInterface dialog, String function, String clickUrl, AlListener<Void> listener) {
        EventReport.reportPolicyPopupClick(clickUrl);

        switch(function) {
            case "cancel":
                dialog.dismiss();
                listener.onFinished(new AlResult<>(1, false, Res.string("thee_ope_account_login_disagreement")));
                break;
            case "ok":
                // Without a valid network the user only gets a toast; the dialog stays up and the
                // listener isn't called, so agreeing can be tried again.
                if(AlChecker.isNetworkValid()) {
                    dialog.dismiss();
                    // saveLog leaves out the empty id and version, so only type 2 is sent with the
                    // common params.
                    ProtocolTrace.saveLog("", "2","");
                    listener.onFinished(AlResult.OK);
                }else{
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
            case "kill_process":
                dialog.dismiss();
                listener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
                break;
        }
    }

}
