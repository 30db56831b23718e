/*
 * Reports the largest heap the runtime allows, in bytes, and logs that value in whole megabytes.
 */
package velrono.pz.com.xfmoney.net.utils;

public class MemoryUtils {

    public static long getRuntimeMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        LogUtils.log("runtime maxmemory is " + maxMemory / 1024 / 1024 + "M");

        return maxMemory;
    }
}
