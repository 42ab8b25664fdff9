/*
 * Declares an empty serializable type whose instances carry no data.
 */
package com.bratetix.onetwo.module.home.hot;

import java.io.Serializable;

public class AttentToHotEvent implements Serializable {
}
