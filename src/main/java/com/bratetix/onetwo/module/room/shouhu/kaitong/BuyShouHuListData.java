/*
 * Empty serializable event object, posted on EventBus when the guard list finishes loading.
 */
package com.bratetix.onetwo.module.room.shouhu.kaitong;

import java.io.Serializable;

public class BuyShouHuListData implements Serializable {//守护购买
}
