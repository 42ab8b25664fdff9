/*
 * Empty serializable type with no fields or behaviour of its own.
 */
package com.bratetix.onetwo.module.personal.balance;

import java.io.Serializable;

public class BalanceData implements Serializable {
}
