/*
 * Holds the app's shared settings: the web-service base URL and the service paths built from it,
 * an object-storage bucket name and endpoint, and a local folder on external storage.
 */
package zz.cn.appimb.utils;

import android.os.Environment;

import java.io.File;

public class Config {

    public static final String SERVER_URL = "http://www.sampleapp.example/";
    public static final String ossUrl = SERVER_URL + "WebService/AppService.asmx/AliyunAssumeRole?userCode=imb";
    /**
     * Not final, so it can be reassigned at runtime; callers append method paths such as
     * "/getAttendanceInfo" to it.
     */
    public static String SERVER_IP = SERVER_URL + "WebService/AppService.asmx";

    public final static String bucket = "rlsb";
    public final static String endpoint = "http://oss-cn-beijing.aliyuncs.com";

    /**
     * Computed once, when the class is first loaded, and ends with a separator so file names can
     * be appended directly.
     */
    public static String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "sampleapp" + File.separator;

}
