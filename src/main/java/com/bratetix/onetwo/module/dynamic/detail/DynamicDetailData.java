/*
 * Empty Serializable type that declares no fields, constructors or methods.
 */
package com.bratetix.onetwo.module.dynamic.detail;

import java.io.Serializable;

public class DynamicDetailData implements Serializable {

}
