/*
 * Serializable value object with a single public, mutable userid field.
 */
package com.bratetix.onetwo.module.message.event;

import java.io.Serializable;

public class FileReceiveEvent implements Serializable {

    public String userid;

}
