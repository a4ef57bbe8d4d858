package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.DatabaseManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base of the REST services. Subclasses reach the context through mDatabase and make their calls
 * with mClient.
 */
public class GenericService {

    protected DatabaseManager mDatabase;
    protected OkHttpClient mClient;

    public GenericService(DatabaseManager databaseManager) {
        this.mDatabase = databaseManager;

        // BODY level logs full headers and bodies of every request this client makes.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        mClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
    }

    /**
     * Result of an asynchronous load: onSuccess with the loaded value, or onFailure with the cause.
     */
    public interface LoadCallback<T> {

        void onSuccess(T result);

        void onFailure(Throwable t);
    }
}
