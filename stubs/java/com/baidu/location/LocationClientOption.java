// Stand-in for the Baidu location SDK class LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";
    int scanSpan;
    boolean isNeedAddress;
    boolean isNeedLocationPoiList;

    // Coordinates are handed on as the device reports them; the type is only recorded.
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    // Below 1000 ms: one fix per start().
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }
}
