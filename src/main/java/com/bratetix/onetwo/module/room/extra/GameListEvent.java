/*
 * Empty Serializable marker class; only its type tells cases apart.
 */
package com.bratetix.onetwo.module.room.extra;

import java.io.Serializable;

public class GameListEvent implements Serializable {
}
