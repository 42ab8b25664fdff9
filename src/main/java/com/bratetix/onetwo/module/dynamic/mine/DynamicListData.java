/*
 * Empty Serializable type, distinct from the list package class sharing its simple name.
 */
package com.bratetix.onetwo.module.dynamic.mine;

import java.io.Serializable;

public class DynamicListData implements Serializable {

}
