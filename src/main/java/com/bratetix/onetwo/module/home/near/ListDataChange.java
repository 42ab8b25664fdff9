/*
 * Empty event type posted after each live-list request to trigger a redraw.
 */
package com.bratetix.onetwo.module.home.near;

import java.io.Serializable;

public class ListDataChange implements Serializable {

}
