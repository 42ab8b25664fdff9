package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * 直播间收到 我 的连麦会话内容了
 */
public class ReceiveWanData implements Serializable {
}
