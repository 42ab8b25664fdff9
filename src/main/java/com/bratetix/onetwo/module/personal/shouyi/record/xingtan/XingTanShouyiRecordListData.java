/*
 * Empty marker event posted on EventBus after each records query.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.xingtan;

import java.io.Serializable;

public class XingTanShouyiRecordListData implements Serializable {

}
