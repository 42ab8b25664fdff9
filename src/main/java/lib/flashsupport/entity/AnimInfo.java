/*
 * Plain holder of one animation's frame count and per-frame layer lists, which FlaPlayer looks up
 * by frame key.
 */
package lib.flashsupport.entity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一段动画: 总帧数和各帧的各层数据(键为帧序号的字符串, 从0开始)
 */
public class AnimInfo {
    public int frameMaxNum;
    public HashMap<String, ArrayList<FrameInfo>> frames;
}
