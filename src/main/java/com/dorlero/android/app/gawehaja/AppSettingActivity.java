package com.dorlero.android.app.gawehaja;

import com.dorlero.android.lib.template.activity.AppSettingBaseActivity;

/**
 * The app's settings screen, as the template builds it.
 */
public class AppSettingActivity extends AppSettingBaseActivity {
}
