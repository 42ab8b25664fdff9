package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

/**
 * 用户接受连麦邀请了，需要上麦
 */
public class AgreeLianMaiData implements Serializable {
}
