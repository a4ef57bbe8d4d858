package com.dorlero.android.lib.template.domain.entity;

import lombok.Data;

/**
 * One DB structure revision from the revision service. Gson fills it from the decrypted JSON.
 */
@Data
public class AndroidDbStructureRevision {
    /**
     * Recorded as the last executed revision once sql has run, or failed while ignorable.
     */
    private int revision;
    /**
     * One statement, run as is with execSQL.
     */
    private String sql;
    /**
     * When true, a SQLiteException from sql is skipped instead of stopping the update.
     */
    private boolean ignorable;
}
