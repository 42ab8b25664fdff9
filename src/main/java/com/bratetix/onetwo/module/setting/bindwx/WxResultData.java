/*
 * Holds the message text passed from WeChat bind outcomes to the tip.
 */
package com.bratetix.onetwo.module.setting.bindwx;

import java.io.Serializable;

public class WxResultData implements Serializable {
    public String info;
}
