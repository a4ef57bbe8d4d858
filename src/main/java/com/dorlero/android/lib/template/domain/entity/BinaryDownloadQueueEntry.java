package com.dorlero.android.lib.template.domain.entity;

import java.util.Date;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * Entity mapped to table "BINARY_DOWNLOAD_QUEUE_ENTRY": one file of a DownloadQueueEntry, fetched
 * from sourceUrl into destination.
 */
@Entity(active = true)
public class BinaryDownloadQueueEntry {

    @Id
    private Long id;

    /**
     * Set by DownloadService when the owning DownloadQueueEntry is inserted.
     */
    @NotNull
    private Long downloadQueueEntryId;

    @NotNull
    private String sourceUrl;

    /**
     * Path of the local file the download is written to.
     */
    @NotNull
    private String destination;
    private String title;

    /**
     * Expected file length, stored when the download first starts. For an entry that needs a
     * cryptor it includes the 4096-byte header.
     */
    private long length;

    /**
     * MD5 of the downloaded file once it has been checked against the server's value.
     */
    private String md5;
    private boolean md5Checked;
    private boolean cryptorRequired;

    /**
     * Set by DownloadService at enqueue time.
     */
    @NotNull
    private Date enqueuedDate;
    private Date completeDate;

    @ToOne(joinProperty = "downloadQueueEntryId")
    private DownloadQueueEntry downloadQueueEntry;

    @Generated
    private transient Long downloadQueueEntry__resolvedKey;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @Generated
    private transient BinaryDownloadQueueEntryDao myDao;

    public BinaryDownloadQueueEntry() {
    }

    /**
     * What a Downloadable knows about one file. DownloadService fills in downloadQueueEntryId and
     * enqueuedDate when it enqueues the entry.
     */
    @Keep
    public BinaryDownloadQueueEntry(String sourceUrl, String destination, String title, boolean cryptorRequired) {
        this.sourceUrl = sourceUrl;
        this.destination = destination;
        this.title = title;
        this.cryptorRequired = cryptorRequired;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getBinaryDownloadQueueEntryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public Long getDownloadQueueEntryId() {
        return downloadQueueEntryId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDownloadQueueEntryId(@NotNull Long downloadQueueEntryId) {
        this.downloadQueueEntryId = downloadQueueEntryId;
    }

    @NotNull
    public String getSourceUrl() {
        return sourceUrl;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSourceUrl(@NotNull String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @NotNull
    public String getDestination() {
        return destination;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDestination(@NotNull String destination) {
        this.destination = destination;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean getMd5Checked() {
        return md5Checked;
    }

    public void setMd5Checked(boolean md5Checked) {
        this.md5Checked = md5Checked;
    }

    public boolean getCryptorRequired() {
        return cryptorRequired;
    }

    public void setCryptorRequired(boolean cryptorRequired) {
        this.cryptorRequired = cryptorRequired;
    }

    /**
     * Same value as getCryptorRequired, under the name the downloader code reads.
     */
    public boolean isCryptorRequired() {
        return cryptorRequired;
    }

    @NotNull
    public Date getEnqueuedDate() {
        return enqueuedDate;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setEnqueuedDate(@NotNull Date enqueuedDate) {
        this.enqueuedDate = enqueuedDate;
    }

    public Date getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(Date completeDate) {
        this.completeDate = completeDate;
    }

    /** To-one relationship, resolved on first access. */
    @Generated
    public DownloadQueueEntry getDownloadQueueEntry() {
        Long __key = this.downloadQueueEntryId;
        if (downloadQueueEntry__resolvedKey == null || !downloadQueueEntry__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DownloadQueueEntryDao targetDao = daoSession.getDownloadQueueEntryDao();
            DownloadQueueEntry downloadQueueEntryNew = targetDao.load(__key);
            synchronized (this) {
                downloadQueueEntry = downloadQueueEntryNew;
                downloadQueueEntry__resolvedKey = __key;
            }
        }
        return downloadQueueEntry;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
