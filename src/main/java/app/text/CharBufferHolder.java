/*
 * Gives each thread its own reusable 1024-char buffer, created on its first get.
 */
package app.text;

public abstract class CharBufferHolder {

    public static final ThreadLocal<char[]> charBuffers = new ThreadLocal<char[]>() {
        @Override
        public char[] initialValue() {
            return new char[1024];
        }
    };

}
