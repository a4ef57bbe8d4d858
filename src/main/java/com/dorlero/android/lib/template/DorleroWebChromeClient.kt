/*
 * Handles page events from a WebView hosted in a FileSelectableWebViewActivity: popup windows,
 * geolocation prompts, JavaScript alert and confirm dialogs, fullscreen video and file upload.
 * onCreateWindow builds a hidden child WebView inside the activity's nonVideoLayout. The child's
 * client sends the child's first requested URL to an external viewer, to PopUpActivity or to an
 * app-link deep link. onShowCustomView and onHideCustomView share mCustomView,
 * mFullscreenContainer, mCustomViewCallback and mOriginalOrientation, so they work as a pair. Both
 * file-chooser entry points store the page's callback on the activity and then call
 * startFileChooser, which starts a chooser whose result goes back to the activity.
 */
package com.dorlero.android.lib.template

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.dorlero.android.lib.template.activity.FileSelectableWebViewActivity
import com.dorlero.android.lib.template.activity.PopUpActivity
import com.dorlero.libdoyacutils.DYLog

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet

/**
 * The activity serves as the Context for child WebViews and dialogs, as the source of views,
 * window and resources, and as the holder of the upload callbacks and the capture file path.
 */
open class DorleroWebChromeClient(private val mWebViewActivity: FileSelectableWebViewActivity) : WebChromeClient() {
    /**
     * Only one child popup is tracked, and a later onCreateWindow overwrites this reference. The
     * child's client and onCloseWindow remove it from nonVideoLayout and set it to null.
     */
    private var mChildWebView: WebView? = null
    /**
     * Holds the custom view only while fullscreen is shown. It also serves as the guard that
     * rejects a second onShowCustomView and turns onHideCustomView into a no-op.
     */
    private var mCustomView: View? = null

    /**
     * Kept from onShowCustomView so that onHideCustomView can tell WebView the custom view is
     * gone.
     */
    private var mCustomViewCallback: CustomViewCallback? = null

    /**
     * The black FullscreenHolder placed over the decor view. It is removed and set to null on
     * hide.
     */
    private var mFullscreenContainer: FrameLayout? = null

    /**
     * The orientation requested before entering fullscreen. onHideCustomView restores it.
     */
    private var mOriginalOrientation: Int = 0

    /*
     * Parse TARGET="_Blank"
     * */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The child never displays a page: only its URL requests are intercepted. Returning true
        // after sending resultMsg tells WebView that a new window was supplied.
        DYLog.e(TAG, "onCreateWindow() called! isDialog=$isDialog")
        DYLog.e(TAG, "onCreateWindow() called! view.getUrl()=" + view.url)
        DYLog.e(TAG, "onCreateWindow() called! view.getOriginalUrl()=" + view.originalUrl)

