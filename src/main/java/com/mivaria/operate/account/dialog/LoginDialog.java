/*
 * Builds the login dialog from a LoginDialogEntity. It wires the buttons of each panel (one-key,
 * SMS, password and test), then lets TabHelper create the tabs, set which are visible and reopen
 * the last login type. Logins go through the shared LoginPresenter. Each one except the test login
 * first passes checkProtocol, which runs it at once when the protocol box is ticked and otherwise
 * asks in a CheckProtocolDialog.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;

/**
 * The login dialog: one tab per login type of the entity (TabHelper), each with its panel, and
 * the protocol box that must be ticked, or accepted in CheckProtocolDialog, before a login.
 */
public class LoginDialog extends BaseLoginDialog {

    /**
     * Its loginTypes and titles drive the tabs; protocol goes to CheckProtocolDialog and check
     * goes along with the password login.
     */
    public final LoginDialogEntity entity;
    public final QuickLogin quickLogin;
    public final LoginPresenter presenter = LoginPresenter.getInstance();

    public LoginDialog(Activity activity, LoginDialogEntity entity, QuickLogin quickLogin) {
        super(activity, new Builder().layout(Res.layout("thee_ope_account_login_dialog"))
                .width(Res.dimen("thee_ope_account_dialog_width")).cancelable(true));
        // Touching outside never closes it; the close icon cancels it.
        setCanceledOnTouchOutside(false);
        this.entity = entity;
        this.quickLogin = quickLogin;
    }

    @Override
    public void initViews() {
        final EditText etMobile = findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        final EditText etSms = findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        final TextView tvCode = findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
        final EditText etAccount = findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        final EditText etPassword = findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        final EditText etTestAccount = findViewById(Res.id("thee_ope_account_test_id_edt_account"));
        final EditText etTestPassword = findViewById(Res.id("thee_ope_account_test_id_edt_password"));

        findViewById(Res.id("thee_ope_account_id_iv_close")).setOnClickListener(v -> cancel());
        ((TextView) findViewById(Res.id("thee_ope_account_onekey_id_tv_mobile"))).setText(entity.mobile);
        // One-key login runs QuickLogin with the owner activity set in the base constructor, once
        // the protocol is accepted.
        findViewById(Res.id("thee_ope_account_onekey_id_tv_login")).setOnClickListener(v ->
                checkProtocol(LoginPresenter.TYPE_ONEKEY, () -> quickLogin.quickLogin(getOwnerActivity())));

        tvCode.setOnClickListener(v -> {
            // The number is checked before any code is requested, so an invalid number only shows
            // a toast.
            if (!presenter.isPhoneValid(etMobile.getText().toString().trim())) {
                ActivityExt.toast(Res.string("thee_ope_account_input_phone"));
                return;
            }
            presenter.sendSmsCode(this, etMobile, tvCode);
        });
        findViewById(Res.id("thee_ope_account_mobile_id_tv_login")).setOnClickListener(v -> {
            String phone = etMobile.getText().toString().trim();
            String code = etSms.getText().toString().trim();
            // The phone is checked before the code, so only one toast shows; a valid number with
            // an empty code gets the code prompt.
            if (!presenter.isPhoneValid(phone)) {
                ActivityExt.toast(Res.string("thee_ope_account_input_phone"));
            } else if (TextUtils.isEmpty(code)) {
                ActivityExt.toast(Res.string("thee_ope_account_input_code"));
            } else {
                checkProtocol(LoginPresenter.TYPE_PHONE, () -> presenter.loginByPhone(getOwnerActivity(), phone, code));
            }
        });
        findViewById(Res.id("thee_ope_account_psw_id_tv_login")).setOnClickListener(v -> {
            String account = etAccount.getText().toString().trim();
            // The account is trimmed but the password is not, so spaces count as part of the
            // password.
            String password = etPassword.getText().toString();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                ActivityExt.toast(Res.string("thee_ope_account_input_password"));
                return;
            }
            // The pass token stored for this account, if any, is sent along, and the entity's
            // check texts are handed over for the device check.
            checkProtocol(LoginPresenter.TYPE_PASSWORD, () -> presenter.loginWithDeviceCheck(this, entity.check, account, password,
                    presenter.getDeviceVerifyToken(account), false));
        });
        findViewById(Res.id("thee_ope_account_id_tv_test")).setOnClickListener(v -> {
            // Hides stale SMS tips, then shows the test tab.
            onTabClicked(LoginPresenter.TYPE_TEST);
            TabHelper.switchToTab(this, LoginPresenter.TYPE_TEST, entity.loginTypes, false);
        });
        // The test login skips both the protocol check and the empty-field check, and passes an
        // empty fourth argument.
        findViewById(Res.id("thee_ope_account_test_id_tv_login")).setOnClickListener(v -> presenter.loginByPassword(getOwnerActivity(),
                etTestAccount.getText().toString().trim(), etTestPassword.getText().toString(), ""));

