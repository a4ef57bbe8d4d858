package com.dorlero.android.lib.template.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens KakaoTalk for Kakao links (kakaolink://, kakaotalk:// and intent: URIs for KakaoTalk),
 * or its Play Store page when KakaoTalk is not installed.
 */
public class KakaoLinkHandler {
    private static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";

    /**
     * @return true when the URL is a Kakao link and was handled here, false for every other URL.
     */
    public static boolean handleKakaoLink(String url, Activity activity) {
        Intent intent;
        if (isKakaoScheme(Uri.parse(url).getScheme())) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            boolean forKakaoTalk = KAKAO_TALK_PACKAGE.equals(intent.getPackage())
                    || (intent.getData() != null && isKakaoScheme(intent.getData().getScheme()));
            if (!forKakaoTalk) {
                return false;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } else {
            return false;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // KakaoTalk is not installed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + KAKAO_TALK_PACKAGE)));
        }
        return true;
    }

    private static boolean isKakaoScheme(String scheme) {
        return "kakaolink".equalsIgnoreCase(scheme) || "kakaotalk".equalsIgnoreCase(scheme);
    }
}
