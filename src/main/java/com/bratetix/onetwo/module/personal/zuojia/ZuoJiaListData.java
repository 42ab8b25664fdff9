/*
 * Empty marker event; posting it makes MyZuoJiaActivity redraw its horse list.
 */
package com.bratetix.onetwo.module.personal.zuojia;

import java.io.Serializable;

public class ZuoJiaListData implements Serializable {
}
