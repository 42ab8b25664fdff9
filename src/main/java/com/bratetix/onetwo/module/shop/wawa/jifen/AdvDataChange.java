/*
 * Empty serializable event that the shop fragment posts on EventBus after each banner request.
 */
package com.bratetix.onetwo.module.shop.wawa.jifen;

import java.io.Serializable;

public class AdvDataChange implements Serializable {
}
