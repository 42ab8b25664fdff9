/*
 * Holds one countdown value, as text, posted on EventBus during registration.
 */
package com.bratetix.onetwo.module.login;

import java.io.Serializable;

public class SendCodeTimeData implements Serializable {
    public String time;
}
