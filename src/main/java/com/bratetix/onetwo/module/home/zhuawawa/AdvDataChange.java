/*
 * An empty serializable event the fragment posts once a banner request finishes.
 */
package com.bratetix.onetwo.module.home.zhuawawa;

import java.io.Serializable;

public class AdvDataChange implements Serializable {
}
