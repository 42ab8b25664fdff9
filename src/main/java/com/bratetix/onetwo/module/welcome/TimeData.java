/*
 * Event payload carrying the remaining countdown seconds, as text, for the skip label.
 */
package com.bratetix.onetwo.module.welcome;

import java.io.Serializable;

public class TimeData implements Serializable {
    public String time;
}
