/*
 * Holds twelve ints for one face, which HWFacePoseLib.GetFacePos copies in order from consecutive
 * slots of a face array.
 */
package com.gardanex.facepose;

public class FacePos {
    public int nID;
    public int nCol;
    public int nRow;
    public int nWidth;
    public int nHeight;
    public int leftx;
    public int lefty;
    public int rightx;
    public int righty;
    public int nConfidence;
    public int nEncodeType;
    public int nJpgLength;
}
