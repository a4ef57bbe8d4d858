package com.dorlero.android.lib.template.gawe.activity

import android.Manifest
import android.graphics.Typeface
import android.util.Log
import android.widget.TextView

import com.dorlero.android.lib.permissionrequester.RxPermissionAgreeDialogFragment
import com.dorlero.android.lib.template.activity.GenericMainActivity
import com.dorlero.android.lib.template.gawe.R
import com.dorlero.android.lib.template.gawe.domain.DatabaseManagerGawe

/**
 * Abstract main activity that fills in GenericMainActivity's setup hooks with this module's
 * choices. It sets the lists of required and optional permissions and a database manager. It also
 * styles the permission agreement dialog when that dialog is created. The order in which these
 * hooks run is set by the superclass.
 */
abstract class MainActivityGawe: GenericMainActivity() {

    override fun readyRequiredPermissions() {
        // Four permissions are listed: phone calls, phone state, and external storage read and
        // write.
        requiredPermissions = arrayOf(
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun readyOptionalPermissions() {
        // The fine and coarse location permissions are the only optional entries.
        optionalPermissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    override fun onPermissionAgreeDialogFragmentCreate(dialogFragment: RxPermissionAgreeDialogFragment) {
        super.onPermissionAgreeDialogFragmentCreate(dialogFragment)

        Log.e(javaClass.simpleName, "onPermissionAgreeDialogFragmentCreate() called!")

        // The callback receives the dialog's view. That view must contain
        // textview_permission_agree_location_icon, or the typeface assignment fails on the missing
        // view.
        dialogFragment.onCreateViewCallback = {
            val fontawesome = Typeface.createFromAsset(assets, "fontawesome-webfont.ttf")
            it.findViewById<TextView>(R.id.textview_permission_agree_location_icon).typeface = fontawesome
        }
    }

    override fun prepareDatabase() {
        // The manager is given this activity.
        this.databaseManager = DatabaseManagerGawe(this)
    }

}
