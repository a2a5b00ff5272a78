package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.EditText;

import com.mivaria.operate.support.Res;

/**
 * The password panel's extras.
 */
public class PasswordLayoutInflater {

    /**
     * Shows "forgot password": it moves to the SMS login with the number typed.
     */
    public static void showForgetPassword(final LoginDialog dialog) {
        View forget = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_forget"));
        forget.setVisibility(View.VISIBLE);
        forget.setOnClickListener(v -> dialog.showSmsLogin(((EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"))).getText().toString().trim()));
    }
}
