/*
 * Tests subscription flags and the free-media and edition rules against a fresh in-memory SQLite
 * session for each test instance. Helpers insert subscriptions, accounts, editions, episodes,
 * chapters and media, all taking ids from one counter. subscriptionRules checks how expiry and
 * type combine into the three subscription flags. freeMediaGateAndChapterMedia checks ApiClient's
 * free and previewable tests and which media a chapter keeps for an account's edition.
 */
package com.lansano.kos.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import core.api.ApiClient;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaidContentTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L keeps the product a long, and callers add or
     * subtract it from the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final DaoSession session;
    /**
     * One counter feeds every helper, so no two rows of any kind share an id within a test.
     */
    private long nextId = 1;

    public PaidContentTest() {
        // create(null) gives an in-memory database, so the tables built here live only as long as
        // this test instance.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DaoMaster.createAllTables(db, false);
        session = new DaoMaster(db).newSession();
    }

    @Test
    public void subscriptionRules() {
        Account paid = account("paid", DAY);
        // The type is "Free" with a capital F, and it counts as free in the assertions below.
        Account free = account("Free", DAY);
        Account expired = account("paid", -DAY);
        Account none = new Account(nextId++);
        session.getAccountDao().insert(none);

        assertFalse(paid.getIsSubscriptionExpired() || paid.getIsSubscriptionFree() || paid.getIsSubscriptionExpiredOrFree());
        assertTrue(free.getIsSubscriptionFree() && !free.getIsSubscriptionExpired() && free.getIsSubscriptionExpiredOrFree());
        assertTrue(expired.getIsSubscriptionExpired() && !expired.getIsSubscriptionFree() && expired.getIsSubscriptionExpiredOrFree());
        // An account with no subscription is neither expired nor free, yet
        // getIsSubscriptionExpiredOrFree is still true.
        assertTrue(!none.getIsSubscriptionExpired() && !none.getIsSubscriptionFree() && none.getIsSubscriptionExpiredOrFree());
    }

    @Test
    public void freeMediaGateAndChapterMedia() {
        Edition primary = edition(true);
        Edition commentary = edition(false);
        Edition other = edition(false);
        Chapter freeChapter = chapter(true, false);
        Chapter inFreeEpisode = chapter(false, true);
        Chapter paidChapter = chapter(false, false);
        Media paidMedia = media(paidChapter, primary);
        Media commentaryMedia = media(paidChapter, commentary);
        // A third media on the same chapter with another non-primary edition, which neither
        // filtered list below includes.
        media(paidChapter, other);

        // One media is free through its own chapter. The other is free only because its episode
        // is, even though it has a commentary edition.
        for (Media media : Arrays.asList(media(freeChapter, primary), media(inFreeEpisode, commentary))) {
            assertTrue(ApiClient.isFreeMedia(media) && ApiClient.isPreviewable(media));
        }
        assertFalse(ApiClient.isFreeMedia(paidMedia) || ApiClient.isPreviewable(paidMedia));

        Account account = account("paid", DAY);
        account.setEdition(commentary);
        // With the account's edition set to commentary, the chapter keeps its primary media plus
        // the commentary media, in that order, and drops the other edition.
        assertEquals(Arrays.asList(paidMedia, commentaryMedia), paidChapter.getFilteredMedia(account));
        // The filtered list is recomputed for no account, after which only the primary-edition
        // media remains.
        paidChapter.updateFilteredMedia(null);
        assertEquals(Arrays.asList(paidMedia), paidChapter.getFilteredMedia(null));
    }

    private Account account(String type, long expiresIn) {
        Subscription subscription = new Subscription(nextId++);
        subscription.setType(type);
        // Expiry is set relative to the current time: plus a day for live subscriptions, minus a
        // day for the expired one.
        subscription.setExpiryDate(new Date(System.currentTimeMillis() + expiresIn));
        session.getSubscriptionDao().insert(subscription);
        Account account = new Account(nextId++);
        account.setSubscription(subscription);
        session.getAccountDao().insert(account);
        return account;
    }

    private Edition edition(boolean isPrimary) {
        Edition edition = new Edition(nextId++, isPrimary, null, 0, null, 0, 0);
        session.getEditionDao().insert(edition);
        return edition;
    }

    private Chapter chapter(boolean isFree, boolean episodeIsFree) {
        Episode episode = new Episode(nextId++);
        episode.setIsFree(episodeIsFree);
        session.getEpisodeDao().insert(episode);
        Chapter chapter = new Chapter(nextId++);
        chapter.setIsFree(isFree);
        chapter.setEpisode(episode);
        session.getChapterDao().insert(chapter);
        return chapter;
    }

    private Media media(Chapter chapter, Edition edition) {
        Media media = new Media(nextId++);
        media.setChapter(chapter);
        media.setEdition(edition);
        session.getMediaDao().insert(media);
        return media;
    }
}
