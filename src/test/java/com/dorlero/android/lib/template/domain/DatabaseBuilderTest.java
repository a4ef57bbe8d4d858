package com.dorlero.android.lib.template.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.gawe.domain.DatabaseManagerGawe;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opened in the field initializer so the file exists before the test body runs; JUnit builds a
     * new instance per test, so each test gets its own connection, closed in tearDown.
     */
    private final SQLiteDatabase db = context.openOrCreateDatabase("dorlero.db", Context.MODE_PRIVATE, null);

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void assetStructureCreatesMissingTableAndRebuildsOlderOneKeepingRows() {
        // An older DOWNLOAD_QUEUE_ENTRY without COMPLETE_DATE; the sync must rebuild it with that
        // column and keep row 7.
        db.execSQL("CREATE TABLE DOWNLOAD_QUEUE_ENTRY (_id INTEGER PRIMARY KEY, ENTITY_TYPE TEXT NOT NULL,"
                + " ENTITY_ID INTEGER NOT NULL, ENQUEUED_DATE INTEGER NOT NULL, TITLE TEXT, HIDDEN_ON_UI INTEGER NOT NULL)");
        db.execSQL("INSERT INTO DOWNLOAD_QUEUE_ENTRY VALUES (7, 'Lecture', 3, 1000, '강의', 0)");

        new DatabaseBuilder(context).syncStructure();

        assertTrue(columns("DOWNLOAD_QUEUE_ENTRY").contains("COMPLETE_DATE"));
        assertEquals("강의", DatabaseUtils.stringForQuery(db, "SELECT TITLE FROM DOWNLOAD_QUEUE_ENTRY WHERE _id = 7", null));
        // The binary queue table did not exist, so the sync must create it; the names are sorted.
        assertEquals(Arrays.asList("BINARY_DOWNLOAD_QUEUE_ENTRY", "DOWNLOAD_QUEUE_ENTRY"), tables());
    }

    @Test
    public void disabledTableIsDroppedAndDisabledColumnLeftOutOfRebuild() {
        // OLD_LOG is marked disabled. MEMO loses the disabled SECRET column and gains PINNED as
        // NOT NULL with default 0.
        final String json = "{\"tables\":[{\"name\":\"OLD_LOG\",\"disabled\":true,\"columns\":[]},"
                + "{\"name\":\"MEMO\",\"columns\":[{\"name\":\"_id\",\"type\":\"INTEGER\",\"primaryKey\":true},"
                + "{\"name\":\"BODY\",\"type\":\"TEXT\"},{\"name\":\"SECRET\",\"type\":\"TEXT\",\"disabled\":true},"
                + "{\"name\":\"PINNED\",\"type\":\"INTEGER\",\"notNull\":true,\"defaultValue\":\"0\"}]}]}";
        db.execSQL("CREATE TABLE OLD_LOG (LINE TEXT)");
        db.execSQL("CREATE TABLE MEMO (_id INTEGER PRIMARY KEY, BODY TEXT, SECRET TEXT)");
        db.execSQL("INSERT INTO MEMO VALUES (1, '메모', 'x')");

        // Overriding loadFromJson swaps in the inline structure while the rest of syncStructure
        // runs as it is.
        new DatabaseBuilder(context) {
            @Override
            public DatabaseStructure loadFromJson() {
                return new Gson().fromJson(json, DatabaseStructure.class);
            }
        }.syncStructure();

        assertEquals(Arrays.asList("MEMO"), tables());
        assertEquals(Arrays.asList("_id", "BODY", "PINNED"), columns("MEMO"));
        // Row 1 keeps its BODY and takes the default 0 for the new PINNED column, which shows the
        // rebuild copies existing rows.
        assertEquals("메모|0", DatabaseUtils.stringForQuery(db, "SELECT BODY || '|' || PINNED FROM MEMO WHERE _id = 1", null));
    }

    @Test
    public void greenDaoOpensTheFileThatTheSyncCreated() {
        new DatabaseBuilder(context).syncStructure();

        // The manager must open the file the sync built. Inserting an entry and a binary linked by
        // its id checks both tables and the relation between them.
        DaoSession session = new DatabaseManager(context).getDaoSession();
        DownloadQueueEntry entry = new DownloadQueueEntry();
        entry.setEntityType("Lecture");
        entry.setEntityId(3L);
        entry.setEnqueuedDate(new Date());
        long id = session.getDownloadQueueEntryDao().insert(entry);
        BinaryDownloadQueueEntry binary = new BinaryDownloadQueueEntry("http://127.0.0.1/a.mp4", "a.mp4", "a", false);
        binary.setDownloadQueueEntryId(id);
        binary.setEnqueuedDate(new Date());
        session.getBinaryDownloadQueueEntryDao().insert(binary);

        assertEquals(1, session.getDownloadQueueEntryDao().load(id).getBinaries().size());
    }

    @Test
    public void gaweSessionIsUsableAgainAfterTheManagerClosed() {
        DatabaseManagerGawe manager = new DatabaseManagerGawe(context);
        // Closing first shows that asking for the session again reopens the database: the count
        // runs and the manager no longer reports closed.
        manager.close();

        assertEquals(0, manager.getGaweDaoSession().getDownloadQueueEntryDao().count());
        assertFalse(manager.isClosed());
    }

    private List<String> tables() {
        return strings(db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null), 0);
    }

    private List<String> columns(String table) {
        return strings(db.rawQuery("PRAGMA TABLE_INFO(" + table + ")", null), 1);
    }

    private static List<String> strings(Cursor cursor, int column) {
        List<String> result = new ArrayList<>();
        while (cursor.moveToNext()) result.add(cursor.getString(column));
        // Closed after all rows are read; an empty result gives an empty list.
        cursor.close();
        return result;
    }
}
