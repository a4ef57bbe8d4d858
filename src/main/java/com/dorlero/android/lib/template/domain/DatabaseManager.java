/*
 * Opens dorlero.db through greenDAO's DevOpenHelper and keeps the DaoMaster and DaoSession built
 * on it. close() marks the manager closed and closes the database, and the next getDaoSession()
 * call reconnects and returns a new session. If connecting throws, the exception is sent to
 * Crashlytics and a long toast is shown, while the fields keep whatever they held before.
 */
package com.dorlero.android.lib.template.domain;

import android.content.Context;
import android.widget.Toast;

import com.dorlero.android.lib.template.domain.entity.DaoMaster;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.greendao.database.Database;

/**
 * Holds a greenDAO session over dorlero.db and reconnects when a session is requested after close().
 */
public class DatabaseManager {
    public static final String DATABASE_NAME = "dorlero.db";
    public static final int REVISION = 11;
    protected Context mContext;
    protected Database mDatabase;
    protected DaoSession mDaoSession;
    protected DaoMaster mDaoMaster;
    /**
     * Set to true by close() and back to false only after a connect that succeeds, so a failed
     * reconnect is retried on the next getDaoSession call.
     */
    protected boolean mClosed;

    public DatabaseManager(Context context) {
        this.mContext = context;

        this.connect();
    }

    public Context getContext() {
        return mContext;
    }

    protected void connect() {
        try {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, DATABASE_NAME, null);
            mDatabase = helper.getWritableDb();
            mDaoMaster = new DaoMaster(mDatabase);
            mDaoSession = mDaoMaster.newSession();
            mClosed = false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(mContext, "알 수 없는 오류로 데이터베이스를 조회할 수 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers holding a session obtained before close() keep that old session, which still refers
     * to the closed database.
     */
    public DaoSession getDaoSession() {
        if (mClosed) {
            this.connect();
        }
        return mDaoSession;
    }

    public void close() {
        mClosed = true;
        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    public boolean isClosed() {
        return mClosed;
    }
}
