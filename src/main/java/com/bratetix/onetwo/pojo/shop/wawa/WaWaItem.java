/*
 * Serializable list entry holding an item's id, title, cover and price as strings.
 */
package com.bratetix.onetwo.pojo.shop.wawa;

import java.io.Serializable;

public class WaWaItem implements Serializable {
    public String id;
    public String title;
    public String cover;
    public String price;
}
