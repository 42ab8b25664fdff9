package com.bratetix.onetwo.module.game;

import java.io.Serializable;

/**
 * Event posted once the game list has been reloaded.
 */
public class GameListData implements Serializable {
}
