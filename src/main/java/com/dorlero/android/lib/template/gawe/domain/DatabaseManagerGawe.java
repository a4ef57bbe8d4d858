package com.dorlero.android.lib.template.gawe.domain;

import android.content.Context;

import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.DaoMaster;
import com.dorlero.android.lib.template.domain.entity.DaoSession;

import org.greenrobot.greendao.database.Database;

public class DatabaseManagerGawe extends DatabaseManager {

    protected Database mGaweDatabase;
    protected DaoMaster mGaweDaoMaster;
    protected DaoSession mGaweDaoSession;

    public DatabaseManagerGawe(Context context) {
        super(context);
        // DevOpenHelper drops and recreates all greenDAO tables on a schema version change. The
        // writable handle stays open until close().
        mGaweDatabase = new DaoMaster.DevOpenHelper(mContext, "dorlero.db", null).getWritableDb();
        mGaweDaoMaster = new DaoMaster(mGaweDatabase);
        mGaweDaoSession = mGaweDaoMaster.newSession();
    }

        public DaoSession getGaweDaoSession() {
        // mClosed and connect() belong to the superclass. A closed manager reconnects there, and
        // reopens this class's own handle, before the session is handed out.
        if (mClosed) {
            connect();
            mGaweDatabase = new DaoMaster.DevOpenHelper(mContext, "dorlero.db", null).getWritableDb();
            mGaweDaoMaster = new DaoMaster(mGaweDatabase);
            mGaweDaoSession = mGaweDaoMaster.newSession();
        }
        return mGaweDaoSession;
    }

    @Override
    public void close() {
        super.close();
        // The superclass releases its resources first, then this class's own "dorlero.db" handle is
        // closed.
        mGaweDatabase.close();
    }
}
