/*
 * Holds one episode row with its DAO plumbing, plus per-account values derived from its chapters
 * and their media. Relations are loaded lazily through the attached DaoSession: chapters are
 * queried by this episode's id, and artwork is loaded by artworkId. Filtering by the account's
 * extras feeds the filtered chapter and media lists, and every total, visibility flag and download
 * status is computed from the filtered media list. Each derived value is cached behind a has-flag
 * or a null check and recomputed only by its update method, or all together by
 * updateComputedFields. Any path that reaches chapters or artwork throws DaoException while the
 * entity is detached.
 */
package com.lansano.kos.dao;

import android.app.DownloadManager;

import core.api.ApiClient;
import de.greenrobot.dao.DaoException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Episode implements HasId<Long> {
    /**
     * The locale is read once when the class loads, so later locale changes do not affect these
     * formatters; for example, "MMMM yyyy" gives the full month name and a four-digit year.
     */
    public static final SimpleDateFormat monthYearFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    public static final SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());
    /**
     * Episode-wide state folded from each filtered media's DownloadManager status by
     * updateDownloadStatus; STOPPED is also the result when no media reports a status.
     */
    public enum DownloadStatus {
        STOPPED,
        RUNNING,
        PAUSED,
        PENDING,
        FAILED,
        COMPLETED
    };

    private Long id;
    private String description;
    private String shortname;
    private String title;
    private Boolean isFree;
    private Integer syncStatus;
    private Integer apiId;
    private java.util.Date modifiedDate;
    private java.util.Date publishDate;
    private Long artworkId;

    /** Session used to resolve relations; null while detached. */
    private transient DaoSession daoSession;

    /** DAO used by delete, update and refresh; null while detached. */
    private transient EpisodeDao myDao;

    private Artwork artwork;
    /**
     * The artworkId that the cached artwork was loaded for; getArtwork reloads whenever it differs
     * from the current artworkId.
     */
    private Long artwork__resolvedKey;

    /**
     * Null until first loaded, and again after resetChapters.
     */
    private List<Chapter> chapters;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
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

    public java.util.Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(java.util.Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public java.util.Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(java.util.Date publishDate) {
        this.publishDate = publishDate;
    }

    public Long getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

    /** Attaches this entity to a DAO session; passing null detaches it. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEpisodeDao() : null;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Chapter> getChapters() {
        if (chapters == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterDao targetDao = daoSession.getChapterDao();
            // Runs outside the lock, so two threads may both query; only the first result to reach
            // the lock is kept.
            List<Chapter> chaptersNew = targetDao._queryEpisode_Chapters(id);
            synchronized (this) {
                // This second null check keeps an earlier concurrent assignment from being
                // replaced, so callers already holding the list see the same instance.
                if(chapters == null) {
                    chapters = chaptersNew;
                }
            }
        }
        return chapters;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChapters() {
        chapters = null;
    }

    /** To-one relationship, resolved on first access and whenever the key changes. */
    public Artwork getArtwork() {
        Long __key = this.artworkId;
        // A null artworkId leaves the resolved key null, so every call with no artwork goes back
        // to the DAO instead of using the cache.
        if (artwork__resolvedKey == null || !artwork__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtworkDao targetDao = daoSession.getArtworkDao();
            Artwork artworkNew = targetDao.load(__key);
            synchronized (this) {
                artwork = artworkNew;
            	artwork__resolvedKey = __key;
            }
        }
        return artwork;
    }

    public void setArtwork(Artwork artwork) {
        synchronized (this) {
            this.artwork = artwork;
            // The key and the resolved key are set together, so the next getArtwork returns this
            // object without a load, even if it has not been saved yet.
            artworkId = artwork == null ? null : artwork.getId();
            artwork__resolvedKey = artworkId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP FIELDS - put your custom fields here
    private List<Chapter> filteredChapters = null;
    /**
     * The has-flags below tell "not computed yet" apart from a computed zero or false; the list
     * and string caches use null for the same purpose.
     */
    private List<Media> filteredMedia = null;
    private String downloadErrorMessage = null;
    private DownloadStatus downloadStatus = DownloadStatus.STOPPED;
    private double totalDuration = 0.0;
    private double totalPlayedDuration = 0.0;
    private long totalFileSize = 0L;
    private long totalDownloadedBytes = 0L;
    private long freeMediaDownloadedBytes = 0L;
    private long totalFreeMediaFileSize = 0L;
    private String formattedPublishDate = null;
    private String year = null;
    private boolean hasTotalDuration = false;
    private boolean hasTotalFileSize = false;
    private boolean hasTotalPlayedDuration = false;
    private boolean hasTotalDownloadedBytes = false;
    private boolean hasFreeMediaDownloadedBytes = false;
    private boolean hasDownloadStatus = false;
    private boolean isVisible = false;
    private boolean hasIsVisible = false;
    private boolean hasTotalFreeMediaFileSize = false;
    // KEEP FIELDS END

    public Episode() {
    }

    public Episode(Long id) {
        this.id = id;
    }

    public Episode(Long id, String description, String shortname, String title, Boolean isFree, Integer syncStatus, Integer apiId, java.util.Date modifiedDate, java.util.Date publishDate, Long artworkId) {
        this.id = id;
        this.description = description;
        this.shortname = shortname;
        this.title = title;
        this.isFree = isFree;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.publishDate = publishDate;
        this.artworkId = artworkId;
    }

    /**
     * The order matters: chapter media comes first because the chapter filter checks each
     * chapter's filtered media. Filtered chapters come before filtered media, which is built from
     * them. All totals, visibility and status read the filtered media. Needs an attached session,
     * because getChapters is called.
     */
    public void updateComputedFields(Account account) {
        for (Chapter chapter : getChapters()) {
            chapter.updateFilteredMedia(account);
        }
        updateFilteredChapters(account);
        updateFilteredMedia(account);
        updateTotalDuration(account);
        updateTotalPlayedDuration(account);
        updateIsVisible(account);
        updateTotalFileSize(account);
        updateTotalDownloadedBytes(account);
        updateTotalFreeMediaFileSize(account);
        updateDownloadStatus(account);
        updateYear();
        updateFormattedPublishDate();
    }

    /**
     * Once computed, the cached value is returned even if a different account is passed, until
     * updateIsVisible or updateComputedFields runs again.
     */
    public boolean getIsVisible(Account account) {
        if (!hasIsVisible) {
            updateIsVisible(account);
        }
        return isVisible;
    }

    public boolean isPlayed(Account account) {
        // Exact double comparison: durations 120.0 with high points summing to 120.0 count as
        // played, and an episode with no filtered media gives 0.0 == 0.0, which is also played.
        return (getTotalDuration(account) == getTotalPlayedDuration(account));
    }

    public double getTotalPlayedDuration(Account account) {
        if (!hasTotalPlayedDuration)
            updateTotalPlayedDuration(account);
        return totalPlayedDuration;
    }

    public double getTotalDuration(Account account) {
        if (!hasTotalDuration)
            updateTotalDuration(account);
        return totalDuration;
    }

    public long getTotalDownloadedBytes(Account account) {
        if (!hasTotalDownloadedBytes)
            updateTotalDownloadedBytes(account);
        return totalDownloadedBytes;
    }

    public long getTotalFileSize(Account account) {
        if (!hasTotalFileSize)
            updateTotalFileSize(account);
        return totalFileSize;
    }

    public long getTotalFreeMediaFileSize(Account account) {
        if (!hasTotalFreeMediaFileSize)
            updateTotalFreeMediaFileSize(account);
        return totalFreeMediaFileSize;
    }

    public String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    public void setDownloadErrorMessage(String downloadErrorMessage) {
        this.downloadErrorMessage = downloadErrorMessage;
    }

    public DownloadStatus getDownloadStatus(Account account) {
        if (!hasDownloadStatus)
            updateDownloadStatus(account);
        return downloadStatus;
    }

    public List<Chapter> getFilteredChapters(Account account) {
        if (filteredChapters == null)
            updateFilteredChapters(account);
        return filteredChapters;
    }

    public List<Media> getFilteredMedia(Account account) {
        if (filteredMedia == null)
            updateFilteredMedia(account);
        return filteredMedia;
    }

    public String getFormattedPublishDate() {
        if (formattedPublishDate == null)
            updateFormattedPublishDate();
        return formattedPublishDate;
    }

    public String getYear() {
        if (year == null)
            updateYear();
        return year;
    }

    public void updateIsVisible(Account account) {
        hasIsVisible = true;
        // Visible as soon as at least one media survives the account filtering.
        isVisible = getFilteredMedia(account).size() > 0;
    }

    public void updateTotalDuration(Account account) {
        hasTotalDuration = true;
        // Reset before summing, so repeated updates do not add onto the previous total.
        totalDuration = 0.0;
            for (Media media : getFilteredMedia(account)) {
            totalDuration += media.getDuration();
        }
    }

    public void updateTotalPlayedDuration(Account account) {
        hasTotalPlayedDuration = true;
        totalPlayedDuration = 0;
        for (Media media: getFilteredMedia(account)) {
            // Media with no playback record add nothing; for example, high points 30 and 45 plus
            // one unplayed media give 75.
            if (media.getPlayback() != null)
                totalPlayedDuration += media.getPlayback().getHighPoint();
        }
    }

    public void updateTotalFileSize(Account account) {
        hasTotalFileSize = true;
        totalFileSize = 0;
        for (Media media : getFilteredMedia(account)) {
            totalFileSize += media.getFilesize();
        }
    }

    public void updateTotalDownloadedBytes(Account account) {
        hasTotalDownloadedBytes = true;
        totalDownloadedBytes = 0;
        for (Media media : getFilteredMedia(account)) {
            // A null byte count is treated as nothing downloaded, not as an error.
            if (media.getDownloadedBytes() != null) {
                totalDownloadedBytes += media.getDownloadedBytes();
            }
        }
    }

    public void updateTotalFreeMediaFileSize(Account account) {
        hasTotalFreeMediaFileSize = true;
        totalFreeMediaFileSize = 0;
        for (Media media : getFilteredMedia(account)) {
            // Whether a media is free is decided by ApiClient.isFreeMedia; only those file sizes
            // are added.
            if (ApiClient.isFreeMedia(media)) {
                totalFreeMediaFileSize += media.getFilesize();
            }
        }
    }


    /**
     * The guards below give a fixed precedence, RUNNING over FAILED over PAUSED over PENDING over
     * COMPLETED over STOPPED, so the result does not depend on media order. For example, one
     * successful and one pending media give PENDING whichever comes first, and adding a failed one
     * gives FAILED.
     */
    public void updateDownloadStatus(Account account) {
        hasDownloadStatus = true;
        downloadStatus = DownloadStatus.STOPPED;
        for (Media media : getFilteredMedia(account)) {
            Integer mediaDownloadStatus = media.getDownloadStatus();
            // Media with no recorded status are skipped, and status codes not listed in the switch
            // leave the result unchanged.
            if (mediaDownloadStatus == null)
                continue;
            switch (mediaDownloadStatus) {
                case DownloadManager.STATUS_PENDING:
                    if (downloadStatus != DownloadStatus.RUNNING &&
                            downloadStatus != DownloadStatus.FAILED &&
                            downloadStatus != DownloadStatus.PAUSED) {
                        downloadStatus = DownloadStatus.PENDING;
                    }
                    break;
                // RUNNING is assigned whatever came before, so any media that has received bytes
                // makes the whole episode RUNNING.
                case DownloadManager.STATUS_RUNNING:
                    // A running download that has not received any bytes yet still counts as pending
                    if (media.getDownloadedBytes() != null && !media.getDownloadedBytes().equals(0L)) {
                        downloadStatus = DownloadStatus.RUNNING;
                    } else if (downloadStatus != DownloadStatus.RUNNING &&
                            downloadStatus != DownloadStatus.FAILED &&
                            downloadStatus != DownloadStatus.PAUSED) {
                        downloadStatus = DownloadStatus.PENDING;
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    if (downloadStatus != DownloadStatus.RUNNING &&
                            downloadStatus != DownloadStatus.FAILED) {
                        downloadStatus = DownloadStatus.PAUSED;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    if (downloadStatus != DownloadStatus.RUNNING) {
                        downloadStatus = DownloadStatus.FAILED;
                    }
                    break;
                // COMPLETED can only replace STOPPED, so the episode shows completed only when
                // every media that reports a status has succeeded.
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (downloadStatus != DownloadStatus.RUNNING &&
                            downloadStatus != DownloadStatus.FAILED &&
                            downloadStatus != DownloadStatus.PAUSED &&
                            downloadStatus != DownloadStatus.PENDING) {
                        downloadStatus = DownloadStatus.COMPLETED;
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the list from scratch. A chapter is kept when it has at least one filtered media
     * and either has no extra bindings or shares an extra id with one of the account's bindings.
     * With a null account, only chapters without bindings can pass.
     */
    public void updateFilteredChapters(Account account) {
        List<AccountExtraBinding> accountExtraBindings = null;
        if (account != null)
            accountExtraBindings = account.getAccountExtraBindings();
        filteredChapters = new ArrayList<>();

        // For example, if the account holds extras 5 and 7, a chapter bound to extras 7 and 9
        // matches on 7 and is kept if it has media, while a chapter bound only to 9 is dropped.
        for (Chapter chapter : getChapters()) {
            boolean included = false;
            for (ChapterExtraBinding chapterExtraBinding : chapter.getChapterExtraBindings()) {
                boolean chapterAppliedExtra = false;
                if (accountExtraBindings != null) {
                    for (AccountExtraBinding accountExtraBinding : accountExtraBindings) {
                        // Extras are matched by id through equals on the boxed ids, not by object
                        // identity.
                        if (chapterExtraBinding.getExtra().getId().equals(accountExtraBinding.getExtra().getId())) {
                            chapterAppliedExtra = true;
                            break;
                        }
                    }
                }
                if (chapterAppliedExtra) {
                    included = true;
                    break;
                }
            }
            // The binding test is checked after the media test, so a matching chapter whose
            // filtered media is empty is still left out.
            if (chapter.getFilteredMedia(account).size() > 0 && (chapter.getChapterExtraBindings().size() == 0 || included)) {
                filteredChapters.add(chapter);
            }
        }
    }

    public void updateFilteredMedia(Account account) {
        // Replaced with a new list on each call, so lists handed out earlier are not modified by
        // later updates.
        filteredMedia = new ArrayList<>();
        for (Chapter chapter : getFilteredChapters(account)) {
            // Each chapter's media filter is recomputed before it is read, so this list reflects
            // the given account even if the chapter had cached another account's result.
            chapter.updateFilteredMedia(account);
            // Media are flattened in chapter order, then in each chapter's own filtered order.
            for (Media media : chapter.getFilteredMedia(account)) {
                filteredMedia.add(media);
            }
        }
    }

    public void updateYear() {
        // Cached as a string; getYear recomputes it only while it is still null, so a later
        // setPublishDate needs an explicit updateYear.
        year = yearFormatter.format(publishDate);
    }

    public void updateFormattedPublishDate() {
        // Like the year, this stays stale after publishDate changes until this method or
        // updateComputedFields runs.
        formattedPublishDate = monthYearFormatter.format(publishDate);
    }

}
