package com.dorlero.android.app.gawehaja

import com.dorlero.android.lib.template.gawe.activity.MainActivityGawe

/**
 * Supplies WebViewActivity as the next activity (getNextActivity) to MainActivityGawe.
 */
class MainActivity : MainActivityGawe() {
    override fun getNextActivity(): Class<*> = WebViewActivity::class.java
}
