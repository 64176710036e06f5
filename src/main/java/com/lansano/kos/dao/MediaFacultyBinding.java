/*
 * Holds one row linking a Media and a Faculty by their ids, plus lazily loaded references to the
 * two linked objects. The plain id fields are what the DAO reads and writes. getMedia and
 * getFaculty turn an id into an object through the DaoSession that the DAO passes in via
 * __setDaoSession, and they cache the object together with the id it was loaded for. The object
 * setters keep id and cache in step, while delete, update and refresh forward to the DAO and need
 * that same session.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "MEDIA_FACULTY_BINDING".
 */
public class MediaFacultyBinding implements HasId<Long> {

    private Long id;
    private Long mediaId;
    private Long facultyId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MediaFacultyBindingDao myDao;

    private Media media;
    /**
     * Id that the cached media was loaded or set for. getMedia reloads whenever it differs from
     * mediaId, so calling setMediaId alone is enough to invalidate the cache.
     */
    private Long media__resolvedKey;

    private Faculty faculty;
    private Long faculty__resolvedKey;

    public MediaFacultyBinding() {
    }

    public MediaFacultyBinding(Long id) {
        this.id = id;
    }

    public MediaFacultyBinding(Long id, Long mediaId, Long facultyId) {
        this.id = id;
        this.mediaId = mediaId;
        this.facultyId = facultyId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null too, so the entity then behaves as detached for delete,
        // update and refresh.
        myDao = daoSession != null ? daoSession.getMediaFacultyBindingDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public Long getFacultyId() {
        return facultyId;
    }

    public void setFacultyId(Long facultyId) {
        this.facultyId = facultyId;
    }

    /** To-one relationship, resolved on first access. */
    public Media getMedia() {
        Long __key = this.mediaId;
        // A null resolved key always forces the load branch, so with a null mediaId every call
        // goes to the DAO. Example: after setMedia(m) where m's id is 5, this test is false and m
        // is returned even with no session attached. After setMediaId(7), 7 differs from 5 and the
        // Media is loaded again.
        if (media__resolvedKey == null || !media__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MediaDao targetDao = daoSession.getMediaDao();
            Media mediaNew = targetDao.load(__key);
            // The load runs outside the lock. Only the object and its key are assigned here,
            // together, under this object's monitor, which is the same monitor setMedia uses.
            synchronized (this) {
                media = mediaNew;
                media__resolvedKey = __key;
            }
        }
        return media;
    }

    public void setMedia(Media media) {
        synchronized (this) {
            this.media = media;
            // Taking the id from the object keeps mediaId and the cache matching. Passing null
            // clears both, and the next getMedia then needs a session.
            mediaId = media == null ? null : media.getId();
            media__resolvedKey = mediaId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Faculty getFaculty() {
        Long __key = this.facultyId;
        if (faculty__resolvedKey == null || !faculty__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FacultyDao targetDao = daoSession.getFacultyDao();
            Faculty facultyNew = targetDao.load(__key);
            synchronized (this) {
                faculty = facultyNew;
                faculty__resolvedKey = __key;
            }
        }
        return faculty;
    }

    public void setFaculty(Faculty faculty) {
        synchronized (this) {
            this.faculty = faculty;
            facultyId = faculty == null ? null : faculty.getId();
            faculty__resolvedKey = facultyId;
        }
    }

    /** Convenient call for {@link MediaFacultyBindingDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link MediaFacultyBindingDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link MediaFacultyBindingDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
