/*
 * Holds face-engine settings and key-code file handling, reached through a lazily created shared
 * instance. InitFaceEngine records the camera angle, has HWFaceClient load its key code, and
 * passes that buffer to FacePoseCoreHelper to start the engine. ReleaseFaceEngine shuts the engine
 * down through the same helper. GetKeyCode and CreatInitKeyCodeFile read and write hwKeyCode.dat
 * under a fixed app directory, so the file has to be written before a read can succeed.
 */
package com.gardanex.faceRec;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HWFaceLib {
	
	public final static int HW_OK = 0;
	public final static int HW_FAIL = -1;
	/**
	 * LivingPresenter sizes its face-position buffer as faces × HW_FACEPOS_LEN × HW_FACEINFO_LEN,
	 * which is 1 × 4 × 224 = 896 ints for one face.
	 */
	public final static int HW_FACEINFO_LEN = 224;
	public final static int HW_FACEPOS_LEN = 4;
    private static final String strDataFile = "GardanexFeature";
    private static final int iCaptureImageMax = 0;
	/**
	 * The key file path is built as strDataFile2 + "/" + strDataFile + "/hwKeyCode.dat".
	 */
	public final static String strDataFile2 = "/data/data/zz.cn.appimb/files";
    public static int iFailCount = 0;
    private static int iFrameRate = 2;
    public static float fScore = 0.6f;
    private static int iClarityScore = 100;
    private static int iFailMax = 3;
	public static String outputPath = "/mnt/usb_storage";
	public static enum eClockwise {Rotation_0, Rotation_90, Rotation_180, Rotation_270};

	/**
	 * Allocated once when the class loads; 1024 × 1024 ints take about 4 MB.
	 */
	private static final int[] piBuf = new int[1024 * 1024];
	private static byte[] srcAllocBuffer = null;
	private static int iSrcAllocSize = 0;
	private static byte[] bpKeyCode = null;
	private static int iKeyCodeSize = 0;	

    public FaceRect objRect = new FaceRect();
    public int iWidth = 960;
    public int iHeight = 720;
    public boolean bStartRec = false;
    private eClockwise eCameraAngles = eClockwise.Rotation_0; 
    private int iFeatureSize = 4000;
    private int iFaceMax = 1;
    private static HWFaceLib mInstance = null;
    
    private int iFrameCount = 0;
    private int iCaptureImageCount = 0;
    public boolean bRecIng = true;
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static HWFaceLib getInstance() {
		if (mInstance == null) {
			mInstance = new HWFaceLib();
		}
		return mInstance;
	}
	
    /***************************************************************** 函数名称：InitFaceEngine 
	 ****************************************************************** 函数说明：人脸检测算法初始化
	 ****************************************************************** 输入参数：pHandle，人脸算法引擎句柄
	 ******************************************************************         CameraAngles，摄像头角度
	 ****************************************************************** 输出参数：pHandle
	 ****************************************************************** 返回值  ：成功：启动是否成功，返回HW_OK；错误：返回HW_FAIL；
	 *****************************************************************/
    public int InitFaceEngine(byte[] pHandle, eClockwise CameraAngles, Context context)
    {
    	// The angle is stored before the key check, so it is kept even when initialisation fails.
    	eCameraAngles = CameraAngles;
		int iRet = HW_FAIL;
		// The engine is started only when HWFaceClient reports HW_OK and its key buffer is
		// non-null; otherwise iRet stays HW_FAIL.
		if(HWFaceClient.GetKeyCode() == HW_OK && HWFaceClient.bpKeyCode != null){
			iRet = FacePoseCoreHelper.HwInitFace(HWFaceClient.bpKeyCode,context);
		}
    	// Any non-zero code from HwInitFace is turned into HW_FAIL, so callers only ever see 0 or
    	// -1.
    	if (iRet != HW_OK) {
			iRet = HW_FAIL;
		}
		return iRet;
    }
    
    /***************************************************************** 函数名称：ReleaseFaceEngine 
	 ****************************************************************** 函数说明：人脸检测算法反初始化
	 ****************************************************************** 输入参数：pHandle，人脸算法引擎句柄
	 ****************************************************************** 输出参数：无
	 ****************************************************************** 返回值  ：成功：启动是否成功，返回HW_OK；错误：返回HW_FAIL；
	 *****************************************************************/
	public int ReleaseFaceEngine(byte[] pHandle)
	{
		int Result = HW_FAIL;
		// A zero first byte skips the release and returns HW_FAIL; a null or empty array throws. A
		// non-zero byte returns HwReleaseFace's code unchanged.
		if(pHandle[0] != 0){
			Result = FacePoseCoreHelper.HwReleaseFace();
		}
		return Result;
	}
	
    /**
     * Reads the key file into the static bpKeyCode, sized by available(). A missing file or an I/O
     * error returns HW_FAIL. An empty file returns HW_OK and leaves the earlier bpKeyCode
     * unchanged.
     */
    public int GetKeyCode()
	{
		int nResult = HW_OK;
		FileInputStream in = null;
		try{
		    String strKeyCode = strDataFile2+"/"+strDataFile+"/"+"hwKeyCode.dat";
			
			File dstFile = new File(strKeyCode);//判断是否有数据文件      	
			if(dstFile.exists())//获得数据文件 
			{
			    in = new FileInputStream(strKeyCode);
			    iKeyCodeSize = in.available();
				if(iKeyCodeSize > 0){
					bpKeyCode = new byte[iKeyCodeSize];
					in.read(bpKeyCode);
				}
			}else{
				nResult = HW_FAIL;
			}
			in.close();
		}catch (Exception ex){
			nResult = HW_FAIL;
			
			ex.printStackTrace();
		}
		return nResult;
	}
    /**
     * Creates the directory chain and the key file, then writes the whole pbKeyCode array.
     * iKeyCodeLen only decides whether writing happens, not how many bytes are written. HW_OK is
     * returned only after a successful write; a length of 0 or less leaves the file as it was and
     * returns HW_FAIL.
     */
    public static int CreatInitKeyCodeFile(byte[] pbKeyCode, int iKeyCodeLen)
	{
    	int nResult = HW_FAIL;
		try{//创建本地文件
			
			File file1 = new File(strDataFile2);
			if(!file1.exists())
			{
				// mkdir creates only the last path level, so the parent must be created before the
				// GardanexFeature folder.
				file1.mkdir();
			}
		file1 = new File(strDataFile2+"/"+strDataFile);
			
			if(!file1.exists())
			{
				file1.mkdir();
			}
		
			
			String strFilePath = strDataFile2+"/"+strDataFile+"/"+"hwKeyCode.dat";
			File srcFile = new File(strFilePath);
    	
			if(!srcFile.exists())
			{
				srcFile.createNewFile();
			}
    	
			if(iKeyCodeLen > 0)
			{
				try{
					FileOutputStream out = new FileOutputStream(strFilePath);
					out.write(pbKeyCode);
					out.flush();
					out.close();
					nResult = HW_OK;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
	    }catch (Exception ex) {
	    	nResult = HW_FAIL;
				ex.printStackTrace();
		}
		return nResult;
	}
    @SuppressWarnings("unused")
	private byte[] Int2Bytes(int nSend)
    {
    	byte[] pbTemp = new byte[4];
    	
    	for(int i = 0; i < 4; i++)
    	{
    		// Little-endian order: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
    		pbTemp[i] = (byte)((nSend>>(8*i))&0xFF);
    	}
    	
    	return pbTemp;
    }   
    /**
     * Creates the destination file even when the source is missing. Otherwise it copies the source
     * in one buffer sized by available(). Exceptions are printed and not passed to the caller.
     */
    private void copyDatabase(String strSrcFilePath, String strDstFilePath)
    {
    	try{	
    		File srcFile = new File(strSrcFilePath);
    		File dstFile = new File(strDstFilePath);
    		
    		if(!dstFile.exists())
    		{
    			dstFile.createNewFile();
    		}
    		
    		if(srcFile.exists())
    		{   
    			FileInputStream is = new FileInputStream(srcFile);
    			FileOutputStream fos = new FileOutputStream(dstFile);
    			byte[] srcData = new byte[is.available()];
    			is.read(srcData, 0, is.available());
    			is.close();
    			fos.write(srcData);
    			fos.close();
    		}
    	}catch(Exception e){
    		e.printStackTrace();	
		}
	}
}
