/*
 * Empty marker event posted when the push switch must be reverted.
 */
package com.bratetix.onetwo.module.setting;

import java.io.Serializable;

public class PushToggleData implements Serializable {

}
