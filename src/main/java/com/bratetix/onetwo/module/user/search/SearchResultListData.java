/*
 * Empty marker event; posting it makes SearchResultActivity redraw its list.
 */
package com.bratetix.onetwo.module.user.search;

import java.io.Serializable;

public class SearchResultListData implements Serializable {
}
