/*
 * Drives the login dialog's tab strip: up to three tabs taken from the given login types, plus a
 * separate "test" tab, each showing one of the dialog's four panels. setupTabs labels and wires
 * the tabs and then hides every panel. restoreLastLogin, or a tab click, then goes through
 * switchToTab. switchToTab highlights the tab via highlightTab and setTabColors, shows one panel,
 * carries the phone number between the phone form and the password form, and manages focus and the
 * soft keyboard. The static currentTab is state shared across all calls: it holds the last tab
 * switched to and is read on the next switch. Whether a tab is selected is read back from its text
 * color rather than stored.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.ArrayList;

//Tab页的处理
class TabHelper {

    /**
     * Preference key read by updateTabVisibility; the test tab is shown only when the stored value
     * is true, and an absent value counts as false.
     */
    public static final String SDK_USERNAME_LOGIN_KEY = "sdk_username_login";
    /**
     * Last tab passed to switchToTab, shared by every dialog. Its initial value "quick" matches no
     * switch case, so the first switch never copies a phone number between the phone and password
     * forms.
     */
    public static String currentTab = "quick";

    public TabHelper() {}

    // 初始化Tab页
    public static void setupTabs(LoginDialog dialog, ArrayList<String> loginTypes, ArrayList<String> titles) {
        // Only indexes 0 to 2 of loginTypes get a tab, each labelled with the title at the same
        // index, so titles must be at least as long as the used part of loginTypes; further types
        // get no tab. The test tab is not made visible here.
        TextView tvFirst = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tvSecond = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tvThird = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView tvTest = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        for (int i = 0; i < loginTypes.size(); i++) {
            if (i == 0) {
                tvFirst.setVisibility(View.VISIBLE);
                tvFirst.setText(titles.get(0));
                // The listener reads loginTypes when clicked, not now. A tab whose text is already
                // the highlight red is the open one, and that flag is passed as skipEditFocus:
                // clicking it neither hides nor opens the keyboard, while the highlight, panel and
                // number copying still run.
                tvFirst.setOnClickListener(v -> {
                    String currentType = loginTypes.get(0);
                    boolean isFirstTabSelected = tvFirst.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.onTabClicked(currentType);
                    switchToTab(dialog, currentType, loginTypes, isFirstTabSelected);
                    TabClickReportHelper.report(currentType);
                });
            } else if (i == 1) {
                tvSecond.setVisibility(View.VISIBLE);
                tvSecond.setText(titles.get(1));
                tvSecond.setOnClickListener(v -> {
                    String currentType = loginTypes.get(1);
                    boolean isSecondTabSelected = tvSecond.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.onTabClicked(currentType);
                    switchToTab(dialog, currentType, loginTypes, isSecondTabSelected);
                    TabClickReportHelper.report(currentType);
                });
            } else if (i == 2) {
                tvThird.setVisibility(View.VISIBLE);
                tvThird.setText(titles.get(2));
                tvThird.setOnClickListener(v -> {
                    String currentType = loginTypes.get(2);
                    boolean isThirdTabSelected = tvThird.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.onTabClicked(currentType);
                    switchToTab(dialog, currentType, loginTypes, isThirdTabSelected);
                    TabClickReportHelper.report(currentType);
                });

                // 设置tab宽度
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = titles.get(0).length();
                tvFirst.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = titles.get(1).length();
                tvSecond.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = titles.get(2).length();
                tvThird.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 4;
                tvTest.setLayoutParams(params);
            }
        }

        // This runs whatever the number of types, so after setup all four panels stay hidden until
        // a switch picks one.
        showCollectionPanel(dialog);
    }

    // 显示收集面板
    public static void showCollectionPanel(LoginDialog dialog) {
        // The app container is hidden and the top and bottom of the collection area are shown
        // around the panels.
        dialog.findViewById(Res.id("thee_ope_account_id_app_ll_container")).setVisibility(View.GONE);
        dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_top")).setVisibility(View.VISIBLE);
        // All four panels are hidden here; switchToTab shows only the chosen one.
        dialog.setPanelVisibility(View.GONE, View.GONE, View.GONE, View.GONE);
        dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_bottom")).setVisibility(View.VISIBLE);
    }

    // 隐藏键盘
    public static void hideKeyboard(LoginDialog dialog) {
        // The input service comes from the dialog's owner activity, so one must be set before this
        // runs. Hiding is requested for both fields of the phone form and of the password form,
        // whichever panel is open.
        InputMethodManager imm = (InputMethodManager) dialog.getOwnerActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        EditText mobilePhoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText mobileCodeEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        imm.hideSoftInputFromWindow(mobilePhoneEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mobileCodeEdit.getWindowToken(), 0);

        EditText passwordPhoneEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText passwordCodeEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        imm.hideSoftInputFromWindow(passwordPhoneEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordCodeEdit.getWindowToken(), 0);
    }

    // 修改Tab页布局显示
    public static void updateTabVisibility(LoginDialog dialog) {
        TextView tvFirst = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tvSecond = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tvThird = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView tvTest = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        // If any of the three tabs was not set up, for example with fewer than three login types,
        // all four labels are centered.
        if (tvFirst.getVisibility() == View.GONE || tvSecond.getVisibility() == View.GONE || tvThird.getVisibility() == View.GONE) {
            tvFirst.setGravity(Gravity.CENTER);
            tvSecond.setGravity(Gravity.CENTER);
            tvThird.setGravity(Gravity.CENTER);
            tvTest.setGravity(Gravity.CENTER);
        }

        // The test tab's visibility comes only from the stored preference, not from loginTypes.
        tvTest.setVisibility(PublicSetting.get(SDK_USERNAME_LOGIN_KEY, false) ? View.VISIBLE : View.GONE);

        // With the test tab shown, the third tab is centered even when all three tabs exist.
        if (tvTest.getVisibility() == View.VISIBLE) {
            tvThird.setGravity(Gravity.CENTER);
        }
    }

    // 高亮显示Tab页
    public static void highlightTab(LoginDialog dialog, String tabType, ArrayList<String> loginTypes) {
        // Finds tabType's index in loginTypes, colors that tab red and the others dark. A type at
        // index 3 or later, or one not in the list, changes no colors; with duplicates among the
        // first three, the last match wins.
        for (int i = 0; i < loginTypes.size(); i++) {
            if (tabType.equals(loginTypes.get(i))) {
                if (i == 0) {
                    setTabColors(dialog, "#FF4F5B", "#DE000000", "#DE000000", "#DE000000");
                } else if (i == 1) {
                    setTabColors(dialog, "#DE000000", "#FF4F5B", "#DE000000", "#DE000000");
                } else if (i == 2) {
                    setTabColors(dialog, "#DE000000", "#DE000000", "#FF4F5B", "#DE000000");
                }
            }
        }

        // The test tab has no loginTypes slot, so it is matched by name, and this overrides any
        // coloring done above.
        if (tabType.equals("test")) {
            setTabColors(dialog, "#DE000000", "#DE000000", "#DE000000", "#FF4F5B");
        }
    }

    // 恢复上次登录的Tab页
    public static void restoreLastLogin(LoginDialog dialog, ArrayList<String> loginTypes) {
        // The saved login type is restored only if it is still one of the offered types.
        String lastLoginType = LoginPresenter.getInstance().getLoginType();

        if (!TextUtils.isEmpty(lastLoginType) && loginTypes.contains(lastLoginType)) { // 有历史登录记录
            String lastUsername = LoginPresenter.getInstance().getLastAccount();
            // A saved phone account goes into the phone form and turns the code label red; a saved
            // password account goes into the password form's phone field. Filling happens before
            // switchTab, so the switch sees the number and, when it is valid, focuses that field
            // with the cursor at the end.
            if (lastLoginType.equals("phone") && !TextUtils.isEmpty(lastUsername)) {
                EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                phoneEdit.setText(lastUsername);
                TextView tvCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
                tvCode.setTextColor(Color.parseColor("#FF4F5B"));
            } else if (lastLoginType.equals("password") && !TextUtils.isEmpty(lastUsername)) {
                EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                phoneEdit.setText(lastUsername);
            }

            switchTab(dialog, lastLoginType, loginTypes);
        } else { // 无历史登录记录
            // Without usable history, the first offered type in the order onekey, phone, password
            // is opened, and the form tabs also get the keyboard on their phone field. If none is
            // offered, nothing is switched and all panels stay hidden.
            if (loginTypes.contains("onekey")) {
                switchTab(dialog, "onekey", loginTypes);
            } else if (loginTypes.contains("phone")) {
                switchTab(dialog, "phone", loginTypes);
                EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                dialog.showSoftInput(phoneEdit);
            } else if (loginTypes.contains("password")) {
                switchTab(dialog, "password", loginTypes);
                EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                dialog.showSoftInput(phoneEdit);
            }
        }
    }

    // 清除验证码
    public static void clearCodeInputs(LoginDialog dialog) {
        // Empties the code fields of both forms; switchToTab calls this when opening the onekey
        // tab.
        TextView mobileCodeEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        TextView passwordCodeEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        mobileCodeEdit.setText("");
        passwordCodeEdit.setText("");
    }

    // 切换Tab页
    public static void switchTab(LoginDialog dialog, String tabType, ArrayList<String> loginTypes) {
        // skipEditFocus is false here, so the keyboard is hidden first and, in portrait, the form
        // tabs may open it again.
        switchToTab(dialog, tabType, loginTypes, false);
    }

    // 实现Tab页切换
    public static synchronized void switchToTab(LoginDialog dialog, String tabType, ArrayList<String> loginTypes, boolean skipEditFocus) {
        // A click on the tab that is already open skips this, leaving the keyboard as it is.
        if (!skipEditFocus) {
            hideKeyboard(dialog);
        }

        // A tabType that matches no case changes no panel or highlight, but is still stored in
        // currentTab below.
        switch (tabType) {
            case "onekey":
                clearCodeInputs(dialog);
                highlightTab(dialog, "onekey", loginTypes);
                dialog.setPanelVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE);
                break;

            case "phone":
                highlightTab(dialog, "phone", loginTypes);
                dialog.setPanelVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE);
                EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                EditText passwordPhoneEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));

                // currentTab still holds the previous tab here. Example: switching from password
                // to phone with a valid number in the password form copies it into the phone
                // field, which is then focused, and the keyboard is not forced open.
                if (currentTab.equals("password") && LoginPresenter.getInstance().isPhoneValid(passwordPhoneEdit.getText())) {
                    phoneEdit.setText(passwordPhoneEdit.getText());
                }
                if (LoginPresenter.getInstance().isPhoneValid(phoneEdit.getText())) {
                    phoneEdit.requestFocus();
                    phoneEdit.setSelection(phoneEdit.getText().length());
                }
                // In portrait, and only when the switch is not flagged to skip, the keyboard opens
                // on the phone field while it lacks a valid number.
                if (TheeOperate.getOptions().isPortrait() && !skipEditFocus && !LoginPresenter.getInstance().isPhoneValid(phoneEdit.getText())) {
                    dialog.showSoftInput(phoneEdit);
                }
                break;

            case "password":
                highlightTab(dialog, "password", loginTypes);
                dialog.setPanelVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE);
                phoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                passwordPhoneEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                EditText passwordCodeEdit = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));

                // Mirror of the phone case: a valid number from the phone form is copied over when
                // arriving from the phone tab.
                if (currentTab.equals("phone") && LoginPresenter.getInstance().isPhoneValid(phoneEdit.getText())) {
                    passwordPhoneEdit.setText(phoneEdit.getText());
                }
                if (LoginPresenter.getInstance().isPhoneValid(passwordPhoneEdit.getText())) {
                    passwordPhoneEdit.requestFocus();
                    passwordPhoneEdit.setSelection(passwordPhoneEdit.getText().length());
                }
                // The keyboard goes to the code field once the number is valid, otherwise to the
                // phone field.
                if (TheeOperate.getOptions().isPortrait() && !skipEditFocus) {
                    dialog.showSoftInput(LoginPresenter.getInstance().isPhoneValid(passwordPhoneEdit.getText()) ? passwordCodeEdit : passwordPhoneEdit);
                }
                break;

            case "test":
                highlightTab(dialog, "test", loginTypes);
                dialog.setPanelVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                break;
        }

        // Set only after the switch, so the cases above can read the previous tab.
        currentTab = tabType;
    }

    // 设置Tab页颜色
    public static void setTabColors(LoginDialog dialog, String firstColor, String secondColor, String thirdColor, String testColor) {
        // Every argument goes through Color.parseColor, so each must be a color string it accepts.
        TextView tvFirst = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tvSecond = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tvThird = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView tvTest = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        tvFirst.setTextColor(Color.parseColor(firstColor));
        tvSecond.setTextColor(Color.parseColor(secondColor));
        tvThird.setTextColor(Color.parseColor(thirdColor));
        tvTest.setTextColor(Color.parseColor(testColor));

        // 重置所有Tab页的字体样式
        tvFirst.setTypeface(null, Typeface.NORMAL);
        tvSecond.setTypeface(null, Typeface.NORMAL);
        tvThird.setTypeface(null, Typeface.NORMAL);
        tvTest.setTypeface(null, Typeface.NORMAL);

        // 设置被选中的Tab页字体加粗
        if (firstColor.equals("#FF4F5B")) {
            // Only the first argument, in order, that equals the highlight string exactly gets
            // bold; if none matches, all four stay normal.
            tvFirst.setTypeface(null, Typeface.BOLD);
        } else if (secondColor.equals("#FF4F5B")) {
            tvSecond.setTypeface(null, Typeface.BOLD);
        } else if (thirdColor.equals("#FF4F5B")) {
            tvThird.setTypeface(null, Typeface.BOLD);
        } else if (testColor.equals("#FF4F5B")) {
            tvTest.setTypeface(null, Typeface.BOLD);
        }
    }
}
