/*
 * Empty event type whose posting signals that the tag query finished.
 */
package com.bratetix.onetwo.module.identity;

import java.io.Serializable;

public class TagListData implements Serializable {
}
