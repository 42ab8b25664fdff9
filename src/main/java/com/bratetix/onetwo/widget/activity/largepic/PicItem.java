/*
 * Serializable picture entry holding a large-image address and a thumbnail address, passed between
 * screens.
 */
package com.bratetix.onetwo.widget.activity.largepic;

import java.io.Serializable;

public class PicItem implements Serializable {

    public String large;// 大图地址
    public String thum;

}
