/*
 * Provides a shared instance of the empty Marker type through INSTANCE.
 */
package support.util;

public class MarkerImpl implements Marker
{

    public static MarkerImpl INSTANCE = new MarkerImpl();
    
}
