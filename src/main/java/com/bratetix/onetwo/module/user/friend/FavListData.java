/*
 * Declares an empty Serializable class with no fields or methods.
 */
package com.bratetix.onetwo.module.user.friend;

import java.io.Serializable;

public class FavListData implements Serializable {
}
