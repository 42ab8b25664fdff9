/*
 * Event payload posted after save or delete; needClose tells subscribers whether to close.
 */
package com.bratetix.onetwo.module.room.anchor;

import java.io.Serializable;

public class WanEditDoneData implements Serializable {

    public boolean needClose;

}
