/*
 * Serializable option whose balance, rmb and give_balance amounts are strings, plus a boolean
 * select flag that starts false.
 */
package com.bratetix.onetwo.pojo.setting;

import java.io.Serializable;

public class BalanceItem implements Serializable {
    public String balance;
    public String rmb;
    public String give_balance;

    public boolean select;
}
