/*
 * Empty serializable event posted after each horse list request finishes.
 */
package com.bratetix.onetwo.module.zuojia;

import java.io.Serializable;

public class ZuoJiaListData implements Serializable{
}
