/*
 * Robolectric tests of the DAO session that DataProvider opens. They check that the database file
 * is named by a string resource and that an episode's relations read back from storage after the
 * session cache is cleared. They also cover deriving an episode's download status from its media,
 * and an upgrade that drops the tables and resets the stored sync status. Every test resets the
 * database afterwards through TestDatabase.
 */
package com.lansano.kos.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.DownloadManager;
import android.content.Context;

import app.sync.SyncStateStore;

import com.lansano.rap.pc.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeProvider() throws Exception {
        TestDatabase.reset(context);
    }

    @Test
    public void opensTheDatabaseNamedByItsResource() {
        String name = context.getString(R.string.database_name);
        // The file name comes from R.string.database_name, so the session's database lives at the
        // platform path for that name.
        assertEquals(context.getDatabasePath(name).getPath(),
                DataProvider.get(context).getDaoSession().getDatabase().getPath());
    }

    @Test
    public void episodeReadsBackThroughItsRelations() {
        DaoSession session = DataProvider.get(context).getDaoSession();
        Episode episode = new Episode(1L);
        session.getEpisodeDao().insert(episode);
        Edition edition = new Edition(1L, true, "Primary", 0, null, 0, 1);
        session.getEditionDao().insert(edition);
        // Chapter 10 has display order 2 and chapter 11 has order 1. Chapter 11 reads back first,
        // so getChapters is ordered by display order, not by id or insertion order.
        Chapter second = chapter(session, 10L, 2, episode);
        chapter(session, 11L, 1, episode);
        Media media = new Media(100L);
        media.setChapter(second);
        media.setEdition(edition);
        session.getMediaDao().insert(media);
        Faculty faculty = new Faculty(5L);
        faculty.setFullName("Dr. Ada Lee");
        session.getFacultyDao().insert(faculty);
        MediaFacultyBinding binding = new MediaFacultyBinding();
        binding.setMedia(media);
        binding.setFaculty(faculty);
        session.getMediaFacultyBindingDao().insert(binding);
        // The playback's id is derived from a string key by getLongId rather than assigned
        // directly.
        Playback playback = new Playback(Playback.getLongId("7/100"));
        playback.setHighPoint(3.0);
        playback.setMedia(media);
        session.getPlaybackDao().insert(playback);
        // The media row was inserted before the playback existed, so its link has to be written
        // with update.
        media.setPlayback(playback);
        media.update();

        // Clearing the session drops cached entities, so the loads below come from the database.
        // assertSame then shows the reloaded episode and the one reached through its chapter are
        // one instance.
        session.clear();
        Episode read = session.getEpisodeDao().load(1L);
        List<Chapter> chapters = read.getChapters();
        assertEquals(Long.valueOf(11L), chapters.get(0).getId());
        Media readMedia = chapters.get(1).getMedia().get(0);
        assertEquals("Primary", readMedia.getEdition().getTitle());
        assertEquals("Dr. Ada Lee", readMedia.getFacultyMediaBindings().get(0).getFaculty().getFullName());
        assertEquals(3.0, readMedia.getPlayback().getHighPoint(), 0.0);
        assertSame(read, readMedia.getChapter().getEpisode());
    }

    @Test
    public void runningMediaWithNoByteCountYetMakesThePendingStatus() {
        DaoSession session = DataProvider.get(context).getDaoSession();
        Episode episode = new Episode(1L);
        session.getEpisodeDao().insert(episode);
        Media media = new Media(100L);
        media.setChapter(chapter(session, 10L, 1, episode));
        media.setDownloadStatus(DownloadManager.STATUS_RUNNING);
        session.getMediaDao().insert(media);
        Account account = new Account(1L);
        session.getAccountDao().insert(account);

        // The media is RUNNING with no byte count recorded, which yields PENDING for the episode
        // rather than a progress state.
        assertEquals(Episode.DownloadStatus.PENDING, episode.getDownloadStatus(account));
    }

    @Test
    public void upgradeDropsTheTablesAndResetsTheSyncStatus() {
        DaoSession session = DataProvider.get(context).getDaoSession();
        SyncStateStore store = new SyncStateStore(context);
        store.saveSyncStatus(SyncStateStore.SyncStatus.ALL_DATA);
        session.getEpisodeDao().insert(new Episode(1L));

        // onUpgrade is called directly from version 1 to 2 on the live session's database, so the
        // counts below see its effect.
        new DataProvider.OpenHelper(context, null, null).onUpgrade(session.getDatabase(), 1, 2);

        assertEquals(0, session.getEpisodeDao().count());
        assertEquals(SyncStateStore.SyncStatus.NO_DATA, store.getSyncStatus());
    }

    /**
     * Inserts a chapter with the given display order under the episode and returns it, so callers
     * can attach media to it.
     */
    private static Chapter chapter(DaoSession session, long id, int displayOrder, Episode episode) {
        Chapter chapter = new Chapter(id);
        chapter.setDisplayOrder(displayOrder);
        chapter.setEpisode(episode);
        session.getChapterDao().insert(chapter);
        return chapter;
    }
}
