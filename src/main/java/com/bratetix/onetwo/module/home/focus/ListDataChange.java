/*
 * Empty marker event, posted after every list request ends.
 */
package com.bratetix.onetwo.module.home.focus;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
