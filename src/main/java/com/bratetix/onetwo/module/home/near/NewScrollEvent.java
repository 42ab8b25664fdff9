/*
 * Empty EventBus event that makes NearInHomeFragment scroll its list to the top.
 */
package com.bratetix.onetwo.module.home.near;

import java.io.Serializable;

public class NewScrollEvent implements Serializable {
}
