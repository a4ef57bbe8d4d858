package com.dorlero.android.lib.template.domain.entity;

import com.dorlero.android.lib.template.downloader.Downloadable;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToMany;

/**
 * Entity mapped to table "DOWNLOAD_QUEUE_ENTRY": one enqueued Downloadable, named by its simple
 * class name and entity id. Its files are the BinaryDownloadQueueEntry rows pointing at its id.
 */
@Entity(active = true)
public class DownloadQueueEntry {

    @Id
    private Long id;

    @NotNull
    private String entityType;

    @NotNull
    private Long entityId;

    @NotNull
    private Date enqueuedDate;
    private String title;
    private boolean hiddenOnUi;
    private Date completeDate;

    @ToMany(referencedJoinProperty = "downloadQueueEntryId")
    private List<BinaryDownloadQueueEntry> binaries;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    public DownloadQueueEntry() {
    }

    /**
     * Takes the type (simple class name) and the id from the downloadable and marks it enqueued
     * now. DownloadService.isEnqueued looks entries up by the same two values.
     */
    @Keep
    public DownloadQueueEntry(Downloadable downloadable) {
        this.entityType = downloadable.getClass().getSimpleName();
        this.entityId = downloadable.getEntityId();
        this.enqueuedDate = new Date();
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getEntityType() {
        return entityType;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setEntityType(@NotNull String entityType) {
        this.entityType = entityType;
    }

    @NotNull
    public Long getEntityId() {
        return entityId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setEntityId(@NotNull Long entityId) {
        this.entityId = entityId;
    }

    @NotNull
    public Date getEnqueuedDate() {
        return enqueuedDate;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setEnqueuedDate(@NotNull Date enqueuedDate) {
        this.enqueuedDate = enqueuedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getHiddenOnUi() {
        return hiddenOnUi;
    }

    public void setHiddenOnUi(boolean hiddenOnUi) {
        this.hiddenOnUi = hiddenOnUi;
    }

    public Date getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(Date completeDate) {
        this.completeDate = completeDate;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated
    public List<BinaryDownloadQueueEntry> getBinaries() {
        if (binaries == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BinaryDownloadQueueEntryDao targetDao = daoSession.getBinaryDownloadQueueEntryDao();
            List<BinaryDownloadQueueEntry> binariesNew = targetDao._queryDownloadQueueEntry_Binaries(id);
            synchronized (this) {
                if (binaries == null) {
                    binaries = binariesNew;
                }
            }
        }
        return binaries;
    }

}
