/*
 * Keeps a local file in step with a remote one. It asks a REST endpoint under the domain resource
 * for the remote file's length and modification time, compares them with the local file, and
 * downloads through FileDownloader only when they differ. FileInfoService performs the lookup with
 * Retrofit and turns a missing body into a failure, and syncFile acts on the result. The
 * completion callback goes only to the download, so it is not called when the file is already
 * current or the lookup fails.
 */
package com.dorlero.android.lib.template.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.service.GenericService;
import com.dorlero.android.lib.template.downloader.FileDownloader;

import java.io.File;
import java.net.URI;

import lombok.Data;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 파일을 기본 domain + "/dorlero/rest/file"을 베이스로 받는다. 예를 들어
 * - {domain}/dorlero/rest/file/getInfo.php
 *
 */
public class RemoteFileUtility {

    private static final String TAG = "RemoteFileUtility";

    /**
     * Supplies the Context for the download and is passed to each FileInfoService this class
     * creates.
     */
    private DatabaseManager mDatabaseManager;

    public RemoteFileUtility(DatabaseManager databaseManager) {
        this.mDatabaseManager = databaseManager;
    }

    /**
     * 원격 파일을 로컬 파일로 저장한다. 원격 파일과 로컬 파일이 동일할 때에는 저장하지 않는다.
     *
     * @param localFileUri 이동할 파일의 위치
     * @param remoteFileUri 원격 파일
     * @param callback 파일 다운로드 콜백
     */
    public void syncFile(final Uri localFileUri, final Uri remoteFileUri, final FileDownloader.OnCompletionListener callback) {
        Log.e(TAG, "localFileUri=" + localFileUri.getPath());
        Log.e(TAG, "remoteFileUri=" + remoteFileUri.getPath());

        // A new service is built for each sync; the comparison and any download happen inside its
        // success callback.
        new FileInfoService(mDatabaseManager)
                .getInfo(remoteFileUri, new GenericService.LoadCallback<FileInfo>() {
                    @Override
                    public void onSuccess(FileInfo remoteFileInfo) {
                        // localFileUri must be an absolute file-scheme URI, since File(URI) throws
                        // IllegalArgumentException otherwise; length() and lastModified() return 0
                        // for a missing file.
                        File localFile = new File(URI.create(localFileUri.toString()));
                        Log.e(TAG, "localFile.getPath()=" + localFile.getPath());
                        Log.e(TAG, "localFile.length()=" + localFile.length());
                        Log.e(TAG, "localFile.exists()=" + (localFile.exists() ? "TRUE" : "FALSE"));
                        Log.e(TAG, "localFile=" + localFile.lastModified());
                        Log.e(TAG, "remoteFile=" + remoteFileInfo.getModificationTime());
                        // Skips the download only when the sizes match and the local copy is at
                        // least as new. For example, with 2048 bytes on both sides, local time
                        // 1000 and remote 900 keep the file, while local 800 or a different length
                        // leads to a fresh download.
                        if (localFile.length() == remoteFileInfo.getLength() && localFile.lastModified() >= remoteFileInfo.getModificationTime()) {
                            return;
                        }

                        // The stale copy is deleted before the download starts; delete() returns
                        // false without throwing when the file is absent.
                        localFile.delete();

                        // 파일 다운로드
                        FileDownloader.with(mDatabaseManager.getContext())
                            .from(remoteFileUri.toString())
                            .to(localFile)
                            .when(callback)
                            .start();
                    }
                    @Override
                    public void onFailure(Throwable t) {
                        // Lookup failures are only logged; the caller's callback is never told.
                        Log.e(TAG, t.getMessage(), t);
                    }
                });

    }

    @Data
    public static class FileInfo {
        private long lastAccessTime, modificationTime, length;
    }

    public static class FileInfoService extends GenericService {

        public FileInfoService(DatabaseManager databaseManager) {
            super(databaseManager);
        }

        /**
         *
         * 원격 파일 정보를 조회한다.
         *
         * @param remoteFileUri 파일
         * @param callback 파일 정보 콜백
         */
        public void getInfo(Uri remoteFileUri, final LoadCallback<FileInfo> callback) {
            // A Retrofit client is built on every call from the shared builder in the nested
            // interface, using the file API base URL and the inherited mClient.
            Retrofit.builder
                    .baseUrl(getRestApiBaseUrl(mDatabase.getContext()))
                    .client(mClient)
                    .build()
                    .create(Retrofit.class)
                    .getInfo(remoteFileUri.getPath()).enqueue(new Callback<FileInfo>() {
                @Override
                public void onResponse(@NonNull Call<FileInfo> call, @NonNull Response<FileInfo> response) {
                    FileInfo fileInfo = response.body();
                    // Retrofit leaves body() null for non-2xx replies as well, so both those
                    // replies and empty bodies become this failure.
                    if (fileInfo == null) {
                        callback.onFailure(new IllegalStateException("파일 정보를 조회할 수 없습니다."));
                        return;
                    }
                    callback.onSuccess(fileInfo);
                }

                @Override
                public void onFailure(@NonNull Call<FileInfo> call, @NonNull Throwable t) {
                    callback.onFailure(t);
                }
            });
        }

        private String getRestApiBaseUrl(Context context) {
            // Retrofit rejects a base URL whose path does not end in a slash, and the relative
            // "getInfo.php" resolves beneath this one.
            return context.getString(R.string.domain) + "/dorlero/rest/file/";
        }

        public interface Retrofit {
            /**
             * Interface fields are implicitly static final, so this one builder with the Gson
             * converter is shared by every getInfo call, and each call sets baseUrl and client on
             * it again.
             */
            retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder().addConverterFactory(GsonConverterFactory.create());

            @GET("getInfo.php")
            Call<FileInfo> getInfo(@Query("path") String path);
        }

    }
}
