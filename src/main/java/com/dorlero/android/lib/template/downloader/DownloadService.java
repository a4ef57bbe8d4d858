/*
 * Fetches queued files one at a time in an Android service, keeping the queue in a greenDAO
 * database as one DownloadQueueEntry per Downloadable and one BinaryDownloadQueueEntry per file.
 * start() takes the oldest incomplete file and hands it to a downloader. The downloader's
 * callbacks store the length, update a progress notification and may check an MD5 from the server.
 * They then mark rows done and call start() again, until none remain and the service stops itself.
 * The started flag, the current entry and downloader, and the user-cancel flag link the start,
 * cancel and failure paths. Clients bind through LocalBinder and add listeners; notification
 * buttons return as broadcasts.
 */
package com.dorlero.android.lib.template.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Subclasses can replace the database, the downloader for each file, the MD5 request and the
 * notification tap action by overriding initDatabaseManager, _createFileDownloader,
 * getMD5FromServer and createNotificationContentPendingIntent.
 */
public abstract class DownloadService extends Service
{
    private static final String TAG = "DownloadService";
    /**
     * Returned from every onBind, so bound clients reach this instance through getService().
     */
    private IBinder mBinder = new LocalBinder();
    /**
     * True from the moment start() hands a file to the downloader until that file completes, fails
     * or is canceled; start() returns early while it is set, which keeps at most one download
     * running.
     */
    private boolean started;

    public boolean isStarted()
    {
        return started;
    }

    /**
     * Most recent failure, stored by onDownloadFailure; setLastError lets callers clear or replace
     * it.
     */
    private Throwable lastError;

    /**
     * Set by cancelDownload before it stops the downloader and reset by makeBinaryDownloadCall for
     * each new file; while true, onDownloadFailure returns before listeners, notification or
     * toast, so a user cancel is not shown as an error.
     */
    private boolean mCanceledByUser = false;
    public Throwable getLastError()
    {
        return lastError;
    }

    public void setLastError(Throwable lastError)
    {
        this.lastError = lastError;
    }

