package com.lansano.kos.dao;

import android.database.sqlite.SQLiteDatabase;

import d.a.a.c_2;
import d.a.a.h.d_2;
import d.a.a.i.a_2;

import java.util.Map;

/**
 * Holds one DAO per entity type for a single database connection. Every DAO gets its own config
 * copy, so caches in one session stay apart from those in other sessions.
 */
public class DaoSession extends c_2 {

    private final a_2 episodeDaoConfig;
    private final a_2 chapterDaoConfig;
    private final a_2 artworkDaoConfig;
    private final a_2 artworkDimensionDaoConfig;
    private final a_2 facultyDaoConfig;
    private final a_2 extraDaoConfig;
    private final a_2 editionDaoConfig;
    private final a_2 mediaDaoConfig;
    private final a_2 subscriptionDaoConfig;
    private final a_2 accountDaoConfig;
    private final a_2 playbackDaoConfig;
    private final a_2 bannerDaoConfig;
    private final a_2 chapterExtraBindingDaoConfig;
    private final a_2 mediaFacultyBindingDaoConfig;
    private final a_2 accountExtraBindingDaoConfig;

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

    public DaoSession(SQLiteDatabase db, d_2 type, Map<Class<? extends d.a.a.a_2<?, ?>>, a_2>
            daoConfigMap) {
        super(db);

        // Each config is copied from the shared map before use, so calling a(type) on it touches
        // only this session. A DAO class missing from the map makes get return null, and the copy
        // is then made from null.
        episodeDaoConfig = new a_2(daoConfigMap.get(EpisodeDao.class));
        // Each config is passed the same type argument, so every DAO in this session is set up
        // alike.
        episodeDaoConfig.a(type);

        chapterDaoConfig = new a_2(daoConfigMap.get(ChapterDao.class));
        chapterDaoConfig.a(type);

        artworkDaoConfig = new a_2(daoConfigMap.get(ArtworkDao.class));
        artworkDaoConfig.a(type);

        artworkDimensionDaoConfig = new a_2(daoConfigMap.get(ArtworkDimensionDao.class));
        artworkDimensionDaoConfig.a(type);

        facultyDaoConfig = new a_2(daoConfigMap.get(FacultyDao.class));
        facultyDaoConfig.a(type);

        extraDaoConfig = new a_2(daoConfigMap.get(ExtraDao.class));
        extraDaoConfig.a(type);

        editionDaoConfig = new a_2(daoConfigMap.get(EditionDao.class));
        editionDaoConfig.a(type);

        mediaDaoConfig = new a_2(daoConfigMap.get(MediaDao.class));
        mediaDaoConfig.a(type);

        subscriptionDaoConfig = new a_2(daoConfigMap.get(SubscriptionDao.class));
        subscriptionDaoConfig.a(type);

        accountDaoConfig = new a_2(daoConfigMap.get(AccountDao.class));
        accountDaoConfig.a(type);

        playbackDaoConfig = new a_2(daoConfigMap.get(PlaybackDao.class));
        playbackDaoConfig.a(type);

        bannerDaoConfig = new a_2(daoConfigMap.get(BannerDao.class));
        bannerDaoConfig.a(type);

        chapterExtraBindingDaoConfig = new a_2(daoConfigMap.get(ChapterExtraBindingDao.class));
        chapterExtraBindingDaoConfig.a(type);

        mediaFacultyBindingDaoConfig = new a_2(daoConfigMap.get(MediaFacultyBindingDao.class));
        mediaFacultyBindingDaoConfig.a(type);

        accountExtraBindingDaoConfig = new a_2(daoConfigMap.get(AccountExtraBindingDao.class));
        accountExtraBindingDaoConfig.a(type);

        // The DAOs are built only after all configs are ready, and each receives this session so
        // entities it loads can be attached back to it.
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

        // Registering by entity class lets the base class find the right DAO from an entity's
        // class. Each class here is mapped once, to its own DAO.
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
     * Calls clear on the k field of every config, one per DAO. No table rows are touched. Adding a
     * DAO to the constructor means adding its config here too, or its k is never cleared.
     */
    public void clear() {
        episodeDaoConfig.k.clear();
        chapterDaoConfig.k.clear();
        artworkDaoConfig.k.clear();
        artworkDimensionDaoConfig.k.clear();
        facultyDaoConfig.k.clear();
        extraDaoConfig.k.clear();
        editionDaoConfig.k.clear();
        mediaDaoConfig.k.clear();
        subscriptionDaoConfig.k.clear();
        accountDaoConfig.k.clear();
        playbackDaoConfig.k.clear();
        bannerDaoConfig.k.clear();
        chapterExtraBindingDaoConfig.k.clear();
        mediaFacultyBindingDaoConfig.k.clear();
        accountExtraBindingDaoConfig.k.clear();
    }

    /**
     * The getters return the instances built in the constructor, so callers share one DAO per type
     * for the life of the session.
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

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

}
