/*
 * Empty serializable class with no fields, so instances carry no data.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.xingtan;

import java.io.Serializable;

public class XingTanUserListData implements Serializable {

}
