/*
 * Empty serializable event posted after each nickname lookup finishes.
 */
package com.bratetix.onetwo.module.zuojia;

import java.io.Serializable;

public class UserInfoData implements Serializable{
}
