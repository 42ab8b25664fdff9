/*
 * Empty serializable type that declares no fields or methods.
 */
package com.bratetix.onetwo.module.user.search;

import java.io.Serializable;

public class SearchKeyListData implements Serializable {
}
