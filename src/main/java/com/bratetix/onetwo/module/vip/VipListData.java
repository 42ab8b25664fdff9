/*
 * Empty event type that VipList2Fragment posts when its VIP list request ends.
 */
package com.bratetix.onetwo.module.vip;

import java.io.Serializable;

public class VipListData implements Serializable {
}
