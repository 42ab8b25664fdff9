package com.bratetix.onetwo.wxapi;

import java.io.Serializable;

/**
 * Posted on EventBus when a WeChat payment ends: success only when WeChat reports the order paid.
 */
public class WXPayData implements Serializable {
    public boolean success;
}
