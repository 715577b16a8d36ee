/*
 * greenDAO session holding the one LiveInfoDao, registered for LiveInfo so that session-level
 * calls on LiveInfo objects reach it.
 */
package com.kq.kanqiu.db.greendao;

import com.kq.kanqiu.model.LiveInfo;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final LiveInfoDao liveInfoDao;

    public DaoSession(Database db) {
        super(db);
        DaoConfig liveInfoDaoConfig = new DaoConfig(db, LiveInfoDao.class);
        // No identity scope: each query builds new LiveInfo objects instead of returning cached
        // ones.
        liveInfoDaoConfig.initIdentityScope(IdentityScopeType.None);
        liveInfoDao = new LiveInfoDao(liveInfoDaoConfig, this);
        registerDao(LiveInfo.class, liveInfoDao);
    }

    public LiveInfoDao getLiveInfoDao() {
        return liveInfoDao;
    }
}
