/*
 * Empty Serializable type with no state, so its instances carry no data.
 */
package com.bratetix.onetwo.module.dynamic.list;

import java.io.Serializable;

public class ScrollDynamicTop implements Serializable {
}
