/*
 * Tag with an id, display name and image reference, all strings.
 */
package com.bratetix.onetwo.pojo.common;

import java.io.Serializable;

public class TagItem implements Serializable {
    public String id;
    public String name;
    public String img;
}
