/*
 * Provides one shared artwork loader. getInstance (and its alias with) builds a single
 * ImageHelper. Its constructor initialises the process-wide Universal Image Loader once, with
 * default settings, and fills a map from each ImageType to display options. displayImage (and its
 * alias load) looks up the options for the requested type and passes the request to the loader.
 */
package app.player;

import android.content.Context;
import android.widget.ImageView;

import com.lansano.rap.pc.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.EnumMap;
import java.util.Map;

/**
 * Loads artwork through Universal Image Loader, with display options for each kind of image.
 * The loader is configured once, on first use.
 */
public class ImageHelper {
    /**
     * Set by the first getInstance call and returned to every later one.
     */
    public static ImageHelper instance;

    public final ImageLoader imageLoader;
    public final Map<ImageType, DisplayImageOptions> optionsByType = new EnumMap<>(ImageType.class);

    public enum ImageType {
        EPISODE_LIST, CHAPTER_SMALL, CHAPTER_LARGE, CHAPTER_NOTIFICATION
    }

    public ImageHelper(Context context) {
        imageLoader = ImageLoader.getInstance();
        // The loader is process-wide, so it is initialised only if no earlier code did. The
        // application context keeps the configuration from holding on to an activity.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }

        // Views show the placeholder cover while loading and when there is no image
        DisplayImageOptions viewOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_placeholder)
                .showImageForEmptyUri(R.drawable.cover_placeholder)
                .showImageOnFail(R.drawable.cover_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The three view types share one options object, so changing it changes all three.
        optionsByType.put(ImageType.EPISODE_LIST, viewOptions);
        optionsByType.put(ImageType.CHAPTER_SMALL, viewOptions);
        optionsByType.put(ImageType.CHAPTER_LARGE, viewOptions);
        // The notification handles a failed load itself
        optionsByType.put(ImageType.CHAPTER_NOTIFICATION, new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build());
    }

    /**
     * Synchronized so two threads cannot both create an instance. The first caller's context is
     * used only to initialise the loader and is not kept.
     */
    public static synchronized ImageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageHelper(context);
        }
        return instance;
    }

    /**
     * Same as getInstance.
     */
    public static ImageHelper with(Context context) {
        return getInstance(context);
    }

    public void displayImage(String uri, ImageView view, ImageType type) {
        // Every ImageType has an entry in the map, so the lookup never yields null.
        imageLoader.displayImage(uri, view, optionsByType.get(type));
    }

    /**
     * Same as displayImage.
     */
    public void load(String uri, ImageView view, ImageType type) {
        displayImage(uri, view, type);
    }
}