    public class LocalBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind() called!");
        // Starting the service as well as binding it keeps it running after the last client
        // unbinds, until start() finds an empty queue and calls stopSelf.
        Intent service = new Intent(this, getClass());
        startService(service);
        return mBinder;
    }

    /**
     * The cancel, cancel-all and retry actions are sent by notification buttons and caught by the
     * receivers registered in onCreate; ACTION_ENTITY_ENQUEUED is broadcast by _enqueue.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = "ACTION_CANCEL_DOWNLOAD";
    public static final String ACTION_ENTITY_ENQUEUED = "ACTION_ENTITY_ENQUEUED";
    public static final String ACTION_CANCEL_ALL_DOWNLOAD = "ACTION_CANCEL_ALL_DOWNLOAD";
    public static final String ACTION_RETRY_DOWNLOAD = "ACTION_RETRY_DOWNLOAD";
    /**
     * Carries the id of the newly inserted DownloadQueueEntry row, not the Downloadable's own
     * entity id.
     */
    public static final String EXTRA_ENTITY_ID = "entity_id";
    public static final String DATABASE_NAME = "dorlero.db";

    private NotificationManager mNotificationManager;
    protected DatabaseManager mDatabaseManager;
    /**
     * The file now being downloaded; start() compares the next pending row to it, and
     * cancelDownload checks whether a queue entry owns it.
     */
    private BinaryDownloadQueueEntry mCurrentBinaryDownloadQueueEntry;
    /**
     * Files handed out by start(); each is removed again in onDownloadComplete, and start() only
     * logs when a file is already present.
     */
    private Set<BinaryDownloadQueueEntry> mBinaryDownloadQueueEntrySet = new HashSet<>();
    private List<OnDownloadStartListener> mOnDownloadStartListeners;
    private List<OnDownloadProgressListener> mOnDownloadProgressListeners;
    private List<OnDownloadCompletionListener> mOnDownloadCompletionListeners;
    private List<OnDownloadCancelListener> mOnDownloadCancelListeners;
    private List<OnDownloadErrorListener> mOnDownloadErrorListeners;
    private List<OnCallHiddenOnUiListener> mOnCallHiddenOnUiListeners;
    /**
     * Downloader of the current file, kept so cancelDownload can stop it; cleared on completion.
     */
    private BinaryDownloadQueueEntryDownloader mCurrentFileDownloader;
    /**
     * One builder for the current file, reused by updateNotificationProgress so each percent
     * change only edits the bar and text before notifying under the same id.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    private String getChannelId()
    {
        // Channel id shared by every notification here; a package named com.example.app gives
        // "com.example.app::DOWNLOAD".
        return getPackageName() + "::DOWNLOAD";
    }

    protected void initDatabaseManager()
    {
        // Must run before any DAO access, which is why onCreate calls it first; a subclass can
        // override it to supply another DatabaseManager.
        mDatabaseManager = new DatabaseManager(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e(TAG, "DownloadService CREATED!!!!!");
        initDatabaseManager();
        // Copy-on-write lists let the download callbacks iterate over a snapshot while clients add
        // or remove listeners, even from another thread.
        mOnDownloadStartListeners = new CopyOnWriteArrayList<>();
        mOnDownloadProgressListeners = new CopyOnWriteArrayList<>();
        mOnDownloadCompletionListeners = new CopyOnWriteArrayList<>();
        mOnDownloadCancelListeners = new CopyOnWriteArrayList<>();
        mOnDownloadErrorListeners = new CopyOnWriteArrayList<>();
        mOnCallHiddenOnUiListeners = new CopyOnWriteArrayList<>();
        // Each receiver registered here is unregistered in onDestroy; the two sets must stay
        // matched, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(mCancelDownloadIntentReceiver, new IntentFilter(ACTION_CANCEL_DOWNLOAD));
        registerReceiver(mCancelAllDownloadIntentReceiver, new IntentFilter(ACTION_CANCEL_ALL_DOWNLOAD));
        registerReceiver(mRetryDownloadIntentReceiver, new IntentFilter(ACTION_RETRY_DOWNLOAD));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions need none, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mDatabaseManager.close();
        unregisterReceiver(mCancelDownloadIntentReceiver);
        unregisterReceiver(mCancelAllDownloadIntentReceiver);
        unregisterReceiver(mRetryDownloadIntentReceiver);
        Log.e(TAG, "DownloadService DESTROYED!!!");
    }

    /**
     * The one-argument form also calls start(), so the download begins at once; the two-argument
     * form only writes the queue rows and leaves starting to the caller.
     */
    public void enqueue(Downloadable entity)
    {
        enqueue(entity, null);
        start();
    }

    public void enqueue(Downloadable downloadable, EnqueueCallback callback)
    {
        // The Downloadable builds its own list of file rows; a null or empty list makes the entry
        // complete immediately in _enqueue.
        _enqueue(downloadable, downloadable.makeBinaryDownloadList(this), callback);
    }

    /**
     * Steps in order: make the target directory, store the Downloadable itself with
     * insertOrReplace, insert a DownloadQueueEntry to get its id, broadcast that id, then link
     * each file row to it with an enqueue date. The callback runs in both branches, after the rows
     * are written.
     */
    protected void _enqueue(Downloadable entity, List<BinaryDownloadQueueEntry> entryList, EnqueueCallback callback)
    {
        Log.v(TAG, "_enqueue(Downloadable, List<BinaryDownloadQueueEntry>, EnqueueCallback) called!");
        readyDirectories(entity);
        insertOrReplace(entity);

        DownloadQueueEntry downloadQueueEntry = new DownloadQueueEntry(entity);
        // A null title is stored as "No title", so the notifications built from this row always
        // have a title string.
        downloadQueueEntry.setTitle(entity.getTitle() != null ? entity.getTitle() : "No title");
        // The generated row id is needed before the file rows are inserted, because each of them
        // stores it as its parent id.
        long downloadEntryId = getDaoSession().getDownloadQueueEntryDao().insert(downloadQueueEntry);

        Intent intent = new Intent(ACTION_ENTITY_ENQUEUED);
        intent.putExtra(EXTRA_ENTITY_ID, downloadEntryId);
        sendBroadcast(intent);
        // With no files there is nothing to fetch, so the entry gets a complete date right away
        // and counts as finished for isCompleted and hideAllCompleted.
        if (entryList != null && !entryList.isEmpty())
        {
            for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : entryList)
            {
                binaryDownloadQueueEntry.setDownloadQueueEntryId(downloadEntryId);
                binaryDownloadQueueEntry.setEnqueuedDate(new Date());
                getDaoSession().getBinaryDownloadQueueEntryDao().insert(binaryDownloadQueueEntry);
            }

            if(callback != null)
                callback.postEnqueue(entity);
        }
        else
        {
            Log.d(TAG, "다운로드할 바이너리 파일이 없음! 업데이트 시도!");
            downloadQueueEntry.setCompleteDate(new Date());
            getDaoSession().update(downloadQueueEntry);

            if(callback != null)
                callback.postEnqueue(entity);
        }
    }

    public DatabaseManager getDatabaseManager()
    {
        return mDatabaseManager;
    }

    public DaoSession getDaoSession()
    {
        return mDatabaseManager.getDaoSession();
    }

    /**
     * Returns the row id; with greenDAO an existing row with the same key is replaced instead of
     * duplicated.
     */
    public long insertOrReplace(Object object)
    {
        return getDaoSession().insertOrReplace(object);
    }

    public List<DownloadQueueEntry> loadAll()
    {
        return getDaoSession().getDownloadQueueEntryDao().loadAll();
    }

    public List<BinaryDownloadQueueEntry> loadAllBinaries()
    {
        return getDaoSession().getBinaryDownloadQueueEntryDao().loadAll();
    }

    /**
     * An entry counts as enqueued when any queue row matches both the Downloadable's simple class
     * name and its entity id; no date filter is applied, so completed rows match too.
     */
    public boolean isEnqueued(Downloadable downloadable)
    {
        DaoSession daoSession = getDaoSession();
        DownloadQueueEntryDao downloadQueueEntryDao = daoSession.getDownloadQueueEntryDao();
        QueryBuilder<DownloadQueueEntry> queryBuilder = downloadQueueEntryDao.queryBuilder();
        queryBuilder.where(
                DownloadQueueEntryDao.Properties.EntityType.eq(downloadable.getClass().getSimpleName()),
                DownloadQueueEntryDao.Properties.EntityId.eq(downloadable.getEntityId())
        );
        List<DownloadQueueEntry> downloadQueueEntryList = queryBuilder.list();

        if (downloadQueueEntryList == null) return false;

        for (DownloadQueueEntry entry : downloadQueueEntryList)
        {
            if (entry.getEntityId().equals(downloadable.getEntityId()))
                return true;
        }
        return false;
    }

    /**
     * Attaches the four callbacks to the downloader for one file and starts it, returning the
     * downloader so start() can keep it for cancellation. notificationId is the source URL hash
     * that the progress, completion and error notifications of this file all use.
     */
    private BinaryDownloadQueueEntryDownloader makeBinaryDownloadCall(BinaryDownloadQueueEntryDownloader fileDownloader, final BinaryDownloadQueueEntry entry, final int notificationId)
    {
        // Reset for every new file so that a cancel of an earlier download does not silence errors
        // from this one.
        mCanceledByUser = false;

        return fileDownloader.from(entry)
                .when(new BinaryDownloadQueueEntryDownloader.OnStartListener() {
                    @Override
                    public void onStart(BinaryDownloadQueueEntry startedEntry, Response response, boolean resume) {

                        // Length is stored only on a fresh start; a resumed download keeps the
                        // total recorded when it first began.
                        if(!resume){
                            long contentLength = response.body().contentLength();

                            if(entry.isCryptorRequired())
                            {
                                // 다운로드 된 파일의 실제 길이는 contentLength + 암호화 헤더 길이이다.
                                contentLength += 4096L;
                            }

                            // Example: for an encrypted file whose response reports 1,000,000
                            // bytes, 1,004,096 is saved.
                            entry.setLength(contentLength);
                            mDatabaseManager.getDaoSession().update(entry); // 다운로드 전체 길이 최초 업데이트
                        }
                    }
                })
                .when(new BinaryDownloadQueueEntryDownloader.OnProgressListener() {

                    // Last whole percent posted, kept per file because a new listener object is
                    // made for each download.
                    int lastIntProgress = 0;
                    @Override
                    public void onProgress(BinaryDownloadQueueEntry fileDownloadQueueEntry, float progress) {
                        for (OnDownloadProgressListener onProgressListener : mOnDownloadProgressListeners)
                        {
                            onProgressListener.onDownloadProgress(entry, progress);
                        }
                        // Example: progress 0.257 becomes 25; later calls that still yield 25 skip
                        // the notification, so it is rebuilt only when the whole percent changes,
                        // while progress listeners still get every call.
                        int intProgress = (int) (progress * 100);
                        if (lastIntProgress != intProgress)
                        {
                            updateNotificationProgress(notificationId, intProgress);
                            lastIntProgress = intProgress;
                        }
                    }
                })
                .when(new BinaryDownloadQueueEntryDownloader.OnCompletionListener() {
                    @Override
                    public void onCompletion(BinaryDownloadQueueEntry fileDownloadQueueEntry, Response response) {
                        Log.e(TAG, "완료 이벤트 감지!! entry.sourceUrl="+ entry.getSourceUrl());

                        // The size on disk and the stored length are only logged here; nothing
                        // compares them.
                        File downloadedFile = new File(entry.getDestination());
                        Log.e(TAG, "contentLength ====>>>> " + downloadedFile.length());
                        Log.e(TAG, "entry.getLength() ====>>>> " + entry.getLength());
                        // Plain files complete without a check. For encrypted files the check runs
                        // on OkHttp's callback thread, so onDownloadComplete and the next start()
                        // run there too.
                        if (entry.isCryptorRequired()) {
                            // 서버에서 md5 값을 가져와 다운로드된 파일을 검증한다.
                            getMD5FromServer(entry, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // md5 값을 받지 못한 경우이므로 아래와 같이 검증 없이 진행
                                    onDownloadComplete(entry);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String md5 = response.body().string();
                                    // 서버에서 md5 값을 받지 못한 경우(오류 응답 포함) 검증 없이 진행, DB에서 md5 값이 없을 경우 null 으로 리턴되기 때문에 이에 대한 예외 처리
                                    if (response.isSuccessful() && md5 != null && !md5.isEmpty()) {
                                        File file = new File(entry.getDestination());
                                        // Passes the same 4096 value that the start listener added
                                        // to the stored length.
                                        String md5FromOriginal = UtilityFunctions.MD5.calculateMD5(file, 4096L);

                                        // 서버에서 "null" 이 내려온 경우도 허용한다.
                                        if (md5.equals("null") || md5.equals(md5FromOriginal)) {
                                            // The local digest is stored and md5Checked set both
                                            // on a match and when the server sent "null".
                                            entry.setMd5(md5FromOriginal);
                                            entry.setMd5Checked(true);
                                            mDatabaseManager.getDaoSession().update(entry);
                                        } else {
                                            // A mismatch deletes the file and fails the entry
                                            // without completing it, so its complete date stays
                                            // null and the next start(), such as the retry
                                            // button's, fetches it again.
                                            file.delete();
                                            onDownloadFailure(entry, notificationId
                                                    , new FileDownloader.InvalidDownloadException("다운로드가 정상적으로 완료되지 않았습니다."));
                                            return;
                                        }
                                    }

                                    onDownloadComplete(entry);
                                }
                            });

                        } else {
                            onDownloadComplete(entry);
                        }

                    }
                })
                .when(new BinaryDownloadQueueEntryDownloader.OnFailureListener() {
                    @Override
                    public void onFailure(BinaryDownloadQueueEntry fileDownloadQueueEntry, Throwable e) {
                        DYLegacyLog.e(TAG, "여기일까???");
                        DYLegacyLog.e(TAG, e.getMessage(), e);
                        // A subtitle file that is not found (a URL containing ".vtt" failing with
                        // InvalidURLException) is dropped from the database and treated as
                        // completed, so the other files of the same entry carry on.
                        if (e instanceof InvalidURLException && fileDownloadQueueEntry.getSourceUrl().contains(".vtt"))
                        {
                            Log.e(TAG, "자막 파일이 발견되지 않아 넘어감. "+ fileDownloadQueueEntry.getSourceUrl());
                            fileDownloadQueueEntry.delete();
                            onDownloadComplete(fileDownloadQueueEntry);
                            return;
                        }

                        // A missing download permission cancels the whole queue without the
                        // user-cancel flag and shows a notification that opens a page; the failure
                        // is still reported normally below.
                        if (e instanceof NoDownloadAuthException)
                        {
                            cancelAll(false);
                            NoDownloadAuthException ex = (NoDownloadAuthException) e;
                            showNoDownloadNotification(ex);
                        }
                        onDownloadFailure(entry, notificationId, e);
                    }
                })
                .start();
    }

    /**
     * Finishes one file and moves on. It stores the file's complete date and marks the parent
     * complete when this was its last open file. It then removes the progress notification, tells
     * listeners, clears the current-download state and calls start(). Because every completion
     * ends in start(), completions form a chain through the whole queue.
     */
    protected void onDownloadComplete(BinaryDownloadQueueEntry fileDownloadQueueEntry)
    {
        // 다운로드 완료 처리
        fileDownloadQueueEntry.setCompleteDate(new Date());
        getDaoSession().getBinaryDownloadQueueEntryDao().update(fileDownloadQueueEntry);
        setDownloadCompleteBy(fileDownloadQueueEntry);
        // The id is the source URL hash, the same one start() used when posting the progress
        // notification.
        mNotificationManager.cancel(fileDownloadQueueEntry.getSourceUrl().hashCode());
        for (OnDownloadCompletionListener onCompleteListener : mOnDownloadCompletionListeners)
        {
            onCompleteListener.onDownloadCompletion(fileDownloadQueueEntry);
        }

        // Clearing started before start() is required; otherwise start() would see a running
        // download and return at once.
        started = false;
        mCurrentBinaryDownloadQueueEntry = null;
        mCurrentFileDownloader = null;
        mBinaryDownloadQueueEntrySet.remove(fileDownloadQueueEntry);
        Log.e(TAG, "START() START() START() START() START() START() START()");
        start();
    }

    /**
     * md5 서버에서 가져오는 부분이다.
     */
    protected void getMD5FromServer(BinaryDownloadQueueEntry fileDownloadQueueEntry, Callback callback){

        Uri uri = Uri.parse(fileDownloadQueueEntry.getSourceUrl());
        AESCryptor cryptor = new AESCryptor();
        try {
            String path = cryptor.encrypt(uri.getPath());

            // 로그 추가
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs the full request and response, headers and body included.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .build();

            Request request = new Request.Builder()
                    .url(getString(R.string.domain) + "/mer/api/vod/md5"+"?path="+ URLEncoder.encode(path))
                    .build();

            client.newCall(request).enqueue(callback);
        } catch (AESCryptor.AESCryptorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one file's failure unless the user canceled it: stores lastError, records it in
     * Crashlytics, tells error listeners, replaces the progress notification with an error
     * notification, clears started and the current entry so retry can call start(), and shows a
     * toast.
     */
    private void onDownloadFailure(BinaryDownloadQueueEntry fileDownloadQueueEntry, int notificationId, Throwable e)
    {
        Log.d(TAG, "mCanceledByUser =====>>>>> " +mCanceledByUser);
        if(mCanceledByUser)
            return;

        lastError = e;
        Log.e(TAG, e.getMessage(), e);
        FirebaseCrashlytics.getInstance().recordException(e);
        for (OnDownloadErrorListener onDownloadErrorListener : mOnDownloadErrorListeners)
        {
            onDownloadErrorListener.onDownloadError(fileDownloadQueueEntry, e);
        }
        mNotificationManager.cancel(notificationId);
        showErrorNotification(fileDownloadQueueEntry);
        started = false;
        mCurrentBinaryDownloadQueueEntry = null;
        // A toast needs a Looper thread, and this can run on an OkHttp thread from the MD5 check,
        // so the toast is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String message;
                // Socket errors get a fixed network message; any other error shows its own
                // message.
                if (e instanceof SocketException) {
                    message = "네트워크 장애가 발생하여 다운로드가 취소되었습니다.";
                } else {
                    message = e.getMessage();
                }
                Toast.makeText(DownloadService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hook for subclasses to choose a downloader per file; returning null makes start() return
     * without starting anything, leaving started false.
     */
    protected BinaryDownloadQueueEntryDownloader _createFileDownloader(BinaryDownloadQueueEntry fileDownloadQueueEntry)
    {
        Log.d(TAG, "_createFileDownloader() called! with entry="+ fileDownloadQueueEntry.getSourceUrl());
        return BinaryDownloadQueueEntryDownloader.with(this);
    }

    /**
     * Starts the oldest unfinished file unless one is running. Rows are ordered by parent id, then
     * by their own id, so files of earlier entries go first and each entry's files in insertion
     * order. An empty queue stops the service. A file whose parent row is gone is deleted and the
     * search repeats.
     */
    public void start()
    {
        Log.d(TAG, "start() called!  ==========  " + this);
        if (this.started)
        {   // 이미 다운로드 중
            Log.e(TAG, "이미 다운로드가 진행 중입니다.");
            return;
        }
        QueryBuilder<BinaryDownloadQueueEntry> fileDownloadQueueEntryQueryBuilder = getDaoSession().getBinaryDownloadQueueEntryDao().queryBuilder()
                .where(BinaryDownloadQueueEntryDao.Properties.CompleteDate.isNull())
                .orderAsc(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId
                        , BinaryDownloadQueueEntryDao.Properties.Id).limit(1);
        // With nothing pending, started is cleared and stopSelf ends the service once no client is
        // bound.
        if (fileDownloadQueueEntryQueryBuilder.count() == 0)
        {
            Log.e(TAG, "start() called!::더 이상 다운로드할 항목이 없는 경우");
            this.started = false;
            stopSelf();
            return;
        }
        final BinaryDownloadQueueEntry entry = fileDownloadQueueEntryQueryBuilder
                .unique();

        // The same file as the current one is not started twice; cancelDownload clears started but
        // leaves the current entry set.
        if (entry.equals(mCurrentBinaryDownloadQueueEntry))
        {
            return;
        }

        // Each pass deletes one orphan row, so the recursion ends once the oldest pending row has
        // a parent or none remain.
        if(entry.getDownloadQueueEntry() == null){
            // DownloadQueueEntry 가 없을 경우 유령 데이터 이므로 삭제
            getDaoSession().getBinaryDownloadQueueEntryDao().delete(entry);
            start();
            return;
        }

        // The set only logs a repeat; the entry is added and started either way.
        if(mBinaryDownloadQueueEntrySet.contains(entry))
        {   // 이미 다운로드 큐에 포함되어 있음.
            Log.e(TAG, "이미 다운로드 대기 중!!!!!!!!!");
        }
        mBinaryDownloadQueueEntrySet.add(entry);

        BinaryDownloadQueueEntryDownloader downloader = _createFileDownloader(entry);
        if (downloader == null) {
            String errorMessage = "다운로드 할 수 없는 항목입니다.";
            Log.e(TAG, errorMessage);
            return;
        }
        // Connectivity is checked only when a download is about to begin; with no network, or with
        // mobile data while the setting disallows it, the whole queue is canceled rather than
        // paused.
        ConnectionChecker connectionChecker = new ConnectionChecker(this);
        if (!connectionChecker.isConnected())
        {
            UtilityFunctions.showToast(this, "네트워크에 연결되어 있지 않습니다. 네트워크 연결을 확인 후 다시 시도해주세요.", Toast.LENGTH_LONG);
            cancelAll(false);
            return;
        }
        else if(!connectionChecker.isWifiConnected() && !AppSettings.Companion.getSettings(this).getStreamingAllowed())
        {
            Log.e(TAG, "네트워크 오류!!!!!!");
            UtilityFunctions.showToast(this, "와이파이가 아닌 경우 다운로드가 허용되어 있지 않습니다. 와이파이를 사용하거나 다운로드 설정을 변경해주세요.", Toast.LENGTH_LONG);
            cancelAll(false);
            // Opens the app's settings screen through its app link; starting an activity from a
            // service context can throw AndroidRuntimeException, which is recorded in Crashlytics
            // instead of crashing.
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applink_scheme) + "://setting"));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            catch (AndroidRuntimeException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // The current entry and builder are set before the download call so its callbacks find
        // them; started is set only after the call, and the start listeners run last.
        mCurrentBinaryDownloadQueueEntry = entry;
        mNotificationBuilder = createNotificationBuilder(entry);
        Log.d(TAG, "entry.getSourceUrl().hashCode()=====>>>>>" + entry.getSourceUrl().hashCode());
        mCurrentFileDownloader = makeBinaryDownloadCall(downloader, entry, entry.getSourceUrl().hashCode());

        // Posted under the URL hash, the id that every later progress update and cancel of this
        // file uses.
        showNotification(entry.getSourceUrl().hashCode());

        this.started = true;
        for (OnDownloadStartListener onDownloadStartListener : mOnDownloadStartListeners)
        {
            onDownloadStartListener.onStart(entry);
        }
    }

    /**
     * Builds the progress notification for a file, titled by its parent entry; returns null when
     * the parent row is missing, which showNotification tolerates.
     */
    private NotificationCompat.Builder createNotificationBuilder(BinaryDownloadQueueEntry entry)
    {

        DownloadQueueEntry downloadQueueEntry = getDaoSession().getDownloadQueueEntryDao().load(entry.getDownloadQueueEntryId());
        if (downloadQueueEntry == null) return null;

        Intent intentCancel = new Intent(ACTION_CANCEL_DOWNLOAD);
        intentCancel.putExtra("DownloadQueueEntryId", downloadQueueEntry.getId());
        intentCancel.putExtra("mNotificationId", entry.getSourceUrl().hashCode());
        // PendingIntents are matched by action and request code, not extras, so
        // FLAG_CANCEL_CURRENT replaces any earlier cancel intent and the extras always name the
        // latest file's entry; cancel and cancel-all differ by action and stay separate.
        PendingIntent intent = PendingIntent.getBroadcast(this, 0, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentCancelAll = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent intentAll = PendingIntent.getBroadcast(this, 0, intentCancelAll, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent contentIntent = createNotificationContentPendingIntent();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
        builder.setContentTitle(downloadQueueEntry.getTitle())
                .setContentText("0%")
                .setSmallIcon(R.drawable.icon)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(null)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_close, "취소", intent)
                .addAction(R.drawable.ic_close, "일괄취소", intentAll)
        ;
        // A maximum of 100 matches the whole percents from the progress listener; 0 shows an empty
        // determinate bar.
        builder.setProgress(100, 0, false);
        return builder;
    }

    /**
     * Posts an error notification for a failed file; its first button broadcasts cancel-all and
     * its second broadcasts retry. Nothing is shown when the parent row no longer exists.
     */
    protected void showErrorNotification(BinaryDownloadQueueEntry fileDownloadQueueEntry)
    {
        DownloadQueueEntry entry = getDaoSession().getDownloadQueueEntryDao().load(fileDownloadQueueEntry.getDownloadQueueEntryId());
        if (entry == null) return;

        Intent intentCancelAll = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent removeIntent = PendingIntent.getBroadcast(this, 0, intentCancelAll, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentRetryDownload = new Intent(ACTION_RETRY_DOWNLOAD);
        PendingIntent retryIntent = PendingIntent.getBroadcast(this, 0, intentRetryDownload, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent contentIntent = createNotificationContentPendingIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
        builder.setContentTitle(entry.getTitle())
                .setContentText("다운로드 중 오류가 발생했습니다.")
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_close, "취소", removeIntent) // #0
                .addAction(R.drawable.ic_refresh, "이어받기", retryIntent); // #1
        // Reuses the file's URL-hash id; storing it lets the cancel-all and retry receivers remove
        // this notification.
        mErrorNotificationId = fileDownloadQueueEntry.getSourceUrl().hashCode();
        mNotificationManager.notify(mErrorNotificationId, builder.build());
    }

    /**
     * Shown when the downloader reports NoDownloadAuthException; tapping it opens a webview route
     * through the app link scheme, with the URL-encoded device-initialization address as its url
     * parameter. FLAG_ONE_SHOT lets that tap intent fire only once.
     */
    protected void showNoDownloadNotification(NoDownloadAuthException e)
    {
        Intent intentCancelAll = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent removeIntent = PendingIntent.getBroadcast(this, 0, intentCancelAll, PendingIntent.FLAG_CANCEL_CURRENT);
        String url = URLEncoder.encode(getString(R.string.url__device_initialization));
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(getString(R.string.applink_scheme) + "://webview?url="+url));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
        builder.setContentTitle("다운로드 권한 오류")
                .setContentText(e.getMessage())
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("다운로드 권한 오류");
        bigTextStyle.setSummaryText(e.getMessage());
        builder.setStyle(bigTextStyle);
        // The id comes from the exception object's hash, so each such failure posts its own
        // notification and overwrites mErrorNotificationId.
        mErrorNotificationId = e.hashCode();
        mNotificationManager.notify(mErrorNotificationId, builder.build());
    }


    /**
     * -1 until an error notification is shown; the receivers cancel whichever id was stored last.
     */
    private int mErrorNotificationId = -1;

    private void showNotification(int notificationId)
    {
        // Null when createNotificationBuilder found no parent row.
        if (mNotificationBuilder == null) return;
        Log.d(TAG, "showNotification()::notificationId=" + notificationId);
        mNotificationManager.notify(notificationId, mNotificationBuilder.build());
    }

    private void updateNotificationProgress(int notificationId, int intProgress)
    {
        Log.d(TAG, "updateNotificationProgress()::notificationId=" + notificationId);
        mNotificationBuilder.setProgress(100, intProgress, false);
        mNotificationBuilder.setContentText(intProgress + "%");
        mNotificationManager.notify(notificationId, mNotificationBuilder.build());
    }

    /**
     * Public form: never limited to the current file, and it always restarts the queue when the
     * current file was among those canceled.
     */
    public void cancelDownload(@NonNull final DownloadQueueEntry downloadQueueEntry, boolean deleteEntry, boolean canceledByUser)
    {
        cancelDownload(downloadQueueEntry, false, true, deleteEntry, canceledByUser);
    }

    /**
     * Cancels one queue entry. It stops the downloader if it is fetching one of the entry's files,
     * then deletes every file row and its file on disk and removes their notifications. It can
     * also delete the entry row, and it tells cancel listeners about each file. onlyIfCurrent
     * makes it a no-op for entries that are not downloading; restart picks the next file
     * afterwards.
     */
    protected void cancelDownload(@NonNull final DownloadQueueEntry downloadQueueEntry, boolean onlyIfCurrent, boolean restart, boolean deleteEntry, boolean canceledByUser)
    {
        Log.e(TAG, "cancelDownload() called!!!!!!!!!!!");
        Log.e(TAG, "canceledByUser =====>>>>> " +canceledByUser);
        if (downloadQueueEntry == null) return;
        if (onlyIfCurrent)
        {
            if (!downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry))
                return;
        }

        // Set before cancel() so that, when canceledByUser is true, any failure callback reaching
        // onDownloadFailure afterwards is suppressed.
        mCanceledByUser = canceledByUser;

        if (downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry) && mCurrentFileDownloader != null)
        {
            mCurrentFileDownloader.cancel();
        }

        for (BinaryDownloadQueueEntry fileDownloadQueueEntry : downloadQueueEntry.getBinaries())
        {
            getDaoSession().getBinaryDownloadQueueEntryDao().delete(fileDownloadQueueEntry);
            File destination = new File(fileDownloadQueueEntry.getDestination());
            destination.delete();

            mNotificationManager.cancel(fileDownloadQueueEntry.getSourceUrl().hashCode());
        }

        if (deleteEntry)
        {
            getDaoSession().getDownloadQueueEntryDao().delete(downloadQueueEntry);
        }
        // Each listener is told about every file of the entry, so an entry with three files gives
        // each listener three calls.
        for (OnDownloadCancelListener onDownloadCancelListener : mOnDownloadCancelListeners)
        {
            for (BinaryDownloadQueueEntry fileDownloadQueueEntry : downloadQueueEntry.getBinaries())
                onDownloadCancelListener.onDownloadCancel(fileDownloadQueueEntry);
        }

        // Only canceling the running entry frees the single download slot; canceling a waiting
        // entry leaves the current download running.
        if (downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry))
        {
            started = false;

            if (restart)
            {
                start();
            }
        }
    }

    /**
     * Cancels every unfinished queue entry, deleting the entries and their files without
     * restarting; finished entries and their files stay. All of the app's notifications are
     * removed first.
     */
    public void cancelAll(boolean canceledByUser)
    {
        Log.e(TAG, "cancelAll() called!!!!!!!!!!!");
        mNotificationManager.cancelAll();
        clearInvalidBinaryQueue();
        List<DownloadQueueEntry> downloadQueueEntries = getDaoSession().getDownloadQueueEntryDao().queryBuilder().where(DownloadQueueEntryDao.Properties.CompleteDate.isNull()).list();
        for (DownloadQueueEntry downloadQueueEntry : downloadQueueEntries)
        {
            cancelDownload(downloadQueueEntry, false, false, true, canceledByUser);
        }
    }

    /**
     * Deletes file rows that cannot be downloaded, leaving the files on disk alone. These are rows
     * whose parent queue row no longer exists, found by a LEFT JOIN where the joined id is null,
     * and rows whose URL is the domain followed by the text "null".
     */
    public void clearInvalidBinaryQueue()
    {
        QueryBuilder<BinaryDownloadQueueEntry> queryBuilder = getDaoSession().getBinaryDownloadQueueEntryDao().queryBuilder();
        BinaryDownloadQueueEntryDao fileDownloadQueueEntryDao = getDaoSession().getBinaryDownloadQueueEntryDao();


        // T is the alias greenDAO gives this entity's table in raw queries.
        List<BinaryDownloadQueueEntry> downloadQueueEntries = fileDownloadQueueEntryDao
                .queryRawCreate(" LEFT JOIN DOWNLOAD_QUEUE_ENTRY DQE ON T.DOWNLOAD_QUEUE_ENTRY_ID = DQE._ID WHERE DQE._ID IS NULL")
                .list();

        for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : downloadQueueEntries)
        {
            fileDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);
        }
        queryBuilder.where(BinaryDownloadQueueEntryDao.Properties.SourceUrl.eq(getString(R.string.domain) + "null")); //잘못된 주소 제거
        downloadQueueEntries = queryBuilder.list();
        for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : downloadQueueEntries)
        {
            fileDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);
        }
    }

    /**
     * UI 반영 여부만 변경하는 메소드
     */
    public void hideAllCompleted()
    {
        clearInvalidBinaryQueue();
        DaoSession daoSession = getDaoSession();
        DownloadQueueEntryDao downloadQueueEntryDao = daoSession.getDownloadQueueEntryDao();
        QueryBuilder<DownloadQueueEntry> downloadQueueEntryQueryBuilder;
        downloadQueueEntryQueryBuilder = downloadQueueEntryDao.queryBuilder();

        downloadQueueEntryQueryBuilder.where(
                DownloadQueueEntryDao.Properties.CompleteDate.isNotNull(),
                DownloadQueueEntryDao.Properties.HiddenOnUi.eq(false)
        );

        List<DownloadQueueEntry> downloadQueueEntries = downloadQueueEntryQueryBuilder.list();
        for (DownloadQueueEntry downloadQueueEntry : downloadQueueEntries)
        {
            setHiddenOnUi(downloadQueueEntry);
        }

        for (OnCallHiddenOnUiListener onCallHiddenOnUiListener : mOnCallHiddenOnUiListeners)
        {
            onCallHiddenOnUiListener.onCall();
        }
    }

    /**
     * True when no queue entry lacks a complete date, which includes an empty queue.
     */
    public boolean isCompleted()
    {
        DaoSession daoSession = getDaoSession();
        DownloadQueueEntryDao downloadQueueEntryDao = daoSession.getDownloadQueueEntryDao();
        QueryBuilder<DownloadQueueEntry> downloadQueueEntryQueryBuilder;
        downloadQueueEntryQueryBuilder = downloadQueueEntryDao.queryBuilder();
        downloadQueueEntryQueryBuilder.where(
                DownloadQueueEntryDao.Properties.CompleteDate.isNull()
        );
        return downloadQueueEntryQueryBuilder.count() == 0;
    }

    public void setHiddenOnUi(@NonNull final DownloadQueueEntry downloadQueueEntry)
    {
        downloadQueueEntry.setHiddenOnUi(true);
        getDaoSession().update(downloadQueueEntry);
    }

    /**
     * Gives the parent entry a complete date once none of its files lacks one; the caller has
     * already saved this file's date, so it is not counted. Example: with three files, the second
     * completion still counts one open file and returns, and the third counts zero and marks the
     * parent.
     */
    private void setDownloadCompleteBy(BinaryDownloadQueueEntry fileDownloadQueueEntry)
    {
        QueryBuilder<BinaryDownloadQueueEntry> fileQueueBuilder = getDaoSession().getBinaryDownloadQueueEntryDao().queryBuilder();
        fileQueueBuilder.where(
                BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(fileDownloadQueueEntry.getDownloadQueueEntryId()),
                BinaryDownloadQueueEntryDao.Properties.CompleteDate.isNull()
        );

        if (fileQueueBuilder.count() > 0)
        {   // 같은 DownloadQueueEntry(Downloadable)에 포함된 미완료 파일이 있음.
            return;
        }

        DownloadQueueEntryDao downloadQueueEntryDao = getDaoSession().getDownloadQueueEntryDao();
        DownloadQueueEntry entry = downloadQueueEntryDao.load(fileDownloadQueueEntry.getDownloadQueueEntryId());
        if (entry == null) return;
        entry.setCompleteDate(new Date());
        downloadQueueEntryDao.update(entry);
    }

    /**
     * The listener lists are created in onCreate, so these add and remove calls need the service
     * to be created first.
     */
    public void addOnDownloadStartListener(OnDownloadStartListener onDownloadStartListener)
    {
        mOnDownloadStartListeners.add(onDownloadStartListener);
    }

    public void removeOnDownloadStartListener(OnDownloadStartListener onDownloadStartListener)
    {
        mOnDownloadStartListeners.remove(onDownloadStartListener);
    }

    public void addOnDownloadProgressListener(OnDownloadProgressListener onDownloadProgressListener)
    {
        mOnDownloadProgressListeners.add(onDownloadProgressListener);
    }

    public void removeOnDownloadProgressListener(OnDownloadProgressListener onDownloadProgressListener)
    {
        mOnDownloadProgressListeners.remove(onDownloadProgressListener);
    }

    public void addOnDownloadCompletionListener(OnDownloadCompletionListener onDownloadCompletionListener)
    {
        mOnDownloadCompletionListeners.add(onDownloadCompletionListener);
    }

    public void removeOnDownloadCompletionListener(OnDownloadCompletionListener onDownloadCompletionListener)
    {
        mOnDownloadCompletionListeners.remove(onDownloadCompletionListener);
    }

    public void addOnDownloadCancelListener(OnDownloadCancelListener onDownloadCancelListener)
    {
        mOnDownloadCancelListeners.add(onDownloadCancelListener);
    }

    public void removeOnDownloadCancelListener(OnDownloadCancelListener onDownloadCancelListener)
    {
        mOnDownloadCancelListeners.remove(onDownloadCancelListener);
    }

    public void addOnDownloadErrorListener(OnDownloadErrorListener onDownloadErrorListener)
    {
        mOnDownloadErrorListeners.add(onDownloadErrorListener);
    }

    public void removeOnDownloadErrorListener(OnDownloadErrorListener onDownloadErrorListener)
    {
        mOnDownloadErrorListeners.remove(onDownloadErrorListener);
    }

    public void addOnCallHiddenOnUiListener(OnCallHiddenOnUiListener onCallHiddenOnUiListener)
    {
        mOnCallHiddenOnUiListeners.add(onCallHiddenOnUiListener);
    }

    public void removeOnCallHiddenOnUiListener(OnCallHiddenOnUiListener onCallHiddenOnUiListener)
    {
        mOnCallHiddenOnUiListeners.remove(onCallHiddenOnUiListener);
    }

    /**
     * Makes sure the Downloadable's directory exists: a plain file at that path is deleted first,
     * then the directories are created. Failures are only logged, so enqueueing continues either
     * way.
     */
    protected void readyDirectories(Downloadable downloadable)
    {
        File downloadDir = downloadable.getDirectory(this);
        if (downloadDir.exists() && !downloadDir.isDirectory())
        {
            boolean isDeleted = downloadDir.delete();
            if (!isDeleted)
            {
                Log.e(TAG, "폴더 삭제 실패!!!");
            }
        }
        if (!downloadDir.exists())
        {   // 폴더가 없으면
            boolean isMade = downloadDir.mkdirs();
            Log.e(TAG, "downloadDir=" + downloadDir.getPath());
            if (!isMade)
            {
                Log.e(TAG, "폴더 생성 실패!!!");
            }
        }
    }

    /**
     * Runs only when the channel is missing, so later service starts reuse the same low-importance
     * channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        if (mNotificationManager.getNotificationChannel(getChannelId()) == null)
        {   // 채널이 없을 경우
            CharSequence name = "다운로드";
            String description = "다운로드 관련 알림";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(getChannelId(), name, importance);
            channel.setDescription(description);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Null means tapping a notification does nothing; a subclass can return an intent that opens a
     * screen.
     */
    protected PendingIntent createNotificationContentPendingIntent()
    {
        return null; // 알림 클릭시 동작하지 않도록 null
    }

    /**
     * postEnqueue runs on the calling thread after all rows of the entry are written; onError only
     * logs the message to Crashlytics unless overridden.
     */
    @Deprecated
    public static abstract class EnqueueCallback
    {
        public abstract void postEnqueue(Downloadable downloadable);

        public void onError(Throwable throwable)
        {
            FirebaseCrashlytics.getInstance().log(throwable.getMessage());
        }
    }

    /**
     * Per-file cancel button: loads the entry named by the DownloadQueueEntryId extra and cancels
     * it through the public overload, as a user cancel that deletes the entry and restarts the
     * queue. A missing extra gives 0, and a load that finds no row gives null, which
     * cancelDownload ignores.
     */
    private BroadcastReceiver mCancelDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("DownloadQueueEntryId", 0);
            DownloadQueueEntry downloadQueueEntry = getDaoSession().getDownloadQueueEntryDao().load(id);
            cancelDownload(downloadQueueEntry, true, true);
        }
    };

    /**
     * Cancel-all button: a user cancel of every unfinished entry, then removal of the last error
     * notification.
     */
    private BroadcastReceiver mCancelAllDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            cancelAll(true);
            mNotificationManager.cancel(mErrorNotificationId);
        }
    };

    /**
     * Retry button: removes the error notification and calls start(), which takes the oldest
     * unfinished file again, usually the one that failed, since its complete date is still null.
     */
    private BroadcastReceiver mRetryDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mNotificationManager.cancel(mErrorNotificationId);
            start();
        }
    };

    /**
     * Start events fire from start(), progress and completion from the downloader callbacks,
     * cancel from cancelDownload and errors from onDownloadFailure; completion and error can
     * arrive off the main thread.
     */
    public interface OnDownloadStartListener
    {
        void onStart(BinaryDownloadQueueEntry entryStarted);
    }

    public interface OnDownloadProgressListener
    {
        void onDownloadProgress(BinaryDownloadQueueEntry entryDownloaded, float progress);
    }

    public interface OnDownloadCompletionListener
    {
        void onDownloadCompletion(BinaryDownloadQueueEntry entryDownloaded);
    }

    public interface OnDownloadCancelListener
    {
        void onDownloadCancel(BinaryDownloadQueueEntry entryCanceled);
    }

    public interface OnDownloadErrorListener
    {
        void onDownloadError(BinaryDownloadQueueEntry entryDownloaded, Throwable error);
    }

    /**
     * Called without arguments after hideAllCompleted has flagged rows; listeners must reload the
     * rows themselves to see the change.
     */
    public interface OnCallHiddenOnUiListener
    {
        void onCall();
    }
}
