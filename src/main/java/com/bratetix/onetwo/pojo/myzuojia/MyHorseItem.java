/*
 * Serializable owned entry pairing an int active and an expiration string with a Horse.
 */
package com.bratetix.onetwo.pojo.myzuojia;

import java.io.Serializable;

public class MyHorseItem implements Serializable {
    public String id;
    public int active;
    public String expiration;
    public Horse horse;
}
