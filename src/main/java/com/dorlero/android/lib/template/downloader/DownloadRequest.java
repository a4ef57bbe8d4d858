/*
 * Base for parcelable download requests that name an entity type and number, with an optional API
 * base URL. Lombok generates the accessors, equals and hashCode. Subclasses report the entity's
 * class.
 */
package com.dorlero.android.lib.template.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public abstract class DownloadRequest implements Parcelable {

    protected String entityType;
    protected String baseApiUrl;
    protected long entityNo;

    public abstract Class<?> getEntityTypeClass();

    /**
     * baseApiUrl is left null here.
     */
    public DownloadRequest(String entityType, long entityNo) {
        this.entityType = entityType;
        this.entityNo = entityNo;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: entityType, baseApiUrl,
     * entityNo; a change in one must be made in both.
     */
    protected DownloadRequest(Parcel in) {
        entityType = in.readString();
        baseApiUrl = in.readString();
        entityNo = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entityType);
        dest.writeString(baseApiUrl);
        dest.writeLong(entityNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
