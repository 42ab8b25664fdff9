/*
 * Empty Serializable type declaring nothing beyond what Java supplies by default.
 */
package com.bratetix.onetwo.module.dynamic.list;

import java.io.Serializable;

public class TagListData implements Serializable {

}
