/*
 * Empty event posted after each notice request to trigger a list refresh.
 */
package com.bratetix.onetwo.module.message.sys;

import java.io.Serializable;

public class SysListListData implements Serializable {
}
