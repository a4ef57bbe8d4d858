/*
 * Sends HTTP requests asynchronously through OkHttp while sharing a session cookie with the
 * Android WebView CookieManager. Every call overload funnels into the five-argument _enqueue,
 * which builds a fresh OkHttpClient for each request. If CookieManager holds a cookie for the
 * session domain, an interceptor attaches it to requests aimed at that host, and a Set-Cookie from
 * that host is written back to CookieManager. Requests are GET unless a RequestBody is given,
 * which makes them POST. Results reach the caller through OnResponseListener and OnFailureListener
 * on OkHttp's callback thread.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.dorlero.libdoyacutils.DYLegacyLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionNetworker {
    private static final String TAG = "SessionNetworker";
    /**
     * Shared instance made lazily by getInstance; it keeps the Context from the first call for as
     * long as it lives.
     */
    private static SessionNetworker mInstance = null;
    private Context mContext;
    private String mEmptyUrl;
    private String sessionDomain;

    /**
     * Only the first call uses its context argument; every later call returns that same instance
     * and ignores the argument.
     */
    public static SessionNetworker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SessionNetworker(context);
        }
        return mInstance;
    }



    /**
     * Both URL fields come from string resources: mEmptyUrl is the domain string with the
     * url__empty string appended, and sessionDomain is the domain alone.
     */
    public SessionNetworker(Context context) {
        mContext = context;
        mEmptyUrl = context.getString(R.string.domain) + context.getString(R.string.url__empty);
        sessionDomain = context.getString(R.string.domain);
    }


    /**
     * The cookie is read once here only to decide whether to install the interceptor; the
     * interceptor reads it again on each request, so later cookie changes are sent. domain must be
     * a full http or https URL, since HttpUrl.get throws on anything else.
     */
    public static void addDomainCookie(OkHttpClient.Builder builder, final String domain) {
        String cookie = CookieManager.getInstance().getCookie(domain);

        DYLegacyLog.e(TAG, "addDomainCookie::cookie present=" + (cookie != null));

        if (cookie == null) return;

        builder.addInterceptor(new Interceptor() {
            @NonNull
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                String cookie = CookieManager.getInstance().getCookie(domain);
                Request.Builder builder = chain.request().newBuilder();

                // Hosts must match exactly, so a subdomain of the session host gets no cookie;
                // addHeader appends rather than replacing a Cookie header already on the request.
                if (cookie != null && chain.request().url().host().equals(HttpUrl.get(domain).host())) {
                    builder.addHeader("Cookie", cookie);
                }
                return chain.proceed(builder.build());
            }
        });
    }

    public void call(String url) {
        _enqueue(url, null, null, null);
    }
    public void call(String url, OnResponseListener listener) {
        _enqueue(url, null, listener, null);
    }

    public void call(String url, OnResponseListener listener, OnFailureListener failureListener) {
        _enqueue(url, null, listener, failureListener);
    }


    public void call(Request request) {
        // The URL string is only logged here, because _enqueue uses the passed Request itself
        // whenever it is non-null.
        _enqueue(request.url().toString(), request, null, null, null);
    }

    public void call(Request request, OnResponseListener listener) {
        _enqueue(request.url().toString(), request, null, listener, null);
    }

    public void call(Request request, OnResponseListener listener, OnFailureListener failureListener) {
        _enqueue(request.url().toString(), request, null, listener, failureListener);
    }



    // POST 호출
    public void call(String url, RequestBody requestBody) {
        // A non-null body turns the request into a POST inside _enqueue.
        _enqueue(url, requestBody, null, null);
    }
    public void call(String url, RequestBody requestBody, OnResponseListener listener) {
        _enqueue(url, requestBody, listener, null);
    }
    public void call(String url, RequestBody requestBody, OnResponseListener listener, OnFailureListener failureListener) {
        _enqueue(url, requestBody, listener, failureListener);
    }

    // 모든 session 을 다 처리하고 나서 처리하기
    public void runAfterSession(final OnResponseListener responseListener) {
        runAfterSession(responseListener, null);
    }
    public void runAfterSession(final OnResponseListener responseListener, final OnFailureListener failureListener) {
        // Sends a GET to mEmptyUrl, so the session cookie goes out and any Set-Cookie from the
        // session host is stored before responseListener runs. Both wrappers are always non-null,
        // so this wrapper, not _enqueue, closes an unclaimed response.
        _enqueue(mEmptyUrl, null, new OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (responseListener != null) {
                    responseListener.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                // notify
                FirebaseCrashlytics.getInstance().recordException(e);

                if (failureListener != null) {
                    failureListener.onFailure(call, e);
                }
            }
        });
    }

    /**
     * The url is used only when requestParam is null; otherwise it only appears in the log.
     */
    private void _enqueue(String url, final Request requestParam, RequestBody requestBody, final OnResponseListener responseListener, final OnFailureListener failureListener) {
        DYLegacyLog.d(TAG, "_enqueue() called with url=" + url);

        final CookieManager COOKIE_MANAGER = CookieManager.getInstance();
        // Cookie acceptance is switched on before the store is read below, and again on every
        // call.
        COOKIE_MANAGER.setAcceptCookie(true);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 쿠키가 설정되어 있지 않으면 addDomainCookie 를 호출할 필요는 없다.
        if (COOKIE_MANAGER.getCookie(sessionDomain) != null) {
            addDomainCookie(builder, sessionDomain);
        }
        // call flow
        Call call;
        OkHttpClient okHttpClient = builder.build();
        Request request;

        if (requestParam == null) {
            request = new Request.Builder()
                    .url(url).build();
        } else {
            request = requestParam;
        }

        // post() replaces the method of a caller-supplied Request as well, so any non-null body
        // always yields a POST.
        if (requestBody != null) {
            request = request.newBuilder().post(requestBody).build();
        }
        call = okHttpClient.newCall(request);

        //리스너를 등록!
        call.enqueue(new Callback() {

            //응답이 성공한 경우
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                DYLegacyLog.e(TAG, "onResponse!!!!!!!!!");
                DYLegacyLog.e(TAG, "call.request().header() present ==>>" + (call.request().header("Authorization") != null));

                // header() returns only the last Set-Cookie value, and it is stored under
                // sessionDomain only when the session's host answered.
                String setCookie = response.header("Set-Cookie");

                // Only a reply from the session host updates the cookie; a Set-Cookie from any
                // other host is ignored.
                if (setCookie != null && call.request().url().host().equals(HttpUrl.get(sessionDomain).host())) {
                    DYLegacyLog.d(TAG, "setCookie received");
                    COOKIE_MANAGER.setCookie(sessionDomain, setCookie);
                }

                // A listener that receives the response owns it and must close it; without one it
                // is closed here, so the connection is released.
                if (responseListener != null) {
                    responseListener.onResponse(call, response);
                } else {
                    response.close();
                }
            }

            //응답이 실패한 경우
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //응답 실패
                DYLegacyLog.e(TAG, "onFailure!!!!!!!!!");
                DYLegacyLog.e(TAG, e.getMessage(), e);

                // With no failure listener, the error is only logged.
                if (failureListener != null) {
                    failureListener.onFailure(call, e);
                }
            }

        });

    }
    private void _enqueue(String url, RequestBody requestBody, final OnResponseListener responseListener, final OnFailureListener failureListener) {
        _enqueue(url, null, requestBody, responseListener, failureListener);
    }


    public interface OnResponseListener {
        public void onResponse(Call call, Response response);
    }
    public interface OnFailureListener {
        public void onFailure(Call call, IOException e);
    }

}
