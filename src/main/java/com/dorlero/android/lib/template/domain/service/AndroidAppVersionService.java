/*
 * Declares one Retrofit GET to getRecentVersion.php that returns an AndroidAppVersion, parsed from
 * JSON by Gson. The builder is an interface field, so it is static and shared, and a base URL must
 * be set on it before build().
 */
package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class AndroidAppVersionService {

    public interface Retrofit {

        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create());

        @GET("getRecentVersion.php")
        Call<AndroidAppVersion> getRecentVersion();
    }
}
