/*
 * Shows a dialog that asks the user to accept the required permissions and cannot be dismissed.
 * Its OK button starts the runtime permission request on the host activity. The result goes to
 * that activity's onRequestPermissionsResult. The fragment must be made through Builder, which
 * sets the permission list before showing. An optional callback gets the inflated view so the host
 * can adjust it. Cancelling the dialog ends the whole app process.
 */
package com.dorlero.android.lib.permissionrequester

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import kotlin.system.exitProcess

@SuppressLint("LongLogTag")
class RxPermissionAgreeDialogFragment : DialogFragment() {
    companion object {
        private const val TAG = "PermissionAgreeDialogFragment"
    }

    /**
     * Run as the last step of onCreateView, after the icon fonts and the OK listener are set, so
     * the callback can override either.
     */
    var onCreateViewCallback: ((View) -> Unit)? = null

    /**
     * Set only by Builder.create; pressing OK on a fragment made another way throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requiredPermissions: Array<String>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e(javaClass.simpleName, "onCreateView() called!")
        // With no attached activity there is nothing to request permissions on, so no view is
        // built.
        val activity = activity ?: return null

        val view =
            inflater.inflate(R.layout.dialog_fragment_permission_agree, container, false)

        // The icon TextViews show glyphs from this asset font, so they depend on the asset being
        // bundled.
        val typeface = Typeface.createFromAsset(activity.assets, "fontawesome-webfont.ttf")

        view.findViewById<TextView>(R.id.textview_permission_agree_phone_icon)
            .typeface = typeface
        view.findViewById<TextView>(R.id.textview_permission_agree_storage_icon)
            .typeface = typeface

        view.findViewById<Button>(R.id.button_permission_agree_ok).setOnClickListener {
            // The result reaches RxPermissionRequiredActivity's required-permission branch.
            ActivityCompat.requestPermissions(activity, requiredPermissions, RxPermissionRequiredActivity.REQUIRED_PERMISSION_REQUEST_CODE)
        }

        onCreateViewCallback?.let { it(view) }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Together with setCancelable(false), this leaves the OK button as the only way to act on
        // the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        return dialog
    }

    /**
     * Any cancel ends the app, and exitProcess(1) follows in case killProcess returns.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        Process.killProcess(Process.myPid())
        exitProcess(1)
    }

    /**
     * Each Builder wraps one fragment instance, and create returns that same instance every time.
     * Call onCreateViewCallback before create, because create ends the chain.
     */
    class Builder {
        private val fragment =
            RxPermissionAgreeDialogFragment()

        fun create(requiredPermissions: Array<String>): RxPermissionAgreeDialogFragment {
            fragment.requiredPermissions = requiredPermissions
            return fragment
        }

        fun onCreateViewCallback(callback: ((View) -> Unit)?): Builder {
            fragment.onCreateViewCallback = callback
            return this
        }
    }
}
