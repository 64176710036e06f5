/*
 * An empty interface; implementing it adds a type but no methods.
 */
package support.util;

public interface Marker {
}
