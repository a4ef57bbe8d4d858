/*
 * Data model that Gson fills from db_structure.json: a list of tables, each with a name, a
 * disabled flag and its columns. Each column carries the SQL type and constraints that
 * DatabaseBuilder turns into DDL, and Lombok @Data generates accessors such as isDisabled and
 * getColumns.
 */
package com.dorlero.android.lib.template.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DatabaseStructure {
    private List<Table> tables = new ArrayList<>();

    @Data
    public class Table {
        private String name;
        private boolean disabled = false;
        private List<Column> columns = new ArrayList<>();
    }

    @Data
    public class Column {
        private String name;
        private String type;
        private boolean primaryKey = false;
        private boolean notNull = false;
        private boolean autoIncrement = false;
        private boolean unique = false;
        /**
         * Null means no DEFAULT clause is written for the column.
         */
        private String defaultValue = null;
        /**
         * A disabled column is left out when its table is created and removed from an existing
         * table when that table is rebuilt.
         */
        private boolean disabled = false;
    }
}
