/*
 * Serializable address record of six plain strings, with the region split into province, city and
 * area.
 */
package com.bratetix.onetwo.pojo.personal;

import java.io.Serializable;

public class AddressDetail implements Serializable{
    public String shouhuo_name;
    public String shouhuo_mobile;
    public String province;
    public String city;
    public String area;
    public String shouhuo_address;
}
