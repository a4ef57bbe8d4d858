package com.dorlero.android.lib.template.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlero.core.util.StringUtils;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the tables in dorlero.db in line with the structure described by the asset
 * db_structure.json.
 */
public class DatabaseBuilder {
    private static final String TAG = "DatabaseBuilder";

    /**
     * Opened in the constructor and used by every query and statement in this class.
     */
    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Null when the asset could not be read, in which case syncStructure returns without touching
     * the database.
     */
    private DatabaseStructure mDatabaseStructure;

    public DatabaseBuilder(Context context) {
        this.mContext = context;
        this.mDatabase = context.openOrCreateDatabase("dorlero.db", Context.MODE_PRIVATE, null);

        this.mDatabaseStructure = this.loadFromJson();
    }

    public void syncStructure() {
        DYLegacyLog.e(TAG, "syncStructure() called!!!!!");
        if(this.mDatabaseStructure == null) {
            DYLegacyLog.e(TAG, "syncStructure failed!!! mDatabaseStructure is null!");
            return;
        }

        // Each table is handled on its own, with no transaction around the loop, so tables
        // processed before a failure stay changed.
        for(DatabaseStructure.Table table : this.mDatabaseStructure.getTables()) {
            if (table.isDisabled()) {
                this.dropTable(table);
            } else {
                this.syncTable(table);
            }
        }
    }

    private void syncTable(DatabaseStructure.Table table) {
        if(!this.isTableExist(table.getName())) {
            this.createTable(table);
        } else {
            // isModifyRequired runs twice here, once for the log and once for the decision, and
            // each run queries the table's columns again.
            DYLegacyLog.e(TAG, "syncTable(" + table.getName() + "):::isModifyRequired ===>>> " + this.isModifyRequired(table));
            if(this.isModifyRequired(table)) {
                this.syncColumns(table);
            }
        }
    }

    private void createTable(DatabaseStructure.Table table) {
        this._createTable(table, false);
    }

    /**
     * When createTemporaryTable is true, the name gets a _TEMP suffix. For example, "users"
     * becomes "users_TEMP", which syncColumns later renames back.
     */
    private void _createTable(DatabaseStructure.Table table, boolean createTemporaryTable) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(table.getName()).append((createTemporaryTable ? "_TEMP" : "")).append(" (");

        List<String> columns = new ArrayList<>();

        // Leaving disabled columns out of the definition is how a rebuild removes a column.
        for(DatabaseStructure.Column column : table.getColumns()) {
            if(column.isDisabled()) {
                continue;
            }
            columns.add(this.generateColumnDefinitionSqlToken(column));
        }

        // Definitions are joined with ", ", for example "CREATE TABLE IF NOT EXISTS users (id
        // INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);".
        sql.append(StringUtils.implode(columns.toArray(new String[0]), ", "));

        sql.append(");");

        DYLegacyLog.e(TAG, "createTable sql ===>>> " + sql.toString());

