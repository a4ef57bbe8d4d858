/*
 * Routes each navigation in the activity's WebView through a chain of checks in
 * _shouldOverrideUrlLoading. The first rule that matches either hands the URL to another app or
 * activity (dialer, video player, browser, store, a new copy of the hosting activity) or leaves it
 * to the WebView. onPageStarted and onPageFinished keep page state on both this client and the
 * activity and dismiss the loading dialog. urlLoaded stays false until a page finishes or the
 * first web URL is let through, and until then web URLs load in place. SSL errors become a
 * blocking dialog for the user.
 */
package com.dorlero.android.lib.template

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.dorlero.android.lib.template.activity.GenericWebViewActivity
import com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity
import com.dorlero.android.lib.template.activity.PopUpActivity
import com.dorlero.android.lib.template.utils.KakaoLinkHandler
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.URISyntaxException

/**
 * Holds the activity it serves; subclasses can override _shouldOverrideUrlLoading to change the
 * routing rules.
 */
@SuppressLint("LongLogTag")
open class DorleroStackWebViewClient(
    protected var mActivity: GenericWebViewActivity
) : WebViewClient() {
    companion object {
        private const val TAG = "AppWebViewClient"
    }
    /**
     * Set false when a page starts and true when it finishes.
     */
    private var mPageFinished = false
    /**
     * False until the first page finishes or the first web URL reaches the last branch of the
     * router; while false, that URL loads in place instead of being reopened.
     */
    private var urlLoaded = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        DYLog.e(TAG, "onPageStarted() called with url=$url")
        mPageFinished = false
        mActivity.isWebViewPageFinished = false
        // Only dismissed while resumed, so a paused or detached loading fragment is left alone.
        if (mActivity.loadingFragment != null && mActivity.loadingFragment.isResumed) {
            mActivity.loadingFragment.dismiss()
        }
        // Also removes any fragment tagged loadingDialog; commitAllowingStateLoss lets this run
        // after state was saved, and the isFinishing check skips it while the activity closes.
        if (!mActivity.isFinishing) {
            val fm = mActivity.supportFragmentManager
            val ft = fm.beginTransaction()
            val fragment = fm.findFragmentByTag("loadingDialog")
            if (fragment != null)
                ft.remove(fragment).commitAllowingStateLoss()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        DYLog.e(TAG, "onPageFinished(WebView, String) called!")
        super.onPageFinished(view, url)

        if (mActivity.loadingFragment != null && mActivity.loadingFragment.isResumed) {
            mActivity.loadingFragment.dismiss()
        }
        // Marks the page done on the activity and here, and sets urlLoaded so later web URLs on
        // the domain go through the reopen rules.
        mActivity.isWebViewPageFinished = true
        mPageFinished = true
        urlLoaded = true
    }

    /**
     * Return value True means we handled it here.
     * @param url
     * @return
     */
    private fun startSchemeIntent(url: String): Boolean {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            try {
                mActivity.startActivity(intent)
                return true
            } catch (ex: ActivityNotFoundException) {
                val packageName = intent.`package`
                if (!TextUtils.isEmpty(packageName)) {
                    val playStoreIntent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName"))
                    mActivity.startActivity(playStoreIntent)
                    return true
                }
            }
        } catch (ex: URISyntaxException) {
        } catch (ex: ActivityNotFoundException) {
        }
        return false
    }

    /**
     * Newer API path; passes the request so its redirect flag can be read.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return _shouldOverrideUrlLoading(view, url, request)
    }

    /**
     * Older API path, which has no request object.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return _shouldOverrideUrlLoading(view, url, null)
    }

    /**
     * Rules are checked in order and the first match returns: no network, Kakao link, oauth,
     * desktop mode, video files, tel:, other non-web schemes, then web URLs. True means this
     * client handled the URL and the WebView must not load it; false lets the WebView load it.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("LongLogTag")
    protected open fun _shouldOverrideUrlLoading(view: WebView, url: String, request: WebResourceRequest?): Boolean {
        DYLog.e(TAG, "_shouldOverrideUrlLoading(WebView, String) called!")
        DYLog.e(TAG, "url: $url")
        DYLog.e(TAG, "webView.getOriginalUrl(): ${view.originalUrl}")
        DYLog.e(TAG, "webView.getUrl(): ${view.url}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DYLog.e(TAG, "request.isRedirect() ====>>>> ${request!!.isRedirect}")

        }
        // Check the Internet connection.
        if (!ConnectionChecker(mActivity).isConnected) {
            // Without a connection the offline screen is shown and the load is stopped.
            mActivity.startActivity(
                Intent(
                    mActivity,
                    NoNetworkConnectionActivity::class.java
                )
            )
            return true
        }
        // Kakao link
        if (KakaoLinkHandler.handleKakaoLink(url, mActivity)) {
            return true
        }
        // OAuth paths get the default behavior, which leaves them to the WebView.
        if (url.contains("/mer/oauth/")) {
            return super.shouldOverrideUrlLoading(view, url)
        }
        val uri = Uri.parse(url)
        // Desktop-mode URLs ("mobile_pc=y" or "desktopMode=1") are opened in an external browser.
        if (url.contains("mobile_pc=y") || url.contains("desktopMode=1")) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = uri
            mActivity.startActivity(intent)
            return true
        }

        // Because && binds tighter than ||, this matches a .mp4 under /upFolder/ or any URL with
        // playlist.m3u8; either goes to an external player app.
        if (url.contains("/upFolder/") && url.contains(".mp4") || url.contains("playlist.m3u8")) {
            val videoIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            mActivity.startActivity(videoIntent)
            return true
        }

        if (url.startsWith("tel:")) {
            // Example: tel:0212345678?phone_num=1&returnurl=x becomes tel:0212345678 before
            // dialing.
            val phoneNum = url.split("\\?".toRegex()).toTypedArray()[0] // urlsplit to remove phone_num=...&returnurl=...part
            val tell_intent = Intent(Intent.ACTION_CALL, Uri.parse(phoneNum))
            // ACTION_CALL dials directly and needs CALL_PHONE; without it a toast is shown and the
            // URL is still consumed.
            if (ActivityCompat.checkSelfPermission(
                    mActivity,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                Toast.makeText(mActivity, "권한이 없습니다.", Toast.LENGTH_LONG).show()
                return true
            }
            mActivity.startActivity(tell_intent)
            return true
        }

        // Handling other intents.
        // In case of the scheme was "http" or "https", don't touch.
        if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
            // Reached only for schemes other than http, https and javascript.
            val uri: Uri
            try {
                uri = Uri.parse(url)
            } catch (ex: java.lang.Exception) {
                return false
            }
            // intent: URIs go to startSchemeIntent, which may fall back to the store.
            if ("intent" == uri.scheme) {
                return startSchemeIntent(url)
            } // end if

            // 다른 스킴일 때
            var handled = false
            // Any other scheme, such as market: or a custom app scheme, is offered to the system;
            // if nothing can open it, false lets the WebView try it.
            try {
                mActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                handled = true
            } catch (ex: java.lang.Exception) {
            } // TODO: handle unsupported intent
            return handled
        } // end if
        // Intent 처리끝.

        return if (!url.startsWith("http://") && !url.startsWith("https://")) {
            false
        } else if (url.contains(".mp4") || url.contains("/player/mobileVideojsPlayer.php")) {
            // Video URLs open in PopUpActivity, and the player page is forced to landscape.
            val i = Intent(mActivity, PopUpActivity::class.java)
            i.putExtra("url", url)
            if (url.contains("/player/mobileVideojsPlayer.php")) {
                i.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
            mActivity.startActivity(i)
            true
        } else if (!urlLoaded) {
            // The first web URL seen before any page finishes loads in place, once, since
            // urlLoaded is set here.
            DYLog.e(TAG, "urlLoaded : false when : $url")
            urlLoaded = true
            false
        } else {
            // The same URL as the one currently shown (e.g. a reload) is left to the WebView.
            if (view.url != null && view.url.equals(url)) {
                DYLog.e(
                    TAG,
                    "새로고침??"
                )
                return false
            } else {
                // URLs on the app's domain, except the listed player, signup and download paths,
                // are routed below; other hosts and the excluded paths load in the WebView.
                if (url.contains(mActivity.getString(R.string.domain))
                    && !listOf(
                        "/renewal_ingang/player/playerVerification.php",
                        "/renewal_ingang/08milk/process/member_register.php",
                        "/renewal_ingang/08milk/process/jungmember2.php",
                        "/dorlero/downloadFile.php"
                    ).any { url.contains(it) }
                ) {
                    // On N and later a redirect replaces the current page after
                    // appendRequiredQueryString adds its parameters, while a non-redirect
                    // navigation opens a new instance of the same activity class with that URL,
                    // stacking pages. Before N the WebView loads it itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (request!!.isRedirect) {
                            DYLog.e(TAG, "여기를 타면 좋겠네")
                            mActivity.loadUrl(mActivity.appendRequiredQueryString(url))
                            return true
                        } else {
                            val intent = Intent(mActivity, mActivity.javaClass)
                            intent.putExtra("url", mActivity.appendRequiredQueryString(url))
                            mActivity.startActivity(intent)
                            return true
                        }
                    } else {
                        return false
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * Logs the error to Crashlytics, then shows a dialog that back or an outside touch can't
     * close, so the load waits for a button.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        FirebaseCrashlytics.getInstance().log("SSL ERROR!!!!!!!!! ========>>>>>> $error")
        val builder = AlertDialog.Builder(mActivity).setMessage("인증서에 문제가 있습니다. 무시하고 계속할까요?").setCancelable(false)
            .setPositiveButton("계속하기") { _, _ -> handler?.cancel() }
            .setNegativeButton("돌아가기", object : DialogInterface.OnClickListener {
                // The base implementation cancels the load; the dialog then closes and the WebView
                // goes back a page.
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    super@DorleroStackWebViewClient.onReceivedSslError(view, handler, error)
                    dialog?.dismiss()
                    view?.goBack()
                }
            })
        val alertDialog = builder.create()
        alertDialog.show()
    }

    @Deprecated("")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private fun handleUrlLoading(url: String, redirected: Boolean, request: WebResourceRequest?): Boolean {
        // Redirects and POST requests return false so the WebView loads them with their state; any
        // other URL opens in a new instance of the activity with the required query string
        // appended.
        DYLog.e(TAG, "handleUrlLoading(String, boolean, WebResourceRequest) fired with redirected=$redirected")
        if (redirected) {
            return false
        }
        if (request != null) {
            DYLog.e(TAG, "request.getMethod()=${request.method}")
            if (request.method == "POST") {
                return false
            }
        }
        val intent = Intent(mActivity, mActivity.javaClass)
        intent.putExtra("url", mActivity.appendRequiredQueryString(url))
        mActivity.startActivity(intent)
        return true
    }
}
