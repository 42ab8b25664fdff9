/*
 * Empty serializable type with no fields; its instances carry no data.
 */
package com.bratetix.onetwo.module.personal.wawa;

import java.io.Serializable;

public class MyAddressData implements Serializable {
}
