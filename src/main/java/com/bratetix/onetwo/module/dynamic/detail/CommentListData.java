/*
 * Empty Serializable type with no fields or behaviour of its own.
 */
package com.bratetix.onetwo.module.dynamic.detail;

import java.io.Serializable;

public class CommentListData implements Serializable {

}
