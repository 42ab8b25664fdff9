/*
 * Serializable settings for one queued animation: file paths, scale, repeat count and sound.
 */
package com.bratetix.onetwo.widget.view.roomlux;

import java.io.Serializable;

public class LuxGift implements Serializable {
    public String plist;  //plist文件的位置
    public String flajson;
    public float scale;
    public int repeat;    //重复次数

    public String mp3;
}
