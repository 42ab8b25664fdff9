/*
 * Serializable entry of id, type, title and url, all held as strings.
 */
package com.bratetix.onetwo.pojo.setting;

import java.io.Serializable;

public class QuestionData implements Serializable {
    public String id;
    public String type;
    public String title;
    public String url;
}
