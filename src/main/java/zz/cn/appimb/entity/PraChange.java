/*
 * Data record of seventeen string fields, read from JSON keys of the same names, covering IDs, a
 * person, old and new address and unit pairs, a note, a date and five audit fields. Each field
 * starts as null. The JSON constructor copies the fields in order, and getters and setters expose
 * them afterwards. Unlike AttenStudent, it does not implement Serializable.
 */
package zz.cn.appimb.entity;

import org.json.JSONObject;

public class PraChange {
    /**
     * Fields default to null rather than "", so callers must null-check values from the
     * no-argument constructor or from a parse that stopped early.
     */
    private String ID = null;
    private String FID = null;
    private String vPraSchoolID = null;
    private String vPraSchoolName = null;
    private String vPraCertNumber = null;
    private String vPraName = null;
    private String vPraOldAddress = null;
    private String vPraOldUnit = null;
    /**
     * The old and new address and unit values sit side by side, and nothing here checks that they
     * differ.
     */
    private String vPraNewAddress = null;
    private String vPraNewUnit = null;
    private String vPraNote = null;
    private String dPraDate = null;
    private String iPraAuditStatus = null;
    private String iPraAuditPerson = null;
    private String dPraAuditTime = null;
    private String iPraAuditResult = null;
    private String vPraAuditReason = null;

    public PraChange(){}

    public PraChange(JSONObject obj) {
        // Reads seventeen keys in order, and the first missing key throws, leaving every later
        // field null. Example: if dPraDate is absent, ID through vPraNote are filled, while
        // dPraDate and the five audit fields stay null.
        try {
            ID = obj.getString("ID");
            FID = obj.getString("FID");
            vPraSchoolID = obj.getString("vPraSchoolID");
            vPraSchoolName = obj.getString("vPraSchoolName");
            vPraCertNumber = obj.getString("vPraCertNumber");
            vPraName = obj.getString("vPraName");
            vPraOldAddress = obj.getString("vPraOldAddress");
            vPraOldUnit = obj.getString("vPraOldUnit");
            vPraNewAddress = obj.getString("vPraNewAddress");
            vPraNewUnit = obj.getString("vPraNewUnit");
            vPraNote = obj.getString("vPraNote");
            dPraDate = obj.getString("dPraDate");
            // The audit and date values are stored as raw text; getString turns a numeric JSON
            // value such as 1 into "1".
            iPraAuditStatus = obj.getString("iPraAuditStatus");
            iPraAuditPerson = obj.getString("iPraAuditPerson");
            dPraAuditTime = obj.getString("dPraAuditTime");
            iPraAuditResult = obj.getString("iPraAuditResult");
            vPraAuditReason = obj.getString("vPraAuditReason");

        } catch (Exception e) {
            // Only printed; the object keeps whatever fields were read before the failure.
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

    public String getvPraOldAddress() {
        return vPraOldAddress;
    }

    public void setvPraOldAddress(String vPraOldAddress) {
        this.vPraOldAddress = vPraOldAddress;
    }

    public String getvPraOldUnit() {
        return vPraOldUnit;
    }

    public void setvPraOldUnit(String vPraOldUnit) {
        this.vPraOldUnit = vPraOldUnit;
    }

    public String getvPraNewAddress() {
        return vPraNewAddress;
    }

    public void setvPraNewAddress(String vPraNewAddress) {
        this.vPraNewAddress = vPraNewAddress;
    }

    public String getvPraNewUnit() {
        return vPraNewUnit;
    }

    public void setvPraNewUnit(String vPraNewUnit) {
        this.vPraNewUnit = vPraNewUnit;
    }

    public String getvPraNote() {
        return vPraNote;
    }

    public void setvPraNote(String vPraNote) {
        this.vPraNote = vPraNote;
    }

    public String getdPraDate() {
        return dPraDate;
    }

    public void setdPraDate(String dPraDate) {
        this.dPraDate = dPraDate;
    }

    /**
     * Returns the audit status text as read, or null if the parse stopped earlier or no JSON was
     * given.
     */
    public String getiPraAuditStatus() {
        return iPraAuditStatus;
    }

    public void setiPraAuditStatus(String iPraAuditStatus) {
        this.iPraAuditStatus = iPraAuditStatus;
    }

    public String getiPraAuditPerson() {
        return iPraAuditPerson;
    }

    public void setiPraAuditPerson(String iPraAuditPerson) {
        this.iPraAuditPerson = iPraAuditPerson;
    }

    public String getdPraAuditTime() {
        return dPraAuditTime;
    }

    public void setdPraAuditTime(String dPraAuditTime) {
        this.dPraAuditTime = dPraAuditTime;
    }

    public String getiPraAuditResult() {
        return iPraAuditResult;
    }

    public void setiPraAuditResult(String iPraAuditResult) {
        this.iPraAuditResult = iPraAuditResult;
    }

    public String getvPraAuditReason() {
        return vPraAuditReason;
    }

    /**
     * Like every setter here, it assigns the value as given, including null.
     */
    public void setvPraAuditReason(String vPraAuditReason) {
        this.vPraAuditReason = vPraAuditReason;
    }
}