        // nonVideoLayout must exist in the activity's layout, because the child is added to it
        // here and removed from it again by id.
        val nonVideoLayout = mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout)
        mChildWebView = WebView(mWebViewActivity)

        mChildWebView!!.visibility = View.GONE

        nonVideoLayout.addView(mChildWebView)

        val settings = mChildWebView!!.settings


        // Set the defaultTextEncodingName to "UTF-8"
        settings.defaultTextEncodingName = "utf-8"

        // Every branch of this override returns true, so the child WebView never loads a URL
        // itself.
        mChildWebView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                DYLog.e(TAG, "onCreateWindow() called! url()=$url")

                // The domain string is parsed as a URI and only its host is compared. A missing
                // host becomes "", so a URL without a host never matches.
                val uri = Uri.parse(mWebViewActivity.getString(R.string.domain))


                val host = uri.host ?: ""



                // The comparison is exact. With a domain host of example.com, a URL on
                // m.example.com or other.org counts as foreign and opens through ACTION_VIEW with
                // the browsable category.
                if (Uri.parse(url).host != host) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = Uri.parse(url)
                    mWebViewActivity.startActivity(intent)
                    mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout).removeView(mChildWebView)
                    mChildWebView = null
                    return true
                }

                // isDialog comes from the enclosing onCreateWindow call. A dialog window on the
                // same host opens PopUpActivity with the URL passed as the "url" extra.
                if (isDialog) {
                    val intent = Intent(mWebViewActivity, PopUpActivity::class.java)
                    intent.putExtra("url", url)
                    mWebViewActivity.startActivity(intent)
                    mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout).removeView(mChildWebView)
                    mChildWebView = null
                    return true
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    try {
                        if (url.contains("market://")) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            mWebViewActivity.startActivity(intent)
                            return true
                        }

                        val deeplinkUri =
                            Uri.parse("${mWebViewActivity.getString(R.string.applink_scheme)}://webview?url=${URLEncoder.encode(url, "UTF-8")}")
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector leaves only the action, category and
                        // data to decide which activity handles the deep link.
                        intent.component = null

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.selector = null
                        }
                        intent.data = deeplinkUri

                        mWebViewActivity.startActivity(intent)

                        return true
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    val popUpIntent = Intent(mWebViewActivity, PopUpActivity::class.java)
                    popUpIntent.putExtra("url", url)
                    mWebViewActivity.startActivity(popUpIntent)
                    mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout).removeView(mChildWebView)
                    mChildWebView = null
                    return true
                }
            }
        }

        // resultMsg.obj carries a WebViewTransport. Handing it the child and sending the message
        // completes the new-window request.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = mChildWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Runs when the page closes the popup. It detaches and forgets the child, matching the cleanup
     * done in the child's client.
     */
    override fun onCloseWindow(window: WebView) {
        DYLog.d(TAG, "onCloseWindow() called!")

        mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout).removeView(mChildWebView)
        mChildWebView = null

        super.onCloseWindow(window)
    }

    /**
     * The callback is answered on every path. Permission is refused at once if the activity is
     * finishing or destroyed, since no dialog can be shown then; otherwise the user's button
     * decides. Each answer passes retain=false, so it is not remembered for the origin.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // 이 부분은 gps에 대한 내용을 처리 할 수 있습니다.
        // 아래 코드는 사용자에게 해당 사이트의 위치 정보 사용 여부를 물어보고 그 결과를 전달하는 코드입니다.
        if (mWebViewActivity.isFinishing) {
            callback.invoke(origin, false, false)
            return
        }
        // Activity.isDestroyed exists only from API 17, hence the version check before calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mWebViewActivity.isDestroyed) {
            callback.invoke(origin, false, false)
            return
        }
        AlertDialog.Builder(mWebViewActivity).apply {
            setTitle("")
            setMessage("$origin 에서 위치 정보를 사용하려고 합니다. 허용하시겠습니까?")
            setPositiveButton(
                android.R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        callback.invoke(origin, true, false)
                    }
                })
            setNegativeButton(
                android.R.string.cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        callback.invoke(origin, false, false)
                    }
                })
            // Making the dialog non-cancelable means it closes only through a button, so the
            // callback always runs.
            setCancelable(false).create().show()
        }
    }

    /**
     * Returning true tells WebView the app handles the alert itself. result.confirm() on OK
     * releases the script that is waiting on alert(). While the activity is finishing or
     * destroyed, no dialog is shown.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // 일단은 alert의 기본 동작을 사용하지 않기로 합니다.
        if (!mWebViewActivity.isFinishing) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (mWebViewActivity.isDestroyed) {
                    return true
                }
            }
            val builder = AlertDialog.Builder(mWebViewActivity).apply {
                setTitle("")
                setMessage(message)
                setPositiveButton(
                    android.R.string.ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            result.confirm()
                        }
                    })
                setCancelable(false).create().show()
            }
        }
        return true

    }

    /**
     * OK maps to result.confirm(), so JavaScript's confirm() returns true. Cancel maps to
     * result.cancel(), so it returns false. The dialog is non-cancelable, so one of the two always
     * runs.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // 다이얼로그를 띄어주는 부분입니다.
        val builder = AlertDialog.Builder(mWebViewActivity).apply {
            setPositiveButton(
                android.R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        result.confirm()
                    }
                })
            setNegativeButton(
                android.R.string.cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        result.cancel()
                    }
                })

            setTitle("").setMessage(message)
                .setCancelable(false).create().show()
        }
        return true
    }

    /**
     * Any callback still pending from an earlier chooser is first answered with null, the cancel
     * value, before the new one is stored. Returning true means the app will answer
     * filePathCallback itself.
     */
    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        mWebViewActivity.filePathCallback?.onReceiveValue(null)
        mWebViewActivity.filePathCallback = filePathCallback
        startFileChooser(fileChooserParams)
        return true
    }

    /**
     * Below ICE_CREAM_SANDWICH, only super is called and no fullscreen state is recorded.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // if a view already exists then immediately terminate the new one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            // The orientation is saved before anything changes, so onHideCustomView can put it
            // back.
            mOriginalOrientation = mWebViewActivity.requestedOrientation
            val decor = mWebViewActivity.window.decorView as FrameLayout
            mFullscreenContainer = FullscreenHolder(mWebViewActivity)
            // The video view fills the holder, and the holder fills the decor view, covering the
            // activity's content. The same params object serves both calls.
            mFullscreenContainer?.addView(view, COVER_SCREEN_PARAMS)
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS)
            mCustomView = view
            setFullscreen(true)
            mCustomViewCallback = callback

            // 풀스크린 관련
            decor.setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    // The listener tests (visibility and FULLSCREEN) == 0. When the status bar
                    // comes back, for example visibility 0, the immersive flags are reapplied 3000
                    // ms later on the main thread.
                    Handler(Looper.getMainLooper()).postDelayed({ hideSystemUI() }, 3000)
                }
            }
            hideSystemUI()
        }
        super.onShowCustomView(view, callback)
    }

    /**
     * Layout flags are set together with the hide flags so the content is laid out as if the bars
     * were absent. IMMERSIVE keeps the bars hidden during touches, and it needs KITKAT.
     */
    fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = mWebViewActivity.window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    @SuppressLint("InlinedApi")
    private fun showSystemUI() {
        val decorView = mWebViewActivity.window.decorView
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * The requested orientation is ignored; the call is delegated to the two-argument overload.
     */
    override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
        onShowCustomView(view, callback)
    }

    /**
     * setFullscreen(false) runs while mCustomView is still set, because it resets that view's
     * system UI visibility. After that, the container is removed, state is cleared, WebView is
     * notified and the orientation is restored.
     */
    override fun onHideCustomView() {
        if (mCustomView == null) {
            return
        }

        setFullscreen(false)
        val decor = mWebViewActivity.window.decorView as FrameLayout
        decor.removeView(mFullscreenContainer)
        mFullscreenContainer = null
        mCustomView = null
        mCustomViewCallback?.onCustomViewHidden()
        mWebViewActivity.requestedOrientation = mOriginalOrientation

        // 풀스크린 관련
        mWebViewActivity.window.decorView.setOnSystemUiVisibilityChangeListener(null)
        // This runs after the listener above is cleared. Otherwise, clearing the fullscreen flag
        // here would fire the listener and hide the bars again 3000 ms later.
        showSystemUI()
        DYLog.e(TAG, "여기는 탈까?")
    }

    /**
     * Changes a copy of the window attributes and applies it by assigning it back. OR adds the
     * FLAG_FULLSCREEN bit, and AND with its inverse removes only that bit, so other window flags
     * stay as they were.
     */
    private fun setFullscreen(enabled: Boolean) {
        val win: Window = mWebViewActivity.window
        val winParams = win.attributes

        if (enabled) {
            winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            winParams.flags = winParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            mCustomView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        win.attributes = winParams
    }

    /**
     * Forwards to the three-argument overload with an empty capture value.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String) {
        openFileChooser(uploadMsg, acceptType, "")
    }

    /**
     * This single-Uri callback is stored in uploadMessage, not filePathCallback. Passing null
     * params gives a chooser with no MIME filter and no camera options.
     */
    override fun openFileChooser(uploadFile: ValueCallback<Uri>?, acceptType: String, capture: String) {
        DYLog.d(javaClass.name, "openFileChooser : $acceptType/$capture")
        mWebViewActivity.uploadMessage = uploadFile
        startFileChooser(null)
    }

    /**
     * createTempFile creates an empty file named JPEG_<timestamp>_<unique part>.jpg in the public
     * Pictures directory. It throws IOException if that file cannot be created, which the caller
     * catches.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    /**
     * Same scheme as createImageFile, producing MP4_<timestamp>_<unique part>.mp4 in the public
     * Movies directory.
     */
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        // Create a video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val videoFileName = "MP4_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES
        )
        return File.createTempFile(
            videoFileName,  /* prefix */
            ".mp4",  /* suffix */
            storageDir /* directory */
        )
    }

    private fun startFileChooser(fileChooserParams: FileChooserParams?) {
        var includeImage = false
        var includeVideo = false
        val types: MutableSet<String> = HashSet()
        if (fileChooserParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DYLog.e(TAG, "fileChooserParams.getFilenameHint()=${fileChooserParams.filenameHint}")
            val customTypes = fileChooserParams.acceptTypes
            val mimeTypeMap = MimeTypeMap.getSingleton()
            for (customType in customTypes) {
                var extension = customType
                extension = extension.replace(".", "")
                val mimeType = if (customType.contains("/")) customType else mimeTypeMap.getMimeTypeFromExtension(extension)
                DYLog.d(TAG, "extension=$extension / mimeType=${mimeType ?: "NULL"}")
                if (mimeType != null) {
                    types.add(mimeType)
                    if (!includeImage && mimeType.startsWith("image")) {
                        includeImage = true
                    }
                    if (!includeVideo && mimeType.startsWith("video")) {
                        includeVideo = true
                    }
                }
            }
        }
        val extraIntents: MutableList<Intent> = ArrayList()
        if (includeImage) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(mWebViewActivity.packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", mWebViewActivity.mediaFilePath)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    DYLog.e(javaClass.name, "Unable to create Image File", ex)
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Set only after the file was created. The path is stored with a "file:"
                    // prefix, and the same file is passed as EXTRA_OUTPUT for the capture to write
                    // into.
                    mWebViewActivity.mediaFilePath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                    )
                    extraIntents.add(takePictureIntent)
                }
            }
        }
        if (includeVideo) {
            val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (takeVideoIntent.resolveActivity(mWebViewActivity.packageManager) != null) {
                // Create the File where the video should go
                var videoFile: File? = null
                try {
                    videoFile = createVideoFile()
                    takeVideoIntent.putExtra("VideoPath", mWebViewActivity.mediaFilePath)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    val message = ex.message ?: ""
                    DYLog.e(TAG, message, ex)
                }

                // Continue only if the File was successfully created
                if (videoFile != null) {
                    // A photo's path, set above, is kept: the picture capture returns no data, the video one its Uri.
                    if (extraIntents.isEmpty()) mWebViewActivity.mediaFilePath = "file:" + videoFile.absolutePath
                    takeVideoIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(videoFile)
                    )
                    extraIntents.add(takeVideoIntent)
                }
            }
        }
        val selectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        selectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        selectionIntent.type = "*/*"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            types.isNotEmpty()
        ) {
            selectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        }
        // Camera intents passed as EXTRA_INITIAL_INTENTS appear as extra choices beside the
        // content picker. An empty array adds none.
        val extraArray = if (extraIntents.isNotEmpty()) extraIntents.toTypedArray() else arrayOf<Intent>()
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, selectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일 선택")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraArray)
        // The result returns to the activity under INPUT_FILE_REQUEST_CODE. Nothing in this class
        // answers the stored callback after this point.
        mWebViewActivity.startActivityForResult(chooserIntent, FileSelectableWebViewActivity.INPUT_FILE_REQUEST_CODE)
    }

    /**
     * A black backdrop for fullscreen video. onTouchEvent returns true, so touches that its
     * children leave unhandled stop here and never reach the activity content underneath.
     */
    private class FullscreenHolder(ctx: Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    companion object {
        private const val TAG = "FSWebChromeClient"
        /**
         * One MATCH_PARENT by MATCH_PARENT params instance, used for both the video view and the
         * holder.
         */
        private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
