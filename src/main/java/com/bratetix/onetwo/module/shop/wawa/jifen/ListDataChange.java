/*
 * Empty serializable event that the shop fragment posts on EventBus after each goods-list request.
 */
package com.bratetix.onetwo.module.shop.wawa.jifen;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
