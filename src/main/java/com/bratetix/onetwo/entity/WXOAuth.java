/*
 * Holds a nickname and a canChange flag, both public.
 */
package com.bratetix.onetwo.entity;

import java.io.Serializable;

public class WXOAuth implements Serializable {
    public boolean canChange;
    public String nick;
}
