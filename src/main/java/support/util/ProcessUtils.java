/*
 * Finds the current process name by reading the first line of its /proc/<pid>/cmdline file. A name
 * that is found is cached in a static field, so later calls skip the read.
 */
package support.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcessUtils
{
    /**
     * Read once when the class loads; a pid of 0 or less skips the file read and leaves the name
     * null.
     */
    public static final int pid = android.os.Process.myPid();
    public static String processName;
    
    public static String getProcessName() {
        if (ProcessUtils.processName == null) {
            String name = null;
            if (ProcessUtils.pid > 0) {
                BufferedReader reader = null;
                try {
                    final StringBuilder sb = new StringBuilder(25);
                    sb.append("/proc/");
                    sb.append(ProcessUtils.pid);
                    sb.append("/cmdline");
                    // Only opening the reader runs with disk reads allowed. The finally block
                    // restores the previous policy even if opening fails, so readLine runs under
                    // the caller's policy.
                    final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
                    try {
                        reader = new BufferedReader(new FileReader(sb.toString()));
                    }
                    finally {
                        StrictMode.setThreadPolicy(threadPolicy);
                    }
                    // trim removes every character at or below a space, which includes the NUL
                    // bytes that separate and end the arguments in cmdline.
                    name = reader.readLine().trim();
                }
                catch (IOException ex) {
                    // the name stays null when the file can't be read
                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException ex) {}
                    }
                }
            }
            // A null name is stored as null, so the next call tries the read again.
            ProcessUtils.processName = name;
        }
        return ProcessUtils.processName;
    }
}
