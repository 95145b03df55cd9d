// Stand-in for the Baidu location SDK class Address.
package com.baidu.location;

public class Address {
    public final String province;
    public final String city;

    public Address(String province, String city) {
        this.province = province;
        this.city = city;
    }
}
