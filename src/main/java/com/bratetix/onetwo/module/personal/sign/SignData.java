/*
 * An empty event type; posting it makes subscribers refresh their sign-in display.
 */
package com.bratetix.onetwo.module.personal.sign;

import java.io.Serializable;

public class SignData implements Serializable {
}
