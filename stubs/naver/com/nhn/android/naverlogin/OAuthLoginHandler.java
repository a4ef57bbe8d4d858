/*
 * Stand-in for the Naver login SDK (com.nhn.android.naverlogin), which no registry serves: the
 * handler the app passes to OAuthLogin.startOauthLoginActivity.
 */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
