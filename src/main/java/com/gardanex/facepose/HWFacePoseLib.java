/*
 * Wraps the native face engine calls with null checks that return HW_FALSE before any native code
 * runs. It also turns the integer codes written by the eye and pose checks into enum values,
 * handed back through one-element arrays. Init and release pass straight through, and each other
 * call returns the native result once its checks pass. GetFacePos unpacks twelve consecutive ints
 * of a face array into a FacePos.
 */
package com.gardanex.facepose;

public class HWFacePoseLib {
    public static final int HW_OK = 1;
    public static final int HW_FALSE = 0;
    /*初始化*/
    public static int InitFaceEngine() {
        return FacePoseCoreHelper.InitFaceEngine();
    }

    /*反初始化*/
    public static int ReleaseFaceEngine() {
        return FacePoseCoreHelper.ReleaseFaceEngine();
    }

    /*API:人脸检测*/
    public static int FaceDetection(byte[] pbImg, int iWidth, int iHeight, int[] pFacePos) {
        // Only the arrays are checked; width and height are passed to native code exactly as
        // given.
        int result = HW_FALSE;
        if(null == pbImg) {
        	return result;
        }
        if(null == pFacePos) {
        	return result;		
		}
        result = FacePoseCoreHelper.FaceDetection(pbImg, iWidth, iHeight, pFacePos);
        return result;
    }
    
    /*API:多人检测*/
    public static int FaceMultiDetection(byte[] pbImg, int iWidth, int iHeight, int[] pFacePos, int[] pMultiFaceRet) {
        int result = HW_FALSE;
        if(null == pbImg) {
        	return result;
        }
        if(null == pFacePos) {
        	return result;		
		}
		if(null == pMultiFaceRet) {
			return result;
		}
        // The native call writes the face positions into pFacePos and the number of detected faces
        // into pMultiFaceRet.
        result = FacePoseCoreHelper.FaceMultiDetection(pbImg, iWidth, iHeight, pFacePos, pMultiFaceRet);
        return result;
    }
    
    /*API:判断眼睛状态(张开/闭合)*/
    public static int JudgeEyeStatus(byte[] pbImg, int iWidth, int iHeight, int iLeftx, int iLefty, int iRightx, int iRighty, eEyeStatusRule[] eResult) {
        int result = HW_FALSE;
        if(null == pbImg) {
        	return result;
        }
        if(null == eResult) {
        	return result;		
        }       
        // One-slot output array that Java fills with zero, so if the native call writes nothing,
        // code 0 maps to EyeStatus_Open.
        int[] pOut = new int[1];
        result = FacePoseCoreHelper.JudgeEyeStatus(pbImg, iWidth, iHeight, iLeftx, iLefty, iRightx, iRighty, pOut);
        // The mapping runs whatever result the native call returned, so eResult[0] is set even
        // when result signals failure.
        switch (pOut[0]) {
        case 0:
        	eResult[0] = eEyeStatusRule.EyeStatus_Open;
			break;
		case 1:
			eResult[0] = eEyeStatusRule.EyeStatus_Close;
			break;			
		default:
			eResult[0] = eEyeStatusRule.EyeStatus_None;
			break;
		}
        return result;
    }
	
    /*API:判断人脸剖面(正脸/左转/右转/抬头/低头)*/
    public static int JudgeFacePose(byte[] pbImg, int iWidth, int iHeight, int iLeftx, int iLefty, int iRightx, int iRighty, int bStrric, eRrofileRule[] eResult) {
        int result = HW_FALSE;
        if(null == pbImg) {
        	return result;
        }
        if(null == eResult) {
        	return result;		
        }
		// Zero-filled like pOut above, so an untouched slot reads as Rrofile_Front.
		int[] nPoseRet = new int[1];
        // bStrric is passed on unchanged as the native strict-judgement flag.
        result = FacePoseCoreHelper.JudgeFacePose(pbImg, iWidth, iHeight, iLeftx, iLefty, iRightx, iRighty, bStrric, nPoseRet);
        // Codes 0 to 4 map in order to front, left, right, up and down; any other code gives
        // Rrofile_None.
        switch (nPoseRet[0]) {
        case 0:
        	eResult[0] = eRrofileRule.Rrofile_Front;
			break;
		case 1:
			eResult[0] = eRrofileRule.Rrofile_Left;
			break;
		case 2:
			eResult[0] = eRrofileRule.Rrofile_Right;
			break;	
		case 3:
			eResult[0] = eRrofileRule.Rrofile_Up;
			break;
		case 4:
			eResult[0] = eRrofileRule.Rrofile_Down;
			break;
		default:
			eResult[0] = eRrofileRule.Rrofile_None;
        }
        return result;
    }

    public static enum eEyeStatusRule {
    	EyeStatus_Open,
    	EyeStatus_Close,
    	EyeStatus_None,
    }
    
    public static enum eMouthStatusRule {
    	MouthStatus_Open,
    	MouthStatus_Close,
    	MouthStatus_None,
    }

    public static enum eRrofileRule {
    	Rrofile_Front,
    	Rrofile_Left,
    	Rrofile_Right,
    	Rrofile_Up,
    	Rrofile_Down,
    	Rrofile_None,
    }
    
    
    /**
     * Reads twelve ints starting at facePosIndex. For example, index 12 fills nID from slot 12 and
     * nJpgLength from slot 23, so the caller must keep facePosIndex + 11 inside the array.
     */
    public static FacePos GetFacePos(int[] pFacePos, int facePosIndex){
    	FacePos facepos = new FacePos();
    	if (pFacePos == null) {
			return facepos;
		}
    		// An array longer than 192 ints gives the same result as a null array: a FacePos with
    		// every field still zero.
    		if (pFacePos.length<=192) {
    		facepos.nID		= pFacePos[facePosIndex + 0];
    		facepos.nCol	= pFacePos[facePosIndex + 1];			
    		facepos.nRow	= pFacePos[facePosIndex + 2];			
    		facepos.nWidth	= pFacePos[facePosIndex + 3];			
    		facepos.nHeight	= pFacePos[facePosIndex + 4];	
    		facepos.leftx	= pFacePos[facePosIndex + 5];			
    		facepos.lefty	= pFacePos[facePosIndex + 6];			
    		facepos.rightx	= pFacePos[facePosIndex + 7];			
    		facepos.righty	= pFacePos[facePosIndex + 8];
    		facepos.nConfidence	= pFacePos[facePosIndex + 9];
    		facepos.nEncodeType	= pFacePos[facePosIndex + 10];
    		facepos.nJpgLength = pFacePos[facePosIndex + 11];
    	}
    	return facepos;
    }
    
}
