/*
 * Empty Serializable class with no fields or methods.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.tuiguang;

import java.io.Serializable;

public class TuiGuangShouyiRecordListData implements Serializable {
}
