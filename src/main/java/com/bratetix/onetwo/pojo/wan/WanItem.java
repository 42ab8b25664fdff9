/*
 * Serializable entry with id, money, title and introduction text, all stored as strings.
 */
package com.bratetix.onetwo.pojo.wan;

import java.io.Serializable;

public class WanItem implements Serializable {
    public String id;
    public String money;
    public String title;
    public String introduce;
}
