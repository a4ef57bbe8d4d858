/*
 * Downloads one HTTP resource into a local file with OkHttp, configured through chained setters
 * and begun by start(). start() checks the required settings, optionally adds a Range header,
 * builds or reuses a client and enqueues the call. The asynchronous callback checks the status,
 * free space and destination before writeToFile streams the body to disk. A network interceptor
 * wraps each response body in ProgressResponseBody, whose reads feed mProgressListener, which
 * turns byte counts into progress calls. Failure, cancel, progress and completion are reported
 * both to overridable protected hooks and to the optional listeners set through when().
 */
package com.dorlero.android.lib.template.downloader;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.CredentialedClientBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class FileDownloader {

    private static final String TAG = "FileDownloader";

    @SuppressWarnings("UnusedDeclaration")
    public static class InvalidDownloadException extends Exception {
        public InvalidDownloadException(String message) {
            super(message);
        }

        public InvalidDownloadException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public InvalidDownloadException(Throwable throwable) {
            super(throwable);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public interface OnStartListener {
        /**
         * Called on OkHttp's background thread just before the body is written; resume is true
         * only for a 206 answer, meaning the body will be appended.
         */
        void onStart(Response response, boolean resume);
    }

    @SuppressWarnings("WeakerAccess")
    public interface OnFailureListener {
        void onFailure(Throwable e);
    }

    @SuppressWarnings("WeakerAccess")
    public interface OnCompletionListener {
        void onCompletion(Response response);
    }

    public interface OnProgressListener {
        /**
         * Receives a fraction of the whole file that includes bytes skipped by a resumed start,
         * and is called only when the server reports a content length.
         */
        void onProgress(float progress);
    }

    public interface OnCancelListener {
        void onCancel();
    }


    /**
     * The only shown way to set mContext, which start() requires; each call returns a new
     * downloader with its own state.
     */
    public static FileDownloader with(Context context) {
        FileDownloader fileDownloader = new FileDownloader();
        fileDownloader.mContext = context;
        return fileDownloader;
    }

    protected Context mContext;
    /**
     * Set by start(); cancel() does nothing until it is set.
     */
    private Call mCall;

    private Request mRequest;
    private boolean mOverwrite;
    /**
     * Bytes already on disk before a resumed start, added to both sides of the progress fraction;
     * stays 0 unless start() is given a positive offset.
     */
    private long mStartContentLength = 0;

    private String mUserName;
    private String mPassword;

    protected OnStartListener mOnStartListener;
    protected OnFailureListener mOnFailureListener;
    protected OnCompletionListener mOnCompletionListener;
    private OnProgressListener mOnProgressListener;
    private OnCancelListener mOnCancelListener;

    protected File mDestination;
    /**
     * Supplied through by() or built by makeClient() on the first start(); once set, later starts
     * reuse it.
     */
    private OkHttpClient mClient;


    @SuppressWarnings("unused")
    public FileDownloader from(String fileUrl) {

        DYLegacyLog.e(TAG, "fileUrl ==>> " + fileUrl);
        // Builds a GET request for the URL, replacing any request set earlier by either from()
        // overload.
        this.mRequest = new Request.Builder()
                .url(fileUrl)
                .addHeader("Content-Type", "application/json")
                .build();
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public FileDownloader from(Request request) {
        this.mRequest = request;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader to(File file) {
        this.mDestination = file;
        return this;
    }

    public FileDownloader to(String file) {
        this.mDestination = new File(file);
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader when(OnStartListener onStartListener) {
        this.mOnStartListener = onStartListener;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader when(OnFailureListener onFailureListener) {
        this.mOnFailureListener = onFailureListener;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader when(OnCompletionListener onCompletionListener) {
        this.mOnCompletionListener = onCompletionListener;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader when(OnProgressListener onProgressListener) {
        this.mOnProgressListener = onProgressListener;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader when(OnCancelListener onCancelListener) {
        this.mOnCancelListener = onCancelListener;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader by(OkHttpClient client) {
        this.mClient = client;
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public FileDownloader overwrite() {
        this.mOverwrite = true;
        return this;
    }

    @SuppressWarnings("unused")
    public FileDownloader overwrite(boolean canOverwrite) {
        this.mOverwrite = canOverwrite;
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public FileDownloader credential(String userName, String password) {
        // Both values must be set together; makeClient() throws if only one of them is null.
        this.mUserName = userName;
        this.mPassword = password;
        return this;
    }


    public FileDownloader start() {
        return start(0);
    }

    @SuppressWarnings("WeakerAccess")
    public FileDownloader start(long startOffsetInBytes) {
        // The three settings are checked in this order before anything is sent, so a misconfigured
        // chain throws on the caller's thread.
        if (mContext == null) {
            throw new IllegalStateException("mContext가 설정되지 않았습니다. FileDownloader.with() 메서드가 호출되었는지 체크하세요.");
        }

        if (mRequest == null) {
            throw new IllegalStateException("mRequest가 설정되지 않았습니다. FileDownloader.from() 메서드가 호출되었는지 체크하세요.");
        }

        if (mDestination == null) {
            throw new IllegalStateException("mDestination이 설정되지 않았습니다. FileDownloader.to() 메서드가 호출되었는지 체크하세요.");
        }

        // Asks the server for the tail from the offset, for example offset 1000 gives bytes=1000-;
        // whether the answer is appended is decided later by the response code.
        if (startOffsetInBytes > 0) {
            this.mRequest = this.mRequest.newBuilder()
                    .addHeader("Range", "bytes=" + String.valueOf(startOffsetInBytes) + "-")
                    .build();
            this.mStartContentLength = startOffsetInBytes;
        }
        // Reuses the client from by() or a previous start, otherwise builds one carrying the
        // progress interceptor.
        mClient = makeClient();
        mCall = mClient.newCall(mRequest);
        // Enqueues the call, so start() returns at once and results arrive through the callbacks.
        onDownloadStart();

        return this;
    }

    public void cancel() {
        // Before start() there is no call to cancel, and no cancel listener is notified.
        if (mCall == null) return;

        // A canceled call can still end in the failure path of onDownloadStart, because OkHttp
        // reports cancellation as an IOException, either to onFailure or from the body read.
        mCall.cancel();
        onDownloadCancel();
        if (mOnCancelListener != null)
            mOnCancelListener.onCancel();
    }

    protected void onDownloadStart() {
        // OkHttp runs both callbacks on its own background thread, so the hooks and listeners fire
        // there, not on the main thread.
        mCall.enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                onDownloadFailure(e);
                if (mOnFailureListener != null) {
                    mOnFailureListener.onFailure(e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {

                    Iterator<String> iterator = response.headers().names().iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        DYLegacyLog.e(TAG, key + " >>> " + response.header(key));
                    }

                    // Read before any status check; OkHttp gives -1 when the length is unknown.
                    long contentLength = response.body().contentLength();
                    // A 404 becomes an InvalidURLException carrying the URL; the toast is skipped
                    // for URLs containing .vtt, but the exception is still thrown.
                    if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (!mRequest.url().toString().contains(".vtt")) {
                            UtilityFunctions.showToast(mContext, "다운로드 URL이 올바르지 않습니다.", Toast.LENGTH_LONG);
                        }
                        throw new InvalidURLException("다운로드 URL이 올바르지 않습니다.", mRequest.url().toString());
                    }

                    // Any other error answer (500, 403, ...) carries an error page, not the file.
                    if (!response.isSuccessful()) {
                        throw new IOException("다운로드 서버가 오류를 응답했습니다. HTTP " + response.code());
                    }

                    // Compares the body length, which after a resume is only the remaining part,
                    // with UtilityFunctions.computeFreeSpace(); the toast is shown before the
                    // exception reaches the failure listener.
                    if (contentLength > UtilityFunctions.computeFreeSpace()) {
                        UtilityFunctions.showToast(mContext, "용량이 너무 커서 다운로드 불가!!", Toast.LENGTH_LONG);
                        throw new IOException("저장 용량이 부족하여 다운로드가 불가능합니다.");
                    }

                    // Only a 206 answer to the Range header sent by start(offset) is appended. Any
                    // other answer is the whole file: an existing destination is deleted if
                    // overwrite() was set, and fails the download otherwise.
                    boolean resume = response.code() == HttpURLConnection.HTTP_PARTIAL;
                    if (!resume) {
                        prepareDestination();
                    }
                    if (mOnStartListener != null) {
                        mOnStartListener.onStart(response, resume);
                    }

                    DYLegacyLog.e(TAG, "resume ===>>> " + resume);
                    writeToFile(response, resume);
                } catch (Exception e) {
                    // Every failure in the checks or in writing ends here; the response is closed
                    // to release its resources, and the hook runs before the listener, in the same
                    // order as the onFailure path.
                    response.close();
                    onDownloadFailure(e);
                    if (mOnFailureListener != null) {
                        mOnFailureListener.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Runs after the call is canceled and before the cancel listener.
     */
    protected void onDownloadCancel() {
        // intentionally left empty for override by subclass
    }

    /**
     * Called from mProgressListener when the body stream ends, so only for clients built by
     * makeClient().
     */
    protected void onDownloadComplete(long bytesDownloaded) {
        // intentionally left empty for override by subclass
    }

    /**
     * Runs before the failure listener, both for network errors and for exceptions thrown while
     * handling the response.
     */
    protected void onDownloadFailure(Exception e) {
        // intentionally left empty for override by subclass
    }

    /**
     * Receives raw byte counts of this body only; unlike the progress listener, it ignores the
     * resume offset.
     */
    @SuppressWarnings("UnusedParameters")
    protected void onDownloadProgress(long bytesDownloaded, long bytesTotal) {
        // intentionally left empty for override by subclass
    }

    /**
     * Copies the body in 2048-byte chunks and calls the completion listener only after every
     * stream is closed; an IOException skips the listener and reaches the catch in onResponse.
     */
    protected void writeToFile(@NonNull Response response, boolean resume) throws IOException {
        BufferedInputStream input = new BufferedInputStream(response.body().byteStream());

        // Appends to the existing file when resuming
        OutputStream output = new FileOutputStream(mDestination, resume);
        try {
            byte data[] = new byte[2048];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
        } finally {
            // Closed in finally so the file handle and the response are released even when a write
            // fails.
            output.close();
            input.close();
            response.body().close();
        }

        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(response);
        }
    }

    /**
     * Leaves a missing destination alone; an existing one is deleted when overwrite is set and
     * otherwise fails the download, as does a failed delete.
     */
    private void prepareDestination() throws IOException {
        if (mDestination.exists()) {
            if (!mOverwrite) {
                throw new IOException("다운로드할 파일의 경로에 이미 파일이 존재합니다. 경로: " + mDestination.getPath());
            }
            if (!mDestination.delete()) {
                throw new IOException("파일 덮어쓰기에 실패했습니다.");
            }
        }
    }

    @NonNull
    private OkHttpClient makeClient() {
        // A client supplied through by() is used as given, so the progress interceptor, and with
        // it the progress and onDownloadComplete calls, is only present on clients built below.
        if (mClient != null)
            return mClient;

        // With no credentials at all a plain client is built; if exactly one of the two is set,
        // the checks below throw.
        if (mUserName == null && mPassword == null) {
            return new OkHttpClient.Builder()
                    .addNetworkInterceptor(mProgressNetworkInterceptor)
                    .build();
        }

        if (mUserName == null) {
            throw new IllegalStateException("mUserName 값이 지정되지 않았습니다. {mUserName=null, mPassword=***}");
        }

        if (mPassword == null) {
            throw new IllegalStateException("mPassword 값이 지정되지 않았습니다. {mUserName=" + mUserName + ", mPassword=null}");
        }

        // CredentialedClientBuilder.create() is used as an OkHttpClient.Builder, so the
        // interceptor is added to it before build().
        return  new CredentialedClientBuilder()
                .setUserName(mUserName)
                .setPassword(mPassword)
                .create()
                .addNetworkInterceptor(mProgressNetworkInterceptor)
                .build();
    }


    /**
     * Shared by every response this downloader's interceptor sees; firstUpdate and lastMessage
     * persist across reads, so the length is logged once and each percentage only once.
     */
    private ProgressListener mProgressListener = new ProgressListener() {

        boolean firstUpdate = true;
        String lastMessage = "";

        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
            if (done) {
                System.out.println("completed");
                // The argument is the bytes read from this body, which after a resume is only the
                // remaining part, not the file size.
                onDownloadComplete(bytesRead);
            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        DYLegacyLog.e(TAG, "content-length: unknown");
                    } else {
                        DYLegacyLog.e(TAG, "content-length: " + contentLength);
                    }
                }

                // Without a known length no fraction can be computed, so neither the hook nor the
                // listener is called.
                if (contentLength != -1) {
                    onDownloadProgress(bytesRead, contentLength);
                    if (mOnProgressListener != null) {
                        // Example: resuming at 1000 bytes with 9000 remaining and 4000 read gives
                        // (1000 + 4000) / (1000 + 9000) = 0.5.
                        mOnProgressListener.onProgress((float)(mStartContentLength + bytesRead) / (mStartContentLength + contentLength));
                    }

                    // Integer division: 4000 of 9000 gives 44, so the log line changes at most
                    // once per percent.
                    String message = mRequest.url().toString() + ": " + (100 * bytesRead) / contentLength + "% done";
                    if (!lastMessage.equals(message)) {
                        DYLegacyLog.v(TAG, message);
                        lastMessage = message;
                    }
                }
            }
        }
    };

    /**
     * Added as a network interceptor, so it wraps the body of the actual network response before
     * the callback reads it.
     */
    private Interceptor mProgressNetworkInterceptor = new Interceptor() {
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), mProgressListener))
                    .build();
        }
    };

    private interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and changes only source(), so reading through
     * byteStream() drives progressListener.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Wrapped once and cached, so repeated source() calls share one byte counter.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }

            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total across all reads of this body.
                long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final -1 read, which is the only call
                    // with done set.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

}
