/*
 * Reply whose data holds the list of GameItem entries.
 */
package com.bratetix.onetwo.pojo.game;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class GameListResponse extends ResponseResult {
    public ArrayList<GameItem> data;
}
