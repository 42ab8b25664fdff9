/*
 * Serializable search filters that SearchResultActivity reads from the "searchkey" extra.
 */
package com.bratetix.onetwo.module.user.search;

import java.io.Serializable;

public class SearchParams implements Serializable {
    public String city;
    public String age;
    public String time;
    public String star;
    public String gender;
}
