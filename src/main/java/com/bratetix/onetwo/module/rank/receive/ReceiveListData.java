/*
 * Empty serializable marker; the rank fragment posts one instance to trigger a list redraw.
 */
package com.bratetix.onetwo.module.rank.receive;

import java.io.Serializable;

public class ReceiveListData  implements Serializable {

    public ReceiveListData() {
    }

}