        // The order is: create the tabs, set which are visible, then reopen the last login type.
        TabHelper.setupTabs(this, entity.loginTypes, entity.titles);
        TabHelper.updateTabVisibility(this);
        TabHelper.restoreLastLogin(this, entity.loginTypes);
    }

    /**
     * Runs the login at once when the protocol box is ticked, else after the user accepts the
     * protocol for this login type.
     */
    public final void checkProtocol(String loginType, Runnable login) {
        final CheckBox cbProtocol = findViewById(Res.id("thee_ope_account_id_cb_protocol"));
        if (cbProtocol.isChecked()) {
            login.run();
            return;
        }
        new CheckProtocolDialog(getOwnerActivity(), entity.protocol, loginType, result -> {
            // The box is ticked before the login runs, so later logins from this dialog skip the
            // question.
            cbProtocol.setChecked(true);
            login.run();
        }).show();
    }

    /**
     * A tab was tapped: SMS tips given for the last number no longer apply.
     */
    public void onTabClicked(String loginType) {
        // Hidden on any tab tap, whatever the type.
        findViewById(Res.id("thee_ope_account_mobile_id_tv_tips")).setVisibility(View.GONE);
    }

    /**
     * Visibility of the panels in the order onekey, phone, password, test.
     */
    public void setPanelVisibility(int onekey, int phone, int password, int test) {
        // Each argument is a View visibility constant such as View.VISIBLE or View.GONE.
        findViewById(Res.id("thee_ope_account_onekey_id_ll_container")).setVisibility(onekey);
        findViewById(Res.id("thee_ope_account_mobile_id_ll_container")).setVisibility(phone);
        findViewById(Res.id("thee_ope_account_psw_id_ll_container")).setVisibility(password);
        findViewById(Res.id("thee_ope_account_test_id_ll_container")).setVisibility(test);
    }

    public void startCountdown(TextView btnGetCode, EditText etPhone, int countdown, String message) {
        ActivityExt.toast(message);
        countdown(btnGetCode, countdown);
        focus(findViewById(Res.id("thee_ope_account_mobile_id_edt_code")));
    }

    /**
     * The number needs an SMS sent from the phone first: the tips tell which text to send where.
     */
    public void showSmsTips(String number, String content, String message) {
        TextView tvTips = findViewById(Res.id("thee_ope_account_mobile_id_tv_tips"));
        // The format receives message, content and number in that order, which differs from the
        // parameter order.
        tvTips.setText(Res.getString(Res.string("thee_ope_account_sms_tips"), message, content, number));
        tvTips.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the SMS login, with the number when it is one.
     */
    public void showSmsLogin(String source) {
        EditText etMobile = findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        // Only a valid number is copied; a source such as an account name leaves the field as it
        // was.
        if (presenter.isPhoneValid(source)) {
            etMobile.setText(source);
        }
        TabHelper.switchTab(this, LoginPresenter.TYPE_PHONE, entity.loginTypes);
    }

    public void focus(EditText editText) {
        // Puts the cursor after any existing text, then opens the keyboard.
        editText.setSelection(editText.getText().length());
        showSoftInput(editText);
    }
}
