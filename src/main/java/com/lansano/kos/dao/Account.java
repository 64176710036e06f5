/*
 * Account row with relations resolved lazily. Its fields mirror the ACCOUNT columns; AccountDao
 * fills them and attaches a DaoSession through __setDaoSession. The relation getters then load the
 * Subscription, Edition, extra bindings and playbacks through that session on first use. The
 * to-one getters cache by the foreign key they resolved, while the to-many lists stay cached once
 * loaded. The subscription helpers at the end build on getSubscription, so they throw DaoException
 * when a load is needed and the entity is detached.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "ACCOUNT".
 */
public class Account implements HasId<Long> {

    /**
     * Primary key; null until the row is inserted, when AccountDao writes the new row id back.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String suffix;
    private String email;
    private String avatarURI;
    /**
     * Stored in an indexed integer column, as is apiId.
     */
    private Integer syncStatus;
    private Integer apiId;
    /**
     * Stored as epoch milliseconds in an indexed column.
     */
    private Date modifiedDate;
    /**
     * Foreign key read by getSubscription. Changing it directly makes the next getSubscription
     * call reload.
     */
    private Long subscriptionId;
    /**
     * Foreign key read by getEdition; it is reloaded on change the same way as subscriptionId.
     */
    private Long editionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AccountDao myDao;

    private Subscription subscription;
    /**
     * The subscriptionId that subscription was loaded for. While it is null or differs from
     * subscriptionId, getSubscription loads again.
     */
    private Long subscription__resolvedKey;

    private Edition edition;
    private Long edition__resolvedKey;

    /**
     * Null until first access, then kept, so later database changes do not show up in these lists.
     */
    private List<AccountExtraBinding> accountExtraBindings;
    private List<Playback> playbacks;

    /**
     * Fields stay null until they are set or filled by AccountDao.
     */
    public Account() {
    }

    public Account(Long id) {
        this.id = id;
    }

    /**
     * Takes the columns in table order; AccountDao.readEntity builds rows with it.
     */
    public Account(Long id, String firstName, String lastName, String suffix, String email, String avatarURI, Integer syncStatus, Integer apiId, Date modifiedDate, Long subscriptionId, Long editionId) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.suffix = suffix;
        this.email = email;
        this.avatarURI = avatarURI;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.subscriptionId = subscriptionId;
        this.editionId = editionId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null, so delete, update and refresh
        // then throw DaoException.
        myDao = daoSession != null ? daoSession.getAccountDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarURI() {
        return avatarURI;
    }

    public void setAvatarURI(String avatarURI) {
        this.avatarURI = avatarURI;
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

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Long getEditionId() {
        return editionId;
    }

    public void setEditionId(Long editionId) {
        this.editionId = editionId;
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        // The key is read once, so the check and the load use the same value.
        Long __key = this.subscriptionId;
        // Example: subscriptionId is 5 and nothing is resolved, so Subscription 5 is loaded and
        // the resolved key becomes 5; a second call finds 5 equal to 5 and returns the cached
        // object. With subscriptionId null, the resolved key stays null, so every call loads
        // again.
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // The session is only needed when a load is due; an already resolved subscription is
            // returned even when the entity is detached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
            // The load runs outside the lock; the object and its key are then written together
            // under the lock, as setSubscription writes them.
            synchronized (this) {
                subscription = subscriptionNew;
                subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    /**
     * Sets the object, its id and the resolved key at once, so after a non-null subscription the
     * next getSubscription returns it without loading. Null clears the id as well, and the next
     * call loads again with a null key.
     */
    public void setSubscription(Subscription subscription) {
        synchronized (this) {
            this.subscription = subscription;
            subscriptionId = subscription == null ? null : subscription.getId();
            subscription__resolvedKey = subscriptionId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Edition getEdition() {
        // Uses the same key-checked caching as getSubscription, keyed by editionId.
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

    /**
     * Mirrors setSubscription for the edition.
     */
    public void setEdition(Edition edition) {
        synchronized (this) {
            this.edition = edition;
            editionId = edition == null ? null : edition.getId();
            edition__resolvedKey = editionId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AccountExtraBinding> getAccountExtraBindings() {
        // Loaded only once; while the field is non-null, the list is not refreshed.
        if (accountExtraBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountExtraBindingDao targetDao = daoSession.getAccountExtraBindingDao();
            // Queries the bindings for this account's id.
            List<AccountExtraBinding> accountExtraBindingsNew = targetDao._queryAccount_AccountExtraBindings(id);
            synchronized (this) {
                // Checked again under the lock, so if two threads loaded at once, the first stored
                // list is the one kept and returned.
                if (accountExtraBindings == null) {
                    accountExtraBindings = accountExtraBindingsNew;
                }
            }
        }
        return accountExtraBindings;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Playback> getPlaybacks() {
        if (playbacks == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlaybackDao targetDao = daoSession.getPlaybackDao();
            // Queries playbacks by this account's id and caches them the same way as the extra
            // bindings.
            List<Playback> playbacksNew = targetDao._queryAccount_Playbacks(id);
            synchronized (this) {
                if (playbacks == null) {
                    playbacks = playbacksNew;
                }
            }
        }
        return playbacks;
    }

    /** Convenient call for {@link AccountDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs the DAO set on attachment; an Account created with new and never attached has
        // none.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AccountDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AccountDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    /** True when the subscription's type is "free" (in any case). */
    public boolean getIsSubscriptionFree() {
        Subscription subscription = getSubscription();
        // Comparing from the literal returns false for a null type instead of throwing. Example:
        // "FREE" and "Free" both count as free.
        return subscription != null && "free".equalsIgnoreCase(subscription.getType());
    }

    /** True when the subscription has no expiry date or its expiry date is not in the future. */
    public boolean getIsSubscriptionExpired() {
        Subscription subscription = getSubscription();
        // Example: an expiry yesterday, or exactly now, counts as expired, and an expiry tomorrow
        // does not. A missing date counts as expired, but a missing subscription does not.
        return subscription != null && (subscription.getExpiryDate() == null || !subscription.getExpiryDate().after(new Date()));
    }

    /** True unless the account holds a paid subscription in force. */
    public boolean getIsSubscriptionExpiredOrFree() {
        // Unlike the two helpers above, a missing subscription counts here. The result is false
        // only for a subscription with a future expiry date and a type other than free.
        return getSubscription() == null || getIsSubscriptionExpired() || getIsSubscriptionFree();
    }

    public String getFullName() {
        // Example: first name "A" and last name "B" give "A B"; adding suffix "C" gives "A B, C".
        // A null first or last name appears as the text null.
        String name = firstName + " " + lastName;
        return suffix == null ? name : name + ", " + suffix;
    }

    // KEEP METHODS END
}
