/*
 * Base for payment records: each subclass supplies an end date, and UtilityFunctions.isExpired on
 * that date decides expiry.
 */
package com.dorlero.android.lib.template.domain.entity;

import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Date;

public abstract class Payment {

    public abstract long getNo();

    public abstract Date getEndDate();

    public boolean isExpired() {
        return UtilityFunctions.isExpired(getEndDate(), true);
    }
}
