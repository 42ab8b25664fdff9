/*
 * Event posted by MainActivity's network callback; available starts as true.
 */
package com.bratetix.onetwo.module.main;

import java.io.Serializable;

public class NetWorkStatus implements Serializable {
    public boolean available=true;

}
