/*
 * Builds the page fragment by reflection from the class name in the intent, hands it all the
 * intent's extras as arguments and adds it as the window's content. On finish it lets that
 * fragment react before the activity closes.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Hosts the HtmlFragment named in the intent (see HtmlFragment.Creator), in the orientation asked
 * for or else the game's.
 */
public class OperateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and the fragment transaction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // An orientation extra wins even when it is 0; only its absence falls back to the options.
        int orientation = getIntent().hasExtra(HtmlFragment.EXTRA_ORIENTATION)
                ? getIntent().getIntExtra(HtmlFragment.EXTRA_ORIENTATION, 0) : TheeOperate.getOptions().getOrientation();
        // Any value other than ORIENTATION_PORTRAIT, 0 included, gives sensor landscape.
        setRequestedOrientation(orientation == TheeOptions.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // After a recreate the fragment manager restores the old fragment, so adding one here
        // again would stack a second page.
        if (savedInstanceState == null) {
            try {
                HtmlFragment fragment = (HtmlFragment) Class.forName(getIntent().getStringExtra(HtmlFragment.EXTRA_CLASS)).newInstance();
                fragment.setArguments(getIntent().getExtras());
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            } catch (ReflectiveOperationException e) {
                // An unknown class name or one that cannot be instantiated leaves no page, so the
                // activity closes.
                AlLog.e(e, "cannot create page: %s", e.getMessage());
                finish();
            }
        }
    }

    @Override
    public void finish() {
        HtmlFragment fragment = (HtmlFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            fragment.onActivityFinish();
        }
        super.finish();
    }
}
