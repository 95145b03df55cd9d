/*
 * Serializable bean of nine String fields with plain getters and setters; every field starts null
 * and the setters accept any value, null included. No serialVersionUID is declared, so the default
 * one is computed from the class shape and changes whenever fields are added or removed.
 */
package zz.cn.appimb.entity;

import java.io.Serializable;

/**
 * 抽检通知及本次考勤
 */
public class Attendance implements Serializable {
    private String noticeId;
    private String noticeDate;
    private String noticeTitle;
    private String noticeType;
    /**
     * Holds the raw status string; nothing here checks its format.
     */
    private String noticeStatus;
    private String operationType;
    /**
     * Separate from ImbApplication.certNumber; setting one does not touch the other.
     */
    private String certNumber;
    private String noticeResult;
    private String errorMsg;

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getNoticeDate() {
        return noticeDate;
    }

    public void setNoticeDate(String noticeDate) {
        this.noticeDate = noticeDate;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getNoticeStatus() {
        return noticeStatus;
    }

    public void setNoticeStatus(String noticeStatus) {
        this.noticeStatus = noticeStatus;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getCertNumber() {
        return certNumber;
    }

    public void setCertNumber(String certNumber) {
        this.certNumber = certNumber;
    }

    public String getNoticeResult() {
        return noticeResult;
    }

    public void setNoticeResult(String noticeResult) {
        this.noticeResult = noticeResult;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
