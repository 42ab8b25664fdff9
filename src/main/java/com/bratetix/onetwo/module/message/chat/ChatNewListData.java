/*
 * Empty serializable type that declares no fields, constructors or methods of its own.
 */
package com.bratetix.onetwo.module.message.chat;

import java.io.Serializable;

public class ChatNewListData implements Serializable {
}
