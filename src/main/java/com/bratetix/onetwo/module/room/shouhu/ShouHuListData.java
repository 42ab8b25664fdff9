/*
 * Event telling the guard list's subscriber whether the current user is among the room's guards.
 */
package com.bratetix.onetwo.module.room.shouhu;

import java.io.Serializable;

public class ShouHuListData implements Serializable {
    public boolean isGuard;
}
