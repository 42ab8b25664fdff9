/*
 * Empty serializable class whose instances serve only as event-bus signals that a district search
 * finished.
 */
package com.bratetix.onetwo.module.personal.shouhuoaddress;

import java.io.Serializable;

public class AMapQueryData implements Serializable {
}
