/*
 * Serializable category made of a cateid and a name, both strings.
 */
package com.bratetix.onetwo.pojo.setting;

import java.io.Serializable;

public class QuestionCate implements Serializable {
    public String cateid;
    public String name;
}
