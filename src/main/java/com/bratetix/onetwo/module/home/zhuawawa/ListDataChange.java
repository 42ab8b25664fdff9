/*
 * An empty serializable event posted once a list request succeeds or fails.
 */
package com.bratetix.onetwo.module.home.zhuawawa;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
