/*
 * Translates BinaryDownloadQueueEntry objects to and from rows of their table for greenDAO.
 * Properties fixes each field's ordinal and column name. createTable, both bindValues methods and
 * readEntity all depend on that same column order, so adding or moving a field means changing all
 * of them together. attachEntity links loaded or saved entities to the session so their relation
 * getter, update() and delete() work. _queryDownloadQueueEntry_Binaries serves the to-many lookup
 * behind DownloadQueueEntry.getBinaries.
 */
package com.dorlero.android.lib.template.domain.entity;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * greenDAO access object that maps BinaryDownloadQueueEntry to the BINARY_DOWNLOAD_QUEUE_ENTRY
 * table, keyed by the Long "_id" column. DOWNLOAD_QUEUE_ENTRY_ID holds the owning
 * DownloadQueueEntry's "_id".
 */
public class BinaryDownloadQueueEntryDao extends AbstractDao<BinaryDownloadQueueEntry, Long> {

    public static final String TABLENAME = "BINARY_DOWNLOAD_QUEUE_ENTRY";

    /**
     * Properties of entity BinaryDownloadQueueEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 10 match the column order in createTable, and bind indexes in bindValues
         * are ordinal plus one. The true flag marks Id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DownloadQueueEntryId = new Property(1, Long.class, "downloadQueueEntryId", false, "DOWNLOAD_QUEUE_ENTRY_ID");
        public final static Property SourceUrl = new Property(2, String.class, "sourceUrl", false, "SOURCE_URL");
        public final static Property Destination = new Property(3, String.class, "destination", false, "DESTINATION");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        /**
         * Primitive types (length and the two flags) map to NOT NULL columns, which readEntity
         * reads without a null check.
         */
        public final static Property Length = new Property(5, long.class, "length", false, "LENGTH");
        public final static Property Md5 = new Property(6, String.class, "md5", false, "MD5");
        public final static Property Md5Checked = new Property(7, boolean.class, "md5Checked", false, "MD5_CHECKED");
        public final static Property CryptorRequired = new Property(8, boolean.class, "cryptorRequired", false, "CRYPTOR_REQUIRED");
        /**
         * Dates are stored as epoch milliseconds in INTEGER columns, both here and for
         * COMPLETE_DATE.
         */
        public final static Property EnqueuedDate = new Property(9, Date.class, "enqueuedDate", false, "ENQUEUED_DATE");
        public final static Property CompleteDate = new Property(10, Date.class, "completeDate", false, "COMPLETE_DATE");
    }

    /**
     * This stays null when the DAO is built with the session-less constructor.
     */
    private DaoSession daoSession;

    /**
     * The query is built once on first use and reused for every later lookup.
     */
    private Query<BinaryDownloadQueueEntry> downloadQueueEntry_BinariesQuery;

    /**
     * Without a session, attachEntity gives entities a null session, so their relation getter,
     * update() and delete() throw DaoException.
     */
    public BinaryDownloadQueueEntryDao(DaoConfig config) {
        super(config);
    }
    
    public BinaryDownloadQueueEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the id an alias of SQLite's rowid. An insert with no id
        // therefore gets a new one, which updateKeyAfterInsert copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"BINARY_DOWNLOAD_QUEUE_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DOWNLOAD_QUEUE_ENTRY_ID\" INTEGER NOT NULL ," + // 1: downloadQueueEntryId
                "\"SOURCE_URL\" TEXT NOT NULL ," + // 2: sourceUrl
                "\"DESTINATION\" TEXT NOT NULL ," + // 3: destination
                "\"TITLE\" TEXT," + // 4: title
                "\"LENGTH\" INTEGER NOT NULL ," + // 5: length
                "\"MD5\" TEXT," + // 6: md5
                "\"MD5_CHECKED\" INTEGER NOT NULL ," + // 7: md5Checked
                "\"CRYPTOR_REQUIRED\" INTEGER NOT NULL ," + // 8: cryptorRequired
                "\"ENQUEUED_DATE\" INTEGER NOT NULL ," + // 9: enqueuedDate
                "\"COMPLETE_DATE\" INTEGER);"); // 10: completeDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored file entry. With ifExists false, a missing table makes
        // execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BINARY_DOWNLOAD_QUEUE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BinaryDownloadQueueEntry entity) {
        // Statements are reused, so bindings are cleared first. A nullable field left unbound then
        // becomes NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the column gets NULL and SQLite assigns the next rowid.
            stmt.bindLong(1, id);
        }
        // The Long is unboxed here, so saving an entity before DownloadService sets
        // downloadQueueEntryId throws NullPointerException.
        stmt.bindLong(2, entity.getDownloadQueueEntryId());
        stmt.bindString(3, entity.getSourceUrl());
        stmt.bindString(4, entity.getDestination());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getLength());
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(7, md5);
        }
        // Booleans are stored as 1 or 0, and readEntity turns any non-zero value back into true.
        stmt.bindLong(8, entity.getMd5Checked() ? 1L: 0L);
        stmt.bindLong(9, entity.getCryptorRequired() ? 1L: 0L);
        // enqueuedDate must be set before saving, because a null Date fails at getTime().
        stmt.bindLong(10, entity.getEnqueuedDate().getTime());
 
        Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(11, completeDate.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BinaryDownloadQueueEntry entity) {
        // This is the same binding for the plain Android SQLiteStatement, and it must stay in step
        // with the method above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDownloadQueueEntryId());
        stmt.bindString(3, entity.getSourceUrl());
        stmt.bindString(4, entity.getDestination());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getLength());
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(7, md5);
        }
        stmt.bindLong(8, entity.getMd5Checked() ? 1L: 0L);
        stmt.bindLong(9, entity.getCryptorRequired() ? 1L: 0L);
        stmt.bindLong(10, entity.getEnqueuedDate().getTime());
 
        Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(11, completeDate.getTime());
        }
    }

    @Override
    protected final void attachEntity(BinaryDownloadQueueEntry entity) {
        // The base attach runs first, and then the entity gets this DAO's session so its relations
        // can resolve.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset, so a cursor whose entity columns start later can still be
        // read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BinaryDownloadQueueEntry readEntity(Cursor cursor, int offset) {
        BinaryDownloadQueueEntry entity = new BinaryDownloadQueueEntry();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BinaryDownloadQueueEntry entity, int offset) {
        // Each column index is offset plus the Properties ordinal. For example, with offset 3 the
        // id is read from column 3 and the title from column 7.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDownloadQueueEntryId(cursor.getLong(offset + 1));
        entity.setSourceUrl(cursor.getString(offset + 2));
        entity.setDestination(cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLength(cursor.getLong(offset + 5));
        entity.setMd5(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Any non-zero stored value becomes true.
        entity.setMd5Checked(cursor.getShort(offset + 7) != 0);
        entity.setCryptorRequired(cursor.getShort(offset + 8) != 0);
        // ENQUEUED_DATE is NOT NULL, so it is read without the null check used for COMPLETE_DATE
        // on the next line.
        entity.setEnqueuedDate(new java.util.Date(cursor.getLong(offset + 9)));
        entity.setCompleteDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BinaryDownloadQueueEntry entity, long rowId) {
        // The rowId SQLite returned becomes the entity's id. For example, the first insert into an
        // empty table gives id 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BinaryDownloadQueueEntry entity) {
        // This returns null for a null entity. hasKey below does not accept a null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BinaryDownloadQueueEntry entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "binaries" to-many relationship of DownloadQueueEntry. */
    public List<BinaryDownloadQueueEntry> _queryDownloadQueueEntry_Binaries(Long downloadQueueEntryId) {
        // The lock guards only the one-time build, so two threads cannot each build and store a
        // query.
        synchronized (this) {
            if (downloadQueueEntry_BinariesQuery == null) {
                QueryBuilder<BinaryDownloadQueueEntry> queryBuilder = queryBuilder();
                // The null is a placeholder, and each call replaces it at parameter 0 with the
                // wanted owner id.
                queryBuilder.where(Properties.DownloadQueueEntryId.eq(null));
                downloadQueueEntry_BinariesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query instance, so setting the parameter on
        // one thread does not disturb another thread's lookup.
        Query<BinaryDownloadQueueEntry> query = downloadQueueEntry_BinariesQuery.forCurrentThread();
        query.setParameter(0, downloadQueueEntryId);
        // An owner with no file rows yields an empty list.
        return query.list();
    }

}
