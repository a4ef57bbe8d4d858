/*
 * Base activity that blocks the app until required runtime permissions are granted, then asks for
 * optional ones. Subclasses fill both arrays in the ready hooks during onCreate. On the first
 * onResume, checkPermission either calls onPermissionAllowed at once or shows the agree dialog.
 * That dialog's request comes back here. A denial leads to a retry message or a settings prompt.
 * Full approval dismisses the dialog and starts the optional request, whose result calls
 * onPermissionAllowed whatever was granted.
 */
package com.dorlero.android.lib.permissionrequester

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

abstract class RxPermissionRequiredActivity : AppCompatActivity() {
    /**
     * Must be assigned in readyRequiredPermissions, since checkPermission reads it on the first
     * onResume.
     */
    lateinit var requiredPermissions: Array<String>
    /**
     * Null skips the optional request step entirely.
     */
    var optionalPermissions: Array<String>? = null

    private var permissionAgreeDialogFragment: RxPermissionAgreeDialogFragment? = null
    /**
     * A plain field that is not saved in the Bundle, so a recreated activity runs the check again.
     */
    private var checkPermissionFired = false

    abstract fun readyRequiredPermissions()
    abstract fun readyOptionalPermissions()

    abstract fun onPermissionAllowed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readyRequiredPermissions()
        readyOptionalPermissions()
    }

    override fun onResume() {
        super.onResume()

        // Coming back from the permission prompt or from settings resumes the activity again; this
        // flag stops a repeat check, and the agree dialog stays up for another try.
        if (!checkPermissionFired) {
            checkPermission()
            checkPermissionFired = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUIRED_PERMISSION_REQUEST_CODE -> {
                run {
                    // The first denied entry decides. If a rationale can still be shown, the user
                    // is told to retry. Otherwise they are sent to settings. An empty grantResults
                    // (an interrupted request) grants nothing and leaves the agree dialog open.
                    if (grantResults.isEmpty()) {
                        return
                    }
                    // forEachIndexed is inline, so return exits onRequestPermissionsResult. For
                    // permissions [A, B] with results [GRANTED, DENIED], B's rationale state picks
                    // the dialog.
                    grantResults.forEachIndexed { idx: Int, grant: Int ->
                                if (grant == PackageManager.PERMISSION_DENIED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                                        this,
                                        permissions[idx]
                                    )
                                ) {
                                    showPermissionRequestDialog()
                                } else {
                                    showManualPermissionRequestDialog()
                                }

                                return
                            }
                        }

                    // Reached only when every entry was granted.
                    permissionAgreeDialogFragment?.let { it.dialog?.dismiss() }

                    // The result of this request comes back with OPTIONAL_PERMISSION_REQUEST_CODE
                    // and lands in the else branch below.
                    optionalPermissions?.let { optionalPermissions_ ->
                        ActivityCompat.requestPermissions(
                            this,
                            optionalPermissions_,
                            OPTIONAL_PERMISSION_REQUEST_CODE
                        )

                        return
                    }

                    onPermissionAllowed()
                }
            }

            else -> {
                // Grants are not checked here, so denied optional permissions still lead to
                // onPermissionAllowed.
                onPermissionAllowed()
            }
        }
    }

    protected open fun checkPermission() {
        if (!hasPermissions(requiredPermissions)) {
            // An older fragment with the same tag is removed in the same transaction as the new
            // show, so only one agree dialog exists.
            supportFragmentManager.beginTransaction().let { transaction ->
                supportFragmentManager.findFragmentByTag("permissionAgreeDialog")?.let { fragment -> transaction.remove(fragment) }

                RxPermissionAgreeDialogFragment.Builder()
                        .create(requiredPermissions)
                        .let {
                            permissionAgreeDialogFragment = it
                            it.show(transaction, "permissionAgreeDialog")

                            // show commits the transaction asynchronously, so the fragment has no
                            // view yet; an override can still set onCreateViewCallback here.
                            onPermissionAgreeDialogFragmentCreate(it)
                        }
            }
        } else {
            onPermissionAllowed()
        }
    }

    open fun onPermissionAgreeDialogFragmentCreate(dialogFragment: RxPermissionAgreeDialogFragment) {}

    /**
     * An empty array counts as granted, which sends checkPermission straight to
     * onPermissionAllowed.
     */
    protected fun hasPermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!hasPermission(permission)) return false
        }

        return true
    }

    protected fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Used when no rationale can be shown after a denial, typically because the user blocked
     * further prompts, so granting is only possible in system settings.
     */
    private fun showManualPermissionRequestDialog() {
        AlertDialog.Builder(this)
            .setMessage("앱 사용을 위해 필요한 권한들이 허용되지 않았습니다. 애플리케이션 설정에서 권한들을 허용해주세요.")
            .setPositiveButton("확인") { dialog, _ ->
                startAppSettingsActivity()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun showPermissionRequestDialog() {
        AlertDialog.Builder(this)
            .setMessage("앱 사용을 위해 꼭 필요한 권한들입니다. 허용 후 이용해주세요.")
            .setPositiveButton("확인") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Opens this package's app-details settings screen. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that screen out of the back stack and the recents list.
     */
    private fun startAppSettingsActivity() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:$packageName")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    companion object {
        /**
         * The agree dialog's request uses REQUIRED_PERMISSION_REQUEST_CODE.
         */
        const val REQUIRED_PERMISSION_REQUEST_CODE = 0
        /**
         * Any request code other than the required one, including this one, goes to
         * onPermissionAllowed.
         */
        const val OPTIONAL_PERMISSION_REQUEST_CODE = 1
    }
}
