/*
 * Serializable holder of three public strings: showid, msg and roompwd.
 */
package com.bratetix.onetwo.module.room.anchor;

import java.io.Serializable;

public class StartShowResult implements Serializable {
    public String showid;
    public String msg;

    public String roompwd;

}
