/*
 * Empty marker event posted on the EventBus when the address lookup finds no usable address.
 */
package com.bratetix.onetwo.module.shop.wawa.detail;

import java.io.Serializable;

public class NoAddressData implements Serializable {
}
