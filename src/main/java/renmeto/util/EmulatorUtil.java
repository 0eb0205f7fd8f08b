package renmeto.util;

import java.util.StringTokenizer;

public class EmulatorUtil {

    /**
     * Extract SDK path from the execution url 
     * @return SDK path
     */
    public static String getSDKPath() {

        String jarPath = EmulatorUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String path = jarPath.substring(1, jarPath.lastIndexOf("bin"));

        return path;
    }

    /**
     * Returns bootclasspath
     * @param libs Supplied libraries
     * @return Fully build bootclasspath
     */
    public static String getBootclasspath(String libs) {

        String sdkPath = getSDKPath();
        StringTokenizer sk = new StringTokenizer(libs, ",");
        String boothPath = "";

        while (sk.hasMoreTokens()) {
            String lib = sk.nextToken();
            String fullLibPath = sdkPath + lib + ",";
            boothPath += fullLibPath;
        }
        return boothPath.substring(0, boothPath.length() - 1);
    }
}
