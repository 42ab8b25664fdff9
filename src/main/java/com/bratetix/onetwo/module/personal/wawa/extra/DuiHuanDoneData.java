/*
 * Serializable type with no fields, so an instance conveys only its type.
 */
package com.bratetix.onetwo.module.personal.wawa.extra;

import java.io.Serializable;

public class DuiHuanDoneData implements Serializable {
}
