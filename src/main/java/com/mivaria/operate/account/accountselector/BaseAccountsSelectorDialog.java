/*
 * Shows a platform user's sub-accounts as rows built in code, one per AccountsModel entry. Tapping
 * a row hands the dialog's listener to the shared LoginPresenter and asks it to switch to that
 * account. The "add" button goes to LoginPresenter.addAccount with this dialog, and onAccountAdded
 * swaps in the new list and rebuilds the rows. The cancelable flag each subclass passes decides
 * whether the user may close the dialog.
 */
package com.mivaria.operate.account.accountselector;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * Lists the platform user's sub-accounts: a tap plays with that account (LoginPresenter
 * switchAccount, whose result goes to the listener), "add" creates one more and lists them again.
 */
public class BaseAccountsSelectorDialog extends AbsDialog {

    public final String token;
    public final PlatformUserInfoEntity userInfo;
    /**
     * Not final, because onAccountAdded replaces it with the new list.
     */
    public AccountsModel accounts;
    public final AlListener<Void> listener;
    /**
     * Copied into the login report's referrer on each pick; it stays empty unless setReportSource
     * was called.
     */
    public String reportSource = "";

    public BaseAccountsSelectorDialog(Activity activity, int title, boolean cancelable, String token, PlatformUserInfoEntity userInfo,
                                      AccountsModel accounts, AlListener<Void> listener) {
        super(activity, new Builder().layout(Res.layout("thee_ope_account_selector_dialog"))
                .width(Res.dimen("thee_ope_account_dialog_width")).title(title).cancelable(cancelable));
        setOwnerActivity(activity);
        // Touches outside never close it, even when it is cancelable.
        setCanceledOnTouchOutside(false);
        this.token = token;
        this.userInfo = userInfo;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) findViewById(Res.id("thee_ope_account_selector_id_tv_nickname"))).setText(userInfo == null ? "" : userInfo.getNickname());
        View close = findViewById(Res.id("thee_ope_account_selector_id_iv_close"));
        // The close icon is shown only when the builder allows cancelling, so the selector shown
        // at login offers no way out.
        close.setVisibility(builder.cancelable ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> cancel());
        findViewById(Res.id("thee_ope_account_selector_id_tv_add")).setOnClickListener(v -> LoginPresenter.getInstance().addAccount(this, token));
        // The tips line changes only on success; on failure it keeps whatever the layout holds.
        LoginPresenter.getInstance().queryAccountTips(result -> {
            if (result.success()) {
                ((TextView) findViewById(Res.id("thee_ope_account_selector_id_tv_tips"))).setText(result.data().content);
            }
        });
        bindAccounts();
    }

    public final void bindAccounts() {
        LinearLayout list = findViewById(Res.id("thee_ope_account_selector_id_ll_list"));
        // Emptied first, so rebinding after an add does not duplicate rows.
        list.removeAllViews();
        for (final AccountsModel.AccountEntity entity : accounts) {
            TextView item = new TextView(getContext());
            item.setText(entity.getAccountName());
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setTextColor(Res.getColor(Res.color("thee_ope_account_color_text")));
            item.setOnClickListener(v -> onAccountSelected(entity));
            list.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, Res.getDimen(Res.dimen("thee_ope_account_item_height")));
        }
    }

    public void onAccountSelected(AccountsModel.AccountEntity entity) {
        // Set before the report, so the report carries this pick's source.
        EventId.EventAttribute.defaultAccountReferrer = reportSource;
        EventReport.reportLoginAccount();
        LoginPresenter presenter = LoginPresenter.getInstance();
        // The presenter is one shared instance whose listener other flows also set, Login.start
        // for one. This dialog's listener is put back before switching.
        presenter.setListener(listener);
        presenter.switchAccount(getOwnerActivity(), token, entity.getAccountId());
    }

    /**
     * A sub-account was added: the list shows the accounts again.
     */
    public void onAccountAdded(String account, AccountsModel accounts) {
        this.accounts = accounts;
        bindAccounts();
    }

    public void setReportSource(String reportSource) {
        this.reportSource = reportSource;
    }

    public static void dismissAll(Activity activity) {
        dismissAll(activity, BaseAccountsSelectorDialog.class);
    }
}
