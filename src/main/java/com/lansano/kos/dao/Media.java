/*
 * Holds one MEDIA row: file details, download progress, sync fields and three foreign keys, to a
 * chapter, an edition and a playback. Each to-one getter loads its target through the session and
 * caches it together with the key it was loaded for, so changing the foreign key forces a fresh
 * load. The faculty bindings list is loaded once and kept until resetFacultyMediaBindings clears
 * it. Every relation getter and every active method throws DaoException until __setDaoSession has
 * received a non-null session, which MediaDao.attachEntity provides. The helper methods at the end
 * derive a title, download completion and played state from these relations and fields.
 */
package com.lansano.kos.dao;

import android.app.DownloadManager;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "MEDIA".
 */
public class Media implements HasId<Long> {

    /**
     * Null until the entity is inserted. MediaDao.updateKeyAfterInsert then fills in the rowid.
     */
    private Long id;
    private String filename;
    private String mimeType;
    private String uri;
    private String uriSecure;
    /**
     * Compared against the playback's high point in getIsPlayed. A null duration makes that method
     * return false.
     */
    private Double duration;
    private Long filesize;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;
    private Long downloadId;
    /**
     * getIsDownloadComplete compares this against DownloadManager.STATUS_SUCCESSFUL, and treats
     * null as not complete.
     */
    private Integer downloadStatus;
    private Integer downloadReason;
    private Long downloadedBytes;
    /**
     * These three keys are plain persisted values. Changing one through its setter leaves the
     * cached object in place, but the matching getter sees the key mismatch and reloads.
     */
    private Long chapterId;
    private Long editionId;
    private Long playbackId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MediaDao myDao;

    /**
     * chapter__resolvedKey records which chapterId the cached chapter was loaded for. The edition
     * and playback pairs below follow the same rule.
     */
    private Chapter chapter;
    private Long chapter__resolvedKey;

    private Edition edition;
    private Long edition__resolvedKey;

    private Playback playback;
    private Long playback__resolvedKey;

    /**
     * Null means the list has not been loaded yet or was reset.
     */
    private List<MediaFacultyBinding> facultyMediaBindings;

    public Media() {
    }

