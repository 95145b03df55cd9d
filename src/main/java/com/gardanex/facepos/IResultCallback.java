/*
 * Contract through which the detection view reports a result type, an integer value and a message
 * text.
 */
package com.gardanex.facepos;

public interface IResultCallback {
    void resultCallback(int nResultType, int fVal, String strLog);
}
