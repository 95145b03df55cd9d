// Stand-in for the vendor's face-engine licence client: reads the stored key only, never connects, never writes a key.
package com.gardanex.faceRec;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HWFaceClient {
    public static byte[] bpKeyCode = null;
    public static byte[] pHandle = new byte[4];

    public enum eRrofileRule {
        Rrofile_Front,
        Rrofile_Left,
        Rrofile_Right,
        Rrofile_Mouth_Open,
        Rrofile_Eye_Close
    }

    /** 0 when the key file (the one HWFaceLib names) exists and was read into bpKeyCode, else -1 */
    public static int GetKeyCode() {
        File file = new File("/data/data/zz.cn.appimb/files/GardanexFeature/hwKeyCode.dat");
        if (!file.exists()) {
            return -1;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] key = new byte[(int) file.length()];
            in.readFully(key);
            bpKeyCode = key;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** the licence server is not reachable from here: always refuses */
    public static int InitFaceClient(String host, int port, Context context) {
        return -1;
    }

    public static void ReleaseFaceClient() {
    }
}
