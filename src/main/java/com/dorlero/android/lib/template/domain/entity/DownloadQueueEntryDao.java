/*
 * Maps DownloadQueueEntry objects to rows of the DOWNLOAD_QUEUE_ENTRY SQLite table through
 * greenDAO's AbstractDao, with the row id as the Long key. The ordinals in Properties follow the
 * column order in createTable, and the same order is used everywhere else: statement index is
 * ordinal + 1, and cursor index is offset + ordinal. The id, title and completeDate columns may be
 * NULL; the others are NOT NULL. After an insert, the new row id is written back into the entity.
 * Attached entities receive the DaoSession given to the two-argument constructor.
 */
package com.dorlero.android.lib.template.domain.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DownloadQueueEntryDao extends AbstractDao<DownloadQueueEntry, Long> {

    public static final String TABLENAME = "DOWNLOAD_QUEUE_ENTRY";

    /**
     * Properties of entity DownloadQueueEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property is (ordinal, Java type, field name, primary key flag, column name); only
         * Id is the key, and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EntityType = new Property(1, String.class, "entityType", false, "ENTITY_TYPE");
        public final static Property EntityId = new Property(2, Long.class, "entityId", false, "ENTITY_ID");
        /**
         * Dates are stored as INTEGER milliseconds from Date.getTime().
         */
        public final static Property EnqueuedDate = new Property(3, Date.class, "enqueuedDate", false, "ENQUEUED_DATE");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        /**
         * A primitive boolean is stored as INTEGER 1 or 0, so this column can never hold NULL.
         */
        public final static Property HiddenOnUi = new Property(5, boolean.class, "hiddenOnUi", false, "HIDDEN_ON_UI");
        public final static Property CompleteDate = new Property(6, Date.class, "completeDate", false, "COMPLETE_DATE");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * the entity.
     */
    private DaoSession daoSession;


    public DownloadQueueEntryDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadQueueEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists = true yields "CREATE TABLE IF NOT EXISTS
        // \"DOWNLOAD_QUEUE_ENTRY\" (...".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_QUEUE_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENTITY_TYPE\" TEXT NOT NULL ," + // 1: entityType
                "\"ENTITY_ID\" INTEGER NOT NULL ," + // 2: entityId
                "\"ENQUEUED_DATE\" INTEGER NOT NULL ," + // 3: enqueuedDate
                "\"TITLE\" TEXT," + // 4: title
                "\"HIDDEN_ON_UI\" INTEGER NOT NULL ," + // 5: hiddenOnUi
                "\"COMPLETE_DATE\" INTEGER);"); // 6: completeDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false and the table is absent, SQLite reports an error instead of doing
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_QUEUE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadQueueEntry entity) {
        // Clearing first resets every parameter to NULL, so a null id, title or completeDate that
        // is skipped below is not left bound to a value from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id stays NULL, and SQLite then assigns a fresh rowid to the INTEGER PRIMARY
        // KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These three are NOT NULL columns, and no null check is made; a null enqueuedDate fails
        // at getTime().
        stmt.bindString(2, entity.getEntityType());
        stmt.bindLong(3, entity.getEntityId());
        stmt.bindLong(4, entity.getEnqueuedDate().getTime());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        // true binds 1 and false binds 0, matching the != 0 test in readEntity.
        stmt.bindLong(6, entity.getHiddenOnUi() ? 1L: 0L);
 
        Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(7, completeDate.getTime());
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, for the platform statement type; the
     * two must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadQueueEntry entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getEntityType());
        stmt.bindLong(3, entity.getEntityId());
        stmt.bindLong(4, entity.getEnqueuedDate().getTime());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getHiddenOnUi() ? 1L: 0L);
 
        Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(7, completeDate.getTime());
        }
    }

    @Override
    protected final void attachEntity(DownloadQueueEntry entity) {
        super.attachEntity(entity);
        // The session is set after the base class has done its own attaching.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's slice of the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DownloadQueueEntry readEntity(Cursor cursor, int offset) {
        DownloadQueueEntry entity = new DownloadQueueEntry();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadQueueEntry entity, int offset) {
        // offset is where this entity's columns start in the cursor row. Only nullable columns are
        // checked with isNull; NOT NULL columns are read directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEntityType(cursor.getString(offset + 1));
        entity.setEntityId(cursor.getLong(offset + 2));
        entity.setEnqueuedDate(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Any nonzero stored value reads as true.
        entity.setHiddenOnUi(cursor.getShort(offset + 5) != 0);
        entity.setCompleteDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DownloadQueueEntry entity, long rowId) {
        // Writing the rowid back lets later key-based calls find the inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DownloadQueueEntry entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadQueueEntry entity) {
        // Returns false while the id is still null, for example before the first insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets rows of this entity be updated in place.
        return true;
    }
    
}
