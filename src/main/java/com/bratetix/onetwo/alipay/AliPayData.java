package com.bratetix.onetwo.alipay;

import java.io.Serializable;

/**
 * Posted on EventBus when an Alipay payment ends: success only when Alipay reports the order paid.
 */
public class AliPayData implements Serializable {
    public boolean success;
}
