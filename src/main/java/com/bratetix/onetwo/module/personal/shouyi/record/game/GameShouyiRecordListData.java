/*
 * Empty marker event whose type routes posts to GameShouyiRecordActivity.onRecordsChange.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.game;

import java.io.Serializable;

public class GameShouyiRecordListData implements Serializable {

    public GameShouyiRecordListData() {
    }
}
