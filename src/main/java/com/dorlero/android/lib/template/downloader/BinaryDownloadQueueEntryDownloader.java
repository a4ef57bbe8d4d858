/*
 * Downloads one BinaryDownloadQueueEntry from its source URL to its destination file through a
 * FileDownloader, resuming from the bytes already on disk. Callers chain with(context),
 * from(entry), optional when/by/credential calls, then start(). from must come before start or
 * cancel, because it creates the FileDownloader. The client, the credentials and which listeners
 * exist are handed to the FileDownloader only inside start via prepareStart. Each FileDownloader
 * callback is wrapped so the caller's listener also receives the entry.
 */
package com.dorlero.android.lib.template.downloader;

import android.content.Context;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BinaryDownloadQueueEntryDownloader {

    protected FileDownloader mFileDownloader;
    protected Context mContext;
    protected BinaryDownloadQueueEntry mEntry;
    protected BinaryDownloadQueueEntryDownloader.OnStartListener mOnStartListener;
    protected BinaryDownloadQueueEntryDownloader.OnFailureListener mOnFailureListener;
    protected BinaryDownloadQueueEntryDownloader.OnCompletionListener mOnCompletionListener;
    private BinaryDownloadQueueEntryDownloader.OnProgressListener mOnProgressListener;
    private BinaryDownloadQueueEntryDownloader.OnCancelListener mOnCancelListener;
    private OkHttpClient mClient;
    private String mUserName;
    private String mPassword;

    /**
     * The only factory; it stores the context for from() to build the FileDownloader.
     */
    public static BinaryDownloadQueueEntryDownloader with(Context context) {
        BinaryDownloadQueueEntryDownloader self = new BinaryDownloadQueueEntryDownloader();
        self.mContext = context;
        return self;
    }

    /**
     * Each call creates a new FileDownloader, so anything set on an earlier one is dropped.
     */
    public BinaryDownloadQueueEntryDownloader from(BinaryDownloadQueueEntry entry) {
        this.mFileDownloader = FileDownloader.with(this.mContext);
        this.mEntry = entry;
        return this;
    }

    /**
     * The when overloads are chosen by listener type; a second call with the same type replaces
     * the earlier listener.
     */
    public BinaryDownloadQueueEntryDownloader when(BinaryDownloadQueueEntryDownloader.OnStartListener listener) {
        this.mOnStartListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(BinaryDownloadQueueEntryDownloader.OnFailureListener listener) {
        this.mOnFailureListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(BinaryDownloadQueueEntryDownloader.OnCompletionListener listener) {
        this.mOnCompletionListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(BinaryDownloadQueueEntryDownloader.OnProgressListener listener) {
        this.mOnProgressListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(BinaryDownloadQueueEntryDownloader.OnCancelListener listener) {
        this.mOnCancelListener = listener;
        return this;
    }

    /**
     * Passed on only if non-null.
     */
    public BinaryDownloadQueueEntryDownloader by(OkHttpClient client) {
        this.mClient = client;
        return this;
    }

    /**
     * Passed on only when both values are non-null.
     */
    public BinaryDownloadQueueEntryDownloader credential(String userName, String password) {
        this.mUserName = userName;
        this.mPassword = password;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader start() {
        prepareStart();

        // The destination path serves both as the resume check and as the download target.
        File copying = new File(this.mEntry.getDestination());
        long existingFileSize = 0L;

        // Resume from the size of an already existing file
        if (copying.exists()) {
            // The size on disk becomes the resume offset.
            existingFileSize = copying.length();

            if (this.mEntry.isCryptorRequired()) {
                // For entries that need a cryptor, 4096 bytes of the file length are not counted.
                // For example, a 10000-byte file resumes at 5904, and a file of 4096 bytes or
                // less starts over at 0.
                existingFileSize = Math.max(0L, existingFileSize - 4096L);
            }
        }

        // A start at offset 0 (or a server that ignores the Range) replaces the file that is there.
        this.mFileDownloader.overwrite().start(existingFileSize);
        return this;
    }

    /**
     * Configures the FileDownloader in a fixed order: client, then credentials, then a wrapper for
     * each listener that is set, then the source and target. No wrapper is registered for a
     * listener left null.
     */
    protected void prepareStart() {

        if (this.mClient != null) {
            this.mFileDownloader.by(this.mClient);
        }

        if (this.mUserName != null && this.mPassword != null) {
            this.mFileDownloader.credential(this.mUserName, this.mPassword);
        }

        if (this.mOnStartListener != null) {
            this.mFileDownloader.when(new FileDownloader.OnStartListener() {
                public void onStart(Response response, boolean resuming) {
                    // The wrapper reads the outer listener field when the callback fires, not when
                    // it is registered, and forwards the resuming flag unchanged.
                    BinaryDownloadQueueEntryDownloader.this.mOnStartListener.onStart(BinaryDownloadQueueEntryDownloader.this.mEntry, response, resuming);
                }
            });
        }

        if (this.mOnFailureListener != null) {
            this.mFileDownloader.when(new FileDownloader.OnFailureListener() {
                public void onFailure(Throwable throwable) {
                    BinaryDownloadQueueEntryDownloader.this.mOnFailureListener.onFailure(BinaryDownloadQueueEntryDownloader.this.mEntry, throwable);
                }
            });
        }

        if (this.mOnCompletionListener != null) {

            this.mFileDownloader.when(new FileDownloader.OnCompletionListener() {
                public void onCompletion(Response response) {
                    BinaryDownloadQueueEntryDownloader.this.mOnCompletionListener.onCompletion(BinaryDownloadQueueEntryDownloader.this.mEntry, response);
                }
            });
        }

        if (this.mOnProgressListener != null) {

            this.mFileDownloader.when(new FileDownloader.OnProgressListener() {
                public void onProgress(float progress) {
                    BinaryDownloadQueueEntryDownloader.this.mOnProgressListener.onProgress(BinaryDownloadQueueEntryDownloader.this.mEntry, progress);
                }
            });
        }

        if (this.mOnCancelListener != null) {

            this.mFileDownloader.when(new FileDownloader.OnCancelListener() {
                public void onCancel() {
                    BinaryDownloadQueueEntryDownloader.this.mOnCancelListener.onCancel(BinaryDownloadQueueEntryDownloader.this.mEntry);
                }
            });
        }

        // Both the source and the target come from the entry passed to from().
        this.mFileDownloader.from(this.mEntry.getSourceUrl()).to(this.mEntry.getDestination());
    }

    /**
     * Delegates to the FileDownloader, so from() must have been called.
     */
    public void cancel() {
        this.mFileDownloader.cancel();
    }

    /**
     * Null until from() is called.
     */
    public BinaryDownloadQueueEntry getEntry() {
        return this.mEntry;
    }

    public interface OnCancelListener {

        void onCancel(BinaryDownloadQueueEntry entry);
    }

    public interface OnProgressListener {

        void onProgress(BinaryDownloadQueueEntry entry, float progress);
    }

    public interface OnCompletionListener {

        void onCompletion(BinaryDownloadQueueEntry entry, Response response);
    }

    public interface OnFailureListener {

        void onFailure(BinaryDownloadQueueEntry entry, Throwable throwable);
    }

    public interface OnStartListener {

        /**
         * resuming is true when the FileDownloader reports that it continued an existing file.
         */
        void onStart(BinaryDownloadQueueEntry entry, Response response, boolean resuming);
    }
}
