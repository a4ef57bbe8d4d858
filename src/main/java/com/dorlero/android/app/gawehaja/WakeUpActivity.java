package com.dorlero.android.app.gawehaja;

import com.dorlero.android.lib.template.gawe.GgimPushDialogFragmentManager;
import com.dorlero.android.lib.template.push.GenericWakeUpActivity;

/**
 * The push popup over the lock screen; its button goes on to WebViewActivity.
 */
public class WakeUpActivity extends GenericWakeUpActivity {

    @Override
    protected Class<?> _nextActivityClass() {
        return WebViewActivity.class;
    }

    @Override
    protected void openPopPushDialog() {
        new GgimPushDialogFragmentManager(this, _nextActivityClass(), getString(R.string.domain)).openPopPushDialog(getIntent());
    }
}
