/*
 * An empty serializable type with no fields or behavior.
 */
package com.bratetix.onetwo.module.home.newperson;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
