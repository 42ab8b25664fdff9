/*
 * Serializable holder for a single string, pwd, with no behavior.
 */
package com.bratetix.onetwo.module.room.anchor;

import java.io.Serializable;

public class PwdShowData implements Serializable {

    public String pwd;

}
