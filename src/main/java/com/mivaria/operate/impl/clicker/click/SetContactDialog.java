package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.widget.EditText;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * Settings of one click point, opened by a long press on its circle: how many times it is pressed,
 * how long each press is held and the pause after it. Saving stores them in the point's touch event.
 */
public class SetContactDialog extends ActionDialog {
    private final TouchEvent touchEvent;
    private EditText countView;
    private EditText holdView;
    private EditText pauseView;

    /**
     * number is the point's 1-based number shown on its circle.
     */
    public SetContactDialog(Activity activity, AbsDialog.Builder builder, int number) {
        super(activity, builder.layout(Res.layout("thee_ope_clicker_contact_dialog"))
                .title(DLLRes.getString(Res.string("thee_ope_clicker_contact_title"), number))
                .negativeButton(Res.string("thee_ope_clicker_contact_cancel"), (dialog, which) -> dialog.dismiss())
                .positiveButton(Res.string("thee_ope_clicker_contact_save"), (dialog, which) -> ((SetContactDialog) dialog).save()));
        touchEvent = GameTool.getInstance().clicker().session().touchEvents().get(number - 1);
        // Another long press may open the dialog once this one is closed.
        setOnDismissListener(dialog -> ClickCircleView.contactDialogShown = false);
    }

    @Override
    public void bindViews() {
        countView = findViewById(Res.id("thee_ope_clicker_id_count"));
        holdView = findViewById(Res.id("thee_ope_clicker_id_hold"));
        pauseView = findViewById(Res.id("thee_ope_clicker_id_pause"));
        countView.setText(String.valueOf(touchEvent.count));
        holdView.setText(String.valueOf(touchEvent.hold));
        pauseView.setText(String.valueOf(touchEvent.pause));
    }

    public void save() {
        touchEvent.count = valueOf(countView, touchEvent.count);
        touchEvent.hold = valueOf(holdView, touchEvent.hold);
        touchEvent.pause = valueOf(pauseView, touchEvent.pause);
        dismiss();
    }

    /**
     * An empty field keeps the old value.
     */
    private static int valueOf(EditText view, int old) {
        String text = view.getText().toString().trim();
        return text.isEmpty() ? old : Integer.parseInt(text);
    }
}
