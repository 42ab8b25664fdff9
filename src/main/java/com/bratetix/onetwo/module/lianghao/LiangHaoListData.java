/*
 * Empty Serializable type with no fields, so its instances carry no data.
 */
package com.bratetix.onetwo.module.lianghao;

import java.io.Serializable;

public class LiangHaoListData implements Serializable {
}
