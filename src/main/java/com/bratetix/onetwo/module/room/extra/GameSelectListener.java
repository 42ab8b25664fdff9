/*
 * Callback through which GameListDialog reports the game the user tapped.
 */
package com.bratetix.onetwo.module.room.extra;

import com.bratetix.onetwo.pojo.game.GameItem;

public interface GameSelectListener {

    void onGameSelected(GameItem item);

}
