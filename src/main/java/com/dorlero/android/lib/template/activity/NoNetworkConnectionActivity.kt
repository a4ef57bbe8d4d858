/*
 * Shows a layout while there is no network and closes itself once the system reports an active
 * network. A receiver for the connectivity-change broadcast is registered in onCreate and
 * unregistered in onDestroy. On each broadcast it asks ConnectivityManager for the active network
 * and calls finish on the activity if there is one.
 */
package com.dorlero.android.lib.template.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.dorlero.android.lib.template.R

class NoNetworkConnectionActivity : AppCompatActivity() {

    /**
     * Built with the activity itself during construction, so it keeps a reference to the activity
     * until the receiver is unregistered.
     */
    private val receiver = NetworkReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_network_connection)

        // network change receiver
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver)
    }

    class NetworkReceiver(private val activity: Activity) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo

            Log.e("NNCA", "$networkInfo")
            // Only a null result, meaning no default network, keeps the screen open.
            if (networkInfo != null) {
                activity.finish()
            }
        }

    }

}
