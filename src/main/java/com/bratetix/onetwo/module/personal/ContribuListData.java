/*
 * Empty serializable class with no fields or methods; it carries no data.
 */
package com.bratetix.onetwo.module.personal;

import java.io.Serializable;

public class ContribuListData implements Serializable {
}
