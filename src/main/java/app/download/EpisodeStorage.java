/*
 * Maps an episode and media id to the file path where that media's audio is stored, through one
 * shared instance.
 */
package app.download;

import android.content.Context;

import java.io.File;

public class EpisodeStorage {
    public static EpisodeStorage instance;
    public final File directory;

    public static synchronized EpisodeStorage getInstance(Context context) {
        if (instance == null) {
            instance = new EpisodeStorage(context);
        }
        return instance;
    }

    public EpisodeStorage(Context context) {
        directory = new File(context.getExternalFilesDir(null), "episodes");
    }

    /**
     * Only builds the path; nothing is created on disk. Episode 7, media 31 gives
     * episodes/7/31.mp3 under the app's external files directory.
     */
    public File mediaFile(long episodeId, long mediaId) {
        File episodeDirectory = new File(directory, String.valueOf(episodeId));
        return new File(episodeDirectory, String.valueOf(mediaId) + ".mp3");
    }
}