    public Media(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the MEDIA column order, which MediaDao.readEntity relies on when it
     * builds entities from a cursor.
     */
    public Media(Long id, String filename, String mimeType, String uri, String uriSecure, Double duration, Long filesize, Integer syncStatus, Integer apiId, Date modifiedDate, Long downloadId, Integer downloadStatus, Integer downloadReason, Long downloadedBytes, Long chapterId, Long editionId, Long playbackId) {
        this.id = id;
        this.filename = filename;
        this.mimeType = mimeType;
        this.uri = uri;
        this.uriSecure = uriSecure;
        this.duration = duration;
        this.filesize = filesize;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.downloadId = downloadId;
        this.downloadStatus = downloadStatus;
        this.downloadReason = downloadReason;
        this.downloadedBytes = downloadedBytes;
        this.chapterId = chapterId;
        this.editionId = editionId;
        this.playbackId = playbackId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, which makes the entity detached for delete, update and
        // refresh.
        myDao = daoSession != null ? daoSession.getMediaDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUriSecure() {
        return uriSecure;
    }

    public void setUriSecure(String uriSecure) {
        this.uriSecure = uriSecure;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Integer getApiId() {
        return apiId;
    }

    public void setApiId(Integer apiId) {
        this.apiId = apiId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public Integer getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public Integer getDownloadReason() {
        return downloadReason;
    }

    public void setDownloadReason(Integer downloadReason) {
        this.downloadReason = downloadReason;
    }

    public Long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(Long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getEditionId() {
        return editionId;
    }

    public void setEditionId(Long editionId) {
        this.editionId = editionId;
    }

    public Long getPlaybackId() {
        return playbackId;
    }

    public void setPlaybackId(Long playbackId) {
        this.playbackId = playbackId;
    }

    /** To-one relationship, resolved on first access. */
    public Chapter getChapter() {
        // The key is read once, so the comparison, the load and the stored resolved key all use
        // the same value even if chapterId changes meanwhile.
        Long __key = this.chapterId;
        // Example: with chapterId 7 and nothing resolved yet, chapter 7 is loaded and 7 is
        // recorded. Further calls return the cached object until chapterId becomes, say, 9, when
        // the keys differ and chapter 9 is loaded. With a null chapterId the condition stays true,
        // so every call repeats the lookup.
        if (chapter__resolvedKey == null || !chapter__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterDao targetDao = daoSession.getChapterDao();
            // The load runs outside the lock. The lock only keeps the object and its resolved key
            // assigned as a pair.
            Chapter chapterNew = targetDao.load(__key);
            synchronized (this) {
                chapter = chapterNew;
                chapter__resolvedKey = __key;
            }
        }
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        // Object, foreign key and resolved key are set together, so the next getChapter returns
        // this object without a lookup, even on a detached entity. Passing null clears the key,
        // and the next getChapter then takes the lookup path, which throws if the entity is
        // detached.
        synchronized (this) {
            this.chapter = chapter;
            chapterId = chapter == null ? null : chapter.getId();
            chapter__resolvedKey = chapterId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Edition getEdition() {
        // Same key-tracking cache as getChapter, keyed on editionId.
        Long __key = this.editionId;
        if (edition__resolvedKey == null || !edition__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EditionDao targetDao = daoSession.getEditionDao();
            Edition editionNew = targetDao.load(__key);
            synchronized (this) {
                edition = editionNew;
                edition__resolvedKey = __key;
            }
        }
        return edition;
    }

    public void setEdition(Edition edition) {
        synchronized (this) {
            this.edition = edition;
            editionId = edition == null ? null : edition.getId();
            edition__resolvedKey = editionId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Playback getPlayback() {
        // Same key-tracking cache as getChapter, keyed on playbackId. getIsPlayed depends on it.
        Long __key = this.playbackId;
        if (playback__resolvedKey == null || !playback__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlaybackDao targetDao = daoSession.getPlaybackDao();
            Playback playbackNew = targetDao.load(__key);
            synchronized (this) {
                playback = playbackNew;
                playback__resolvedKey = __key;
            }
        }
        return playback;
    }

    /**
     * Keeps playbackId and the resolved key in step with the object, just as setChapter does.
     */
    public void setPlayback(Playback playback) {
        synchronized (this) {
            this.playback = playback;
            playbackId = playback == null ? null : playback.getId();
            playback__resolvedKey = playbackId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MediaFacultyBinding> getFacultyMediaBindings() {
        // The query runs without the lock. Inside the lock the result is stored only if the field
        // is still null, so when two threads load at once, the first stored list wins and the
        // other result is dropped.
        if (facultyMediaBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MediaFacultyBindingDao targetDao = daoSession.getMediaFacultyBindingDao();
            // Selects the bindings whose media key equals this entity's id.
            List<MediaFacultyBinding> facultyMediaBindingsNew = targetDao._queryMedia_FacultyMediaBindings(id);
            synchronized (this) {
                if (facultyMediaBindings == null) {
                    facultyMediaBindings = facultyMediaBindingsNew;
                }
            }
        }
        return facultyMediaBindings;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFacultyMediaBindings() {
        // Later database changes to bindings are not reflected in a cached list, so calling this
        // makes the next getter query again.
        facultyMediaBindings = null;
    }

    /** Convenient call for {@link MediaDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is non-null only after __setDaoSession received a session. The same check guards
        // update and refresh.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link MediaDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link MediaDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public String getTitle() {
        // Returns null when no chapter resolves for chapterId. Like getChapter, it throws
        // DaoException on a detached entity.
        return getChapter() == null ? null : getChapter().getTitle();
    }

    public boolean getIsDownloadComplete() {
        // The null check runs before the comparison, so a null status returns false instead of
        // failing while unboxing.
        return downloadStatus != null && downloadStatus == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** Played once the playback's high point reaches the duration. */
    public boolean getIsPlayed() {
        // Example: with duration 300.0, a high point of 300 gives true and 299.9 gives false. A
        // missing playback, high point or duration gives false. The playback lookup runs first, so
        // a detached entity throws even when duration is null.
        Playback playback = getPlayback();
        return playback != null && playback.getHighPoint() != null && duration != null && playback.getHighPoint() >= duration;
    }

    // KEEP METHODS END
}
