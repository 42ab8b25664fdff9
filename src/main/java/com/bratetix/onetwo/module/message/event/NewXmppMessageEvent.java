/*
 * Serializable value object whose public remoteid string is set by its constructor.
 */
package com.bratetix.onetwo.module.message.event;

import java.io.Serializable;

public class NewXmppMessageEvent implements Serializable {
    public NewXmppMessageEvent(String remoteid) {
        this.remoteid = remoteid;
    }

    public String remoteid;

}
