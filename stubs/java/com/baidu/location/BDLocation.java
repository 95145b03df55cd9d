// Stand-in for the Baidu location SDK class BDLocation.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final String addrStr;
    private final Address address;
    private final List<Poi> poiList;

    /**
     * The fields are final and set only by this constructor, unlike the Baidu SDK class, whose
     * values are set through setters.
     */
    public BDLocation(int locType, double latitude, double longitude, float radius,
                      String addrStr, Address address, List<Poi> poiList) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.addrStr = addrStr;
        this.address = address;
        this.poiList = poiList;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public Address getAddress() {
        return address;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
