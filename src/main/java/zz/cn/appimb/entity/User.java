/*
 * Login user bean mapped by xUtils to the user table. The seven annotated fields are id, userName,
 * signNum, tempStatus, templatePath, templatePathNet and address. The rest live only in memory,
 * and they still travel whenever the object is Java-serialized, because every field is
 * serializable.
 */
package zz.cn.appimb.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 登录用户；只有加@Column的字段存入数据库
 */
@Table(name = "user")
public class User implements Serializable {
    /**
     * Zero on a new object; with autoGen the database assigns the value on insert, and it is the
     * row identity used for later updates and deletes.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "userName")
    private String userName;
    @Column(name = "signNum")
    private String signNum;
    @Column(name = "tempStatus")
    private String tempStatus;
    @Column(name = "templatePath")
    private String templatePath;
    @Column(name = "templatePathNet")
    private String templatePathNet;

    private String userPassword;
    private String userRole;
    private String userMac;
    private String userGPS_X;
    private String userGPS_Y;
    @Column(name = "address")
    private String address;
    private String userRealName;
    private String userPhone;
    private String userSchool;
    private String templateDate;
    private String templateUrl;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserMac() {
        return userMac;
    }

    public void setUserMac(String userMac) {
        this.userMac = userMac;
    }

    public String getUserGPS_X() {
        return userGPS_X;
    }

    public String getUserGPS_Y() {
        return userGPS_Y;
    }

    public void setUserGPS_X(String userGPS_X) {
        this.userGPS_X = userGPS_X;
    }

    public void setUserGPS_Y(String userGPS_Y) {
        this.userGPS_Y = userGPS_Y;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserSchool() {
        return userSchool;
    }

    public void setUserSchool(String userSchool) {
        this.userSchool = userSchool;
    }

    public String getSignNum() {
        return signNum;
    }

    public void setSignNum(String signNum) {
        this.signNum = signNum;
    }

    public String getTempStatus() {
        return tempStatus;
    }

    public void setTempStatus(String tempStatus) {
        this.tempStatus = tempStatus;
    }

    public void setTemplateDate(String templateDate) {
        this.templateDate = templateDate;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getTemplatePathNet() {
        return templatePathNet;
    }

    public void setTemplatePathNet(String templatePathNet) {
        this.templatePathNet = templatePathNet;
    }
}
