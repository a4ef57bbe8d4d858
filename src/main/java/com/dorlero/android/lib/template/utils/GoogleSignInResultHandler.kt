/*
 * Turns a finished Google sign-in task into a JSON object of the account's profile fields. It
 * passes that object's text to the page in a WebView by running googleLogin.checkId through a
 * javascript: URL. An ApiException from the task is only logged, and a null account sends nothing
 * to the page.
 */
package com.dorlero.android.lib.template.utils

import android.webkit.WebView
import com.dorlero.libdoyacutils.DYLog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONObject

class GoogleSignInResultHandler {

    companion object{

        fun handle(completedTask : Task<GoogleSignInAccount>, webView: WebView){
            try{
                val account = completedTask.getResult(ApiException::class.java)
                if(null != account) {
                    // The photo URL is built by string interpolation, so a missing URL becomes the
                    // text null rather than a null value.
                    val googleLoginUser = mapOf(
                        "id" to account.id,
                        "tokenId" to account.idToken,
                        "email" to account.email,
                        "displayName" to account.displayName,
                        "givenName" to account.givenName,
                        "familyName" to account.familyName,
                        "photoUrl" to "${account.photoUrl}")

                    val json = JSONObject(googleLoginUser)
                    // The ID token is left out of the log
                    DYLog.e("GoogleSignInResultHandler", JSONObject(googleLoginUser - "tokenId").toString())
                    // Pass the JSON text as a properly escaped JavaScript string literal
                    webView.loadUrl("javascript:googleLogin.checkId(" + JSONObject.quote(json.toString()) + ")")
                }
            }catch (e: ApiException){
                DYLog.e("GoogleSignInResultHandler", e)
            }
        }
    }
}
