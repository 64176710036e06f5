/*
 * Links one Chapter to one Extra through a row holding chapterId and extraId; Chapter.isExtra
 * counts a chapter as an extra when any such row points at it. Each to-one getter caches the
 * loaded object together with the key it was loaded for, and queries the attached DaoSession again
 * only when the id field has changed since then. Each setter stores the object and its id
 * together, so the next get needs no query. Without a session, a getter that needs a lookup throws
 * DaoException, and so do delete, update and refresh.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "CHAPTER_EXTRA_BINDING".
 */
public class ChapterExtraBinding implements HasId<Long> {

    private Long id;
    private Long chapterId;
    private Long extraId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ChapterExtraBindingDao myDao;

    private Chapter chapter;
    /**
     * The key the cached chapter was loaded for; it is compared with chapterId to decide whether
     * the cache is stale.
     */
    private Long chapter__resolvedKey;

    private Extra extra;
    private Long extra__resolvedKey;

    public ChapterExtraBinding() {
    }

    public ChapterExtraBinding(Long id) {
        this.id = id;
    }

    public ChapterExtraBinding(Long id, Long chapterId, Long extraId) {
        this.id = id;
        this.chapterId = chapterId;
        this.extraId = extraId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChapterExtraBindingDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    /** To-one relationship, resolved on first access. */
    public Chapter getChapter() {
        Long __key = this.chapterId;
        // Example: after chapter 5 has been loaded, setting chapterId to 7 makes the two keys
        // differ, so the next call loads chapter 7. A null resolved key always forces a lookup, so
        // an unset chapterId is looked up again on every call.
        if (chapter__resolvedKey == null || !chapter__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterDao targetDao = daoSession.getChapterDao();
            // The load runs outside the lock; only the two assignments are synchronized, so the
            // object and its key change together.
            Chapter chapterNew = targetDao.load(__key);
            synchronized (this) {
                chapter = chapterNew;
                chapter__resolvedKey = __key;
            }
        }
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        synchronized (this) {
            this.chapter = chapter;
            // Setting the resolved key to the new id makes the next getChapter return this object
            // without using the session. Passing null clears both the id and the resolved key.
            chapterId = chapter == null ? null : chapter.getId();
            chapter__resolvedKey = chapterId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Extra getExtra() {
        Long __key = this.extraId;
        // Uses the same staleness test as getChapter, applied to extraId.
        if (extra__resolvedKey == null || !extra__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ExtraDao targetDao = daoSession.getExtraDao();
            Extra extraNew = targetDao.load(__key);
            synchronized (this) {
                extra = extraNew;
                extra__resolvedKey = __key;
            }
        }
        return extra;
    }

    public void setExtra(Extra extra) {
        synchronized (this) {
            this.extra = extra;
            // Keeps extraId and the resolved key equal, so the Extra passed in is returned from
            // the cache by the next getExtra.
            extraId = extra == null ? null : extra.getId();
            extra__resolvedKey = extraId;
        }
    }

    /** Convenient call for {@link ChapterExtraBindingDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Detached bindings fail here with a clear message instead of failing inside the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ChapterExtraBindingDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ChapterExtraBindingDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
