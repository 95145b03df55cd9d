/*
 * Serializable record of one student entry with fourteen string fields, each defaulting to an
 * empty string. The JSON constructor fills the fields from keys of the same names, and getters and
 * setters give plain access after that. Being Serializable lets the record be put into an Intent
 * or Bundle.
 */
package zz.cn.appimb.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class AttenStudent implements Serializable {
    /**
     * Each field starts as "", so a record from the no-argument constructor or from an interrupted
     * parse returns "" rather than null.
     */
    private String ID = "";
    private String FID = "";
    private String vPraSchoolID = "";
    private String vPraSchoolName = "";
    private String vPraCertNumber = "";
    private String vPraName = "";
    private String vPraGrade = "";
    private String vPraClass = "";
    private String vPraAddress = "";
    private String vPraUnit = "";
    private String vPraTeacher = "";
    private String vPraLink = "";
    private String vPraGPSX = "";
    private String vPraGPSY = "";

    public AttenStudent() {
    }

    public AttenStudent(JSONObject obj) {
        // Keys are read in declaration order, and getString throws at the first missing key;
        // fields read before it keep their values and the rest stay "". Example: without
        // vPraGrade, ID through vPraName are filled and vPraGrade onward remain "".
        try {

            // getString turns a non-string JSON value into its text, so a numeric ID such as 12 is
            // stored as "12".
            ID = obj.getString("ID");
            FID = obj.getString("FID");
            vPraSchoolID = obj.getString("vPraSchoolID");
            vPraSchoolName = obj.getString("vPraSchoolName");
            vPraCertNumber = obj.getString("vPraCertNumber");
            vPraName = obj.getString("vPraName");
            vPraGrade = obj.getString("vPraGrade");
            vPraClass = obj.getString("vPraClass");
            vPraAddress = obj.getString("vPraAddress");
            vPraUnit = obj.getString("vPraUnit");
            vPraTeacher = obj.getString("vPraTeacher");
            vPraLink = obj.getString("vPraLink");
            vPraGPSX = obj.getString("vPraGPSX");
            vPraGPSY = obj.getString("vPraGPSY");


        } catch (Exception e) {
            // The exception is only printed, so the object is still built, possibly only partly
            // filled.
            e.printStackTrace();
        }
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getFID() {
        return FID;
    }

    public void setFID(String FID) {
        this.FID = FID;
    }

    public String getvPraSchoolID() {
        return vPraSchoolID;
    }

    public void setvPraSchoolID(String vPraSchoolID) {
        this.vPraSchoolID = vPraSchoolID;
    }

    public String getvPraSchoolName() {
        return vPraSchoolName;
    }

    public void setvPraSchoolName(String vPraSchoolName) {
        this.vPraSchoolName = vPraSchoolName;
    }

    public String getvPraCertNumber() {
        return vPraCertNumber;
    }

    public void setvPraCertNumber(String vPraCertNumber) {
        this.vPraCertNumber = vPraCertNumber;
    }

    public String getvPraName() {
        return vPraName;
    }

    public void setvPraName(String vPraName) {
        this.vPraName = vPraName;
    }

    public String getvPraGrade() {
        return vPraGrade;
    }

    public void setvPraGrade(String vPraGrade) {
        this.vPraGrade = vPraGrade;
    }

    public String getvPraClass() {
        return vPraClass;
    }

    public void setvPraClass(String vPraClass) {
        this.vPraClass = vPraClass;
    }

    public String getvPraAddress() {
        return vPraAddress;
    }

    public void setvPraAddress(String vPraAddress) {
        this.vPraAddress = vPraAddress;
    }

    public String getvPraUnit() {
        return vPraUnit;
    }

    public void setvPraUnit(String vPraUnit) {
        this.vPraUnit = vPraUnit;
    }

    public String getvPraTeacher() {
        return vPraTeacher;
    }

    public void setvPraTeacher(String vPraTeacher) {
        this.vPraTeacher = vPraTeacher;
    }

    public String getvPraLink() {
        return vPraLink;
    }

    public void setvPraLink(String vPraLink) {
        this.vPraLink = vPraLink;
    }

    /**
     * vPraGPSX is kept as the text received; any numeric use needs parsing by the caller.
     */
    public String getvPraGPSX() {
        return vPraGPSX;
    }

    public void setvPraGPSX(String vPraGPSX) {
        this.vPraGPSX = vPraGPSX;
    }

    public String getvPraGPSY() {
        return vPraGPSY;
    }

    public void setvPraGPSY(String vPraGPSY) {
        this.vPraGPSY = vPraGPSY;
    }


}
