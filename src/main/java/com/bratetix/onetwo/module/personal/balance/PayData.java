/*
 * An empty Serializable type declared in the balance package.
 */
package com.bratetix.onetwo.module.personal.balance;

import java.io.Serializable;

public class PayData implements Serializable {
}
