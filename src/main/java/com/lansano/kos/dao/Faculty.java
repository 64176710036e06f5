package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "FACULTY".
 */
public class Faculty implements HasId<Long> {

    /**
     * Null until set or assigned by FacultyDao.updateKeyAfterInsert. It is also the key used to
     * query facultyMediaBindings.
     */
    private Long id;
    private String fullName;
    private String firstName;
    private String lastName;
    private String suffix;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FacultyDao myDao;

    private List<MediaFacultyBinding> facultyMediaBindings;

    public Faculty() {
    }

    public Faculty(Long id) {
        this.id = id;
    }

    public Faculty(Long id, String fullName, String firstName, String lastName, String suffix, Integer syncStatus, Integer apiId, Date modifiedDate) {
        this.id = id;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.suffix = suffix;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity. myDao becomes null, so delete, update and refresh then
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getFacultyDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MediaFacultyBinding> getFacultyMediaBindings() {
        // The query runs outside the lock. Two threads may both query, but the second null check
        // keeps whichever list was stored first.
        if (facultyMediaBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Only reached when nothing is cached. A list already loaded is still returned
                // after detaching.
                throw new DaoException("Entity is detached from DAO context");
            }
            MediaFacultyBindingDao targetDao = daoSession.getMediaFacultyBindingDao();
            // The list holds only rows stored at query time. Later changes show up after
            // resetFacultyMediaBindings.
            List<MediaFacultyBinding> facultyMediaBindingsNew = targetDao._queryFaculty_FacultyMediaBindings(id);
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
        facultyMediaBindings = null;
    }

    /** Convenient call for {@link FacultyDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link FacultyDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link FacultyDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
