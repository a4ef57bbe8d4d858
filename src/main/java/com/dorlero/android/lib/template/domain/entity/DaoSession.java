/*
 * Gives one unit of work with the database its own DAOs for the two download-queue entities. It
 * clones each DAO config from DaoMaster's map, so the identity scope set here belongs to this
 * session alone. It then builds the DAOs with a reference back to itself and registers them by
 * entity class. That registration lets the base class route generic insert, load and update calls
 * to the right DAO.
 */
package com.dorlero.android.lib.template.domain.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig binaryDownloadQueueEntryDaoConfig;
    private final DaoConfig downloadQueueEntryDaoConfig;

    private final BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao;
    private final DownloadQueueEntryDao downloadQueueEntryDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the master's shared config, which other
        // sessions also clone.
        binaryDownloadQueueEntryDaoConfig = daoConfigMap.get(BinaryDownloadQueueEntryDao.class).clone();
        binaryDownloadQueueEntryDaoConfig.initIdentityScope(type);

        downloadQueueEntryDaoConfig = daoConfigMap.get(DownloadQueueEntryDao.class).clone();
        downloadQueueEntryDaoConfig.initIdentityScope(type);

        // Passing this session lets each DAO attach its entities to it, so their relation getters
        // resolve through these same DAOs.
        binaryDownloadQueueEntryDao = new BinaryDownloadQueueEntryDao(binaryDownloadQueueEntryDaoConfig, this);
        downloadQueueEntryDao = new DownloadQueueEntryDao(downloadQueueEntryDaoConfig, this);

        // Registration maps each entity class to its DAO for the base class's generic entity
        // operations.
        registerDao(BinaryDownloadQueueEntry.class, binaryDownloadQueueEntryDao);
        registerDao(DownloadQueueEntry.class, downloadQueueEntryDao);
    }
    
    public BinaryDownloadQueueEntryDao getBinaryDownloadQueueEntryDao() {
        return binaryDownloadQueueEntryDao;
    }

    public DownloadQueueEntryDao getDownloadQueueEntryDao() {
        return downloadQueueEntryDao;
    }

}
