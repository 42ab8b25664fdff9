/*
 * Empty Serializable type, separate from the same-named class in the mine package.
 */
package com.bratetix.onetwo.module.dynamic.list;

import java.io.Serializable;

public class DynamicListData implements Serializable {

}