        this.mDatabase.execSQL(sql.toString());
    }

    private void dropTable(DatabaseStructure.Table table) {
        String sql = "DROP TABLE IF EXISTS " + table.getName();
        this.mDatabase.execSQL(sql);
    }

    /**
     * The order matters: data is copied into _TEMP while the original still exists, and the
     * original is dropped only afterwards, so the rename can take over its name. The whole table
     * is rebuilt because the schema may add and remove columns in the same pass.
     */
    private void syncColumns(DatabaseStructure.Table table) {
        this._createTable(table, true);
        this.mDatabase.execSQL(this._buildTemporaryDataCopySql(table));
        this.dropTable(table);
        this.mDatabase.execSQL("ALTER TABLE " + table.getName() + "_TEMP RENAME TO " + table.getName());
    }

    /**
     * Copies only columns that are enabled in the schema and present in both the original and
     * _TEMP, so new columns start with their DEFAULT or NULL. For example, take an original with
     * (id, name, old) and a schema with id, name and email enabled but old disabled. The result is
     * "INSERT INTO users_TEMP (id, name) SELECT id, name FROM users;".
     */
    private String _buildTemporaryDataCopySql(DatabaseStructure.Table table) {
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(table.getName()).append("_TEMP ").append("(");
        int count = 0;
        StringBuilder columnSql = new StringBuilder();
        for(DatabaseStructure.Column column : table.getColumns()) {
            if(column.isDisabled() || !this.isColumnExist(table.getName(), column.getName())) {
                continue;
            }

            // 임시 테이블에도 컬럼이 있는 경우에만 복사.
            if(this.isColumnExist(table.getName() + "_TEMP", column.getName())) {
                if (count > 0) {
                    columnSql.append(", ");
                }

                columnSql.append(column.getName());

                count++;
            }
        }
        sql.append(columnSql.toString());
        sql.append(") SELECT ").append(columnSql.toString()).append(" FROM ").append(table.getName()).append(";");

        DYLegacyLog.e(TAG, "_buildTemporaryDataCopySql ===>>> " + sql.toString());

        return sql.toString();
    }

    /**
     * Returns true at the first mismatch: either a disabled column that is still present, or an
     * enabled column that is absent. Columns in the table but not listed in the JSON do not
     * trigger a rebuild, and neither do changes of type or constraint.
     */
    private boolean isModifyRequired(DatabaseStructure.Table table) {
        for(DatabaseStructure.Column column : table.getColumns()) {
            if(column.isDisabled() && this.isColumnExist(table.getName(), column.getName())) {
                return true;
            } else if(!column.isDisabled() && !this.isColumnExist(table.getName(), column.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clauses always follow the same order: NOT NULL, PRIMARY KEY, DEFAULT, AUTOINCREMENT, UNIQUE.
     * The default is quoted as a string literal, so a default of 0 becomes "DEFAULT '0'". For
     * example, name "id", type INTEGER with primaryKey and autoIncrement gives "id INTEGER PRIMARY
     * KEY AUTOINCREMENT".
     */
    private String generateColumnDefinitionSqlToken(DatabaseStructure.Column column) {
        StringBuffer sql = new StringBuffer(column.getName() + " " + column.getType());

        if(column.isNotNull()) {
            sql.append(" NOT NULL");
        }

        if(column.isPrimaryKey()) {
            sql.append(" PRIMARY KEY");
        }

        if(column.getDefaultValue() != null) {
            sql.append(" DEFAULT '").append(column.getDefaultValue()).append("'");
        }

        if(column.isAutoIncrement()) {
            sql.append(" AUTOINCREMENT");
        }

        if(column.isUnique()) {
            sql.append(" UNIQUE");
        }

        return sql.toString();
    }

    /**
     * Reads the asset as UTF-8 and maps it onto DatabaseStructure with Gson, so JSON keys must
     * match the field names, such as tables, columns and primaryKey. An IOException is logged and
     * null is returned.
     */
    public DatabaseStructure loadFromJson() {
        DatabaseStructure databaseStructure = null;
        try {
            InputStream inputStream = this.mContext.getAssets().open("db_structure.json");
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            String json = new String(bytes, "UTF-8");

            Gson gson = new Gson();
            databaseStructure = gson.fromJson(json, DatabaseStructure.class);
        } catch (IOException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }

        return databaseStructure;
    }

    /**
     * Returns false for a null name or a closed database without querying. Otherwise it counts
     * sqlite_master rows of type table whose name matches exactly.
     */
    public boolean isTableExist(String tableName) {
        if(tableName == null) {
            return false;
        }

        if(this.mDatabase == null || !this.mDatabase.isOpen()) {
            return false;
        }

        boolean exist = false;

        Cursor result = this.mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if (!result.moveToFirst()) {
            result.close();
            return false;
        }
        int count = result.getInt(0);
        result.close();
        if (count > 0) {
            exist = true;
        }

        return exist;
    }

    public boolean isColumnExist(String tableName, String columnName) {
        Cursor c = this.mDatabase.rawQuery("PRAGMA TABLE_INFO(" + tableName + ")", null);
        boolean isColumnExist = false;

        c.moveToFirst();

        do {
            if(c.getString(1).equals(columnName)) {
                isColumnExist = true;
            }
        } while(c.moveToNext());

        c.close();

        DYLegacyLog.d(TAG, tableName + "::" + columnName + "::isExist ===>>> " + isColumnExist);

        return isColumnExist;
    }
}
