/*
 * Empty serializable type with no fields; the fragment posts one instance through EventBus to
 * signal that a list fetch has finished.
 */
package com.bratetix.onetwo.module.personal.wawa;

import java.io.Serializable;

public class FaHuoListData implements Serializable {

}
