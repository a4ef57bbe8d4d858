/*
 * Declares a Retrofit GET to getDbStructureRevisions.php that lists AndroidDbStructureRevision
 * records for a package between a start and an end revision, sent as query parameters. Responses
 * are parsed by EncryptedGsonConverterFactory instead of plain Gson. The shared, static builder
 * has no base URL, so one must be added before build().
 */
package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AndroidDbStructureRevisionService {

    public interface Retrofit {

        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @GET("getDbStructureRevisions.php")
        Call<AndroidDbStructureRevision[]> list(
                @Query("startRevision") int startRevision,
                @Query("endRevision") int endRevision,
                @Query("packageName") String packageName
        );
    }
}
