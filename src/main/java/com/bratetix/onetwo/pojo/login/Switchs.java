/*
 * Serializable set of three string flags, held by User in its switchs field.
 */
package com.bratetix.onetwo.pojo.login;

import java.io.Serializable;

public class Switchs implements Serializable{
    public String im_public_letter_on;
    public String push_on;
    public String push_live_on;
}
