package renmeto.util;

import java.util.StringTokenizer;

public class EmulatorUtil {

    /**
     * Extract SDK path from the execution url 
     * @return SDK path
     */
    public static String getSDKPath() {

        String jarPath = EmulatorUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // Drops the first character and everything from the last "bin": "/C:/sdk/bin/x.jar" gives
        // "C:/sdk/". A path without "bin" throws StringIndexOutOfBoundsException.
        return jarPath.substring(1, jarPath.lastIndexOf("bin"));
    }

    /**
     * Returns bootclasspath
     * @param libs Supplied libraries
     * @return Fully build bootclasspath
     */
    public static String getBootclasspath(String libs) {

        String sdkPath = getSDKPath();
        StringTokenizer sk = new StringTokenizer(libs, ",");
        String bootclasspath = "";

        while (sk.hasMoreTokens()) {
            String lib = sk.nextToken();
            String fullLibPath = sdkPath + lib + ",";
            bootclasspath += fullLibPath;
        }
        // "a.jar,b.jar" with SDK "C:/sdk/" gives "C:/sdk/a.jar,C:/sdk/b.jar". Empty libs throws
        // StringIndexOutOfBoundsException.
        return bootclasspath.substring(0, bootclasspath.length() - 1);
    }
}
