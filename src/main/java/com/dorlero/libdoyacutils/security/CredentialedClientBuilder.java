package com.dorlero.libdoyacutils.security;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Makes an OkHttpClient.Builder whose every request carries HTTP Basic credentials.
 */
public class CredentialedClientBuilder {
    private String mUserName;
    private String mPassword;

    public CredentialedClientBuilder setUserName(String userName) {
        mUserName = userName;
        return this;
    }

    public CredentialedClientBuilder setPassword(String password) {
        mPassword = password;
        return this;
    }

    /**
     * The credentials are read now, so later setter calls do not change the returned builder.
     */
    public OkHttpClient.Builder create() {
        final String credential = Credentials.basic(mUserName, mPassword);

        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", credential)
                                .build());
                    }
                });
    }
}
