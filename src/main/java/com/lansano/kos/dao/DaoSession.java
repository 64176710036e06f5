/*
 * Builds one session over an open SQLiteDatabase that holds one DAO per entity type, fifteen in
 * all, each backed by its own copy of a shared DaoConfig. The constructor works in three passes:
 * it copies each config and gives it an identity scope of the requested type, then builds each DAO
 * from its config and this session, then registers each DAO under its entity class with the
 * AbstractDaoSession base. The getters hand out those same DAO instances for the life of the
 * session. clear empties the identity scopes held by the configs, which are the scopes the DAOs
 * were built with.
 */
package com.lansano.kos.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * One config per DAO, each a private copy made in the constructor. The matching DAO is built
     * from it, and clear reaches the identity scopes only through these fields.
     */
    private final DaoConfig episodeDaoConfig;
    private final DaoConfig chapterDaoConfig;
    private final DaoConfig artworkDaoConfig;
    private final DaoConfig artworkDimensionDaoConfig;
    private final DaoConfig facultyDaoConfig;
    private final DaoConfig extraDaoConfig;
    private final DaoConfig editionDaoConfig;
    private final DaoConfig mediaDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig accountDaoConfig;
    private final DaoConfig playbackDaoConfig;
    private final DaoConfig bannerDaoConfig;
    private final DaoConfig chapterExtraBindingDaoConfig;
    private final DaoConfig mediaFacultyBindingDaoConfig;
    private final DaoConfig accountExtraBindingDaoConfig;

    /**
     * Each DAO is created once in the constructor and never replaced, so a getter returns the same
     * object on every call. Each DAO is given this session when it is built.
     */
    private final EpisodeDao episodeDao;
    private final ChapterDao chapterDao;
    private final ArtworkDao artworkDao;
    private final ArtworkDimensionDao artworkDimensionDao;
    private final FacultyDao facultyDao;
    private final ExtraDao extraDao;
    private final EditionDao editionDao;
    private final MediaDao mediaDao;
    private final SubscriptionDao subscriptionDao;
    private final AccountDao accountDao;
    private final PlaybackDao playbackDao;
    private final BannerDao bannerDao;
    private final ChapterExtraBindingDao chapterExtraBindingDao;
    private final MediaFacultyBindingDao mediaFacultyBindingDao;
    private final AccountExtraBindingDao accountExtraBindingDao;

    /**
     * type sets which kind of identity scope every config receives. daoConfigMap must hold an
     * entry for each of the fifteen DAO classes used below.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Java requires this call first. The base class keeps db as the database the session works
        // on.
        super(db);

        // Each config is copied from the shared map before use, so calling initIdentityScope(type) on it touches
        // only this session. A DAO class missing from the map makes get return null, and the copy
        // then fails with a NullPointerException, as clone is called on null.
        episodeDaoConfig = daoConfigMap.get(EpisodeDao.class).clone();
        // Every scope is set up before any DAO is constructed below, so no DAO is ever built from
        // a config whose identity scope is still missing.
        episodeDaoConfig.initIdentityScope(type);

        chapterDaoConfig = daoConfigMap.get(ChapterDao.class).clone();
        chapterDaoConfig.initIdentityScope(type);

        artworkDaoConfig = daoConfigMap.get(ArtworkDao.class).clone();
        artworkDaoConfig.initIdentityScope(type);

        artworkDimensionDaoConfig = daoConfigMap.get(ArtworkDimensionDao.class).clone();
        artworkDimensionDaoConfig.initIdentityScope(type);

        facultyDaoConfig = daoConfigMap.get(FacultyDao.class).clone();
        facultyDaoConfig.initIdentityScope(type);

        extraDaoConfig = daoConfigMap.get(ExtraDao.class).clone();
        extraDaoConfig.initIdentityScope(type);

        editionDaoConfig = daoConfigMap.get(EditionDao.class).clone();
        editionDaoConfig.initIdentityScope(type);

        mediaDaoConfig = daoConfigMap.get(MediaDao.class).clone();
        mediaDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        playbackDaoConfig = daoConfigMap.get(PlaybackDao.class).clone();
        playbackDaoConfig.initIdentityScope(type);

        bannerDaoConfig = daoConfigMap.get(BannerDao.class).clone();
        bannerDaoConfig.initIdentityScope(type);

        chapterExtraBindingDaoConfig = daoConfigMap.get(ChapterExtraBindingDao.class).clone();
        chapterExtraBindingDaoConfig.initIdentityScope(type);

        mediaFacultyBindingDaoConfig = daoConfigMap.get(MediaFacultyBindingDao.class).clone();
        mediaFacultyBindingDaoConfig.initIdentityScope(type);

        accountExtraBindingDaoConfig = daoConfigMap.get(AccountExtraBindingDao.class).clone();
        accountExtraBindingDaoConfig.initIdentityScope(type);

        // DAOs are built only after all configs are prepared. Each receives this session so that
        // the entities it loads can be attached to it, as EditionDao.attachEntity does for
        // Edition.
        episodeDao = new EpisodeDao(episodeDaoConfig, this);
        chapterDao = new ChapterDao(chapterDaoConfig, this);
        artworkDao = new ArtworkDao(artworkDaoConfig, this);
        artworkDimensionDao = new ArtworkDimensionDao(artworkDimensionDaoConfig, this);
        facultyDao = new FacultyDao(facultyDaoConfig, this);
        extraDao = new ExtraDao(extraDaoConfig, this);
        editionDao = new EditionDao(editionDaoConfig, this);
        mediaDao = new MediaDao(mediaDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        accountDao = new AccountDao(accountDaoConfig, this);
        playbackDao = new PlaybackDao(playbackDaoConfig, this);
        bannerDao = new BannerDao(bannerDaoConfig, this);
        chapterExtraBindingDao = new ChapterExtraBindingDao(chapterExtraBindingDaoConfig, this);
        mediaFacultyBindingDao = new MediaFacultyBindingDao(mediaFacultyBindingDaoConfig, this);
        accountExtraBindingDao = new AccountExtraBindingDao(accountExtraBindingDaoConfig, this);

        // Registration maps each entity class to its DAO in the base session, so base-session
        // methods that look up a DAO by an entity's class can find it. An entity class left out
        // here has no DAO there, even though its getter still works.
        registerDao(Episode.class, episodeDao);
        registerDao(Chapter.class, chapterDao);
        registerDao(Artwork.class, artworkDao);
        registerDao(ArtworkDimension.class, artworkDimensionDao);
        registerDao(Faculty.class, facultyDao);
        registerDao(Extra.class, extraDao);
        registerDao(Edition.class, editionDao);
        registerDao(Media.class, mediaDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(Account.class, accountDao);
        registerDao(Playback.class, playbackDao);
        registerDao(Banner.class, bannerDao);
        registerDao(ChapterExtraBinding.class, chapterExtraBindingDao);
        registerDao(MediaFacultyBinding.class, mediaFacultyBindingDao);
        registerDao(AccountExtraBinding.class, accountExtraBindingDao);
    }

    /**
     * Calls clear on the identity scope of every config, one per DAO. No table rows are touched. Adding a
     * DAO to the constructor means adding its config here too, or its identity scope is never cleared.
     */
    public void clear() {
        episodeDaoConfig.getIdentityScope().clear();
        chapterDaoConfig.getIdentityScope().clear();
        artworkDaoConfig.getIdentityScope().clear();
        artworkDimensionDaoConfig.getIdentityScope().clear();
        facultyDaoConfig.getIdentityScope().clear();
        extraDaoConfig.getIdentityScope().clear();
        editionDaoConfig.getIdentityScope().clear();
        mediaDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        accountDaoConfig.getIdentityScope().clear();
        playbackDaoConfig.getIdentityScope().clear();
        bannerDaoConfig.getIdentityScope().clear();
        chapterExtraBindingDaoConfig.getIdentityScope().clear();
        mediaFacultyBindingDaoConfig.getIdentityScope().clear();
        accountExtraBindingDaoConfig.getIdentityScope().clear();
    }

    /**
     * Plain accessor for the instance built in the constructor. It never creates anything and
     * never returns null for a constructed session.
     */
    public AccountDao getAccountDao() {
        return accountDao;
    }

    public AccountExtraBindingDao getAccountExtraBindingDao() {
        return accountExtraBindingDao;
    }

    public ArtworkDao getArtworkDao() {
        return artworkDao;
    }

    public ArtworkDimensionDao getArtworkDimensionDao() {
        return artworkDimensionDao;
    }

    public BannerDao getBannerDao() {
        return bannerDao;
    }

    public ChapterDao getChapterDao() {
        return chapterDao;
    }

    public ChapterExtraBindingDao getChapterExtraBindingDao() {
        return chapterExtraBindingDao;
    }

    public EditionDao getEditionDao() {
        return editionDao;
    }

    /**
     * Like the other getters, this holds no lock and does no work. All fifteen DAOs exist from the
     * moment the constructor returns.
     */
    public EpisodeDao getEpisodeDao() {
        return episodeDao;
    }

    public ExtraDao getExtraDao() {
        return extraDao;
    }

    public FacultyDao getFacultyDao() {
        return facultyDao;
    }

    public MediaDao getMediaDao() {
        return mediaDao;
    }

    public MediaFacultyBindingDao getMediaFacultyBindingDao() {
        return mediaFacultyBindingDao;
    }

    public PlaybackDao getPlaybackDao() {
        return playbackDao;
    }

    /**
     * Last of the fifteen getters, one per DAO field. A DAO added to the constructor needs its own
     * getter here, or callers can reach it only through the base session's registry.
     */
    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

}
