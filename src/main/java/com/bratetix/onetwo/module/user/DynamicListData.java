/*
 * Declares an empty Serializable class with no fields or methods.
 */
package com.bratetix.onetwo.module.user;

import java.io.Serializable;

public class DynamicListData implements Serializable {
}
