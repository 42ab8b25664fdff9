package com.bratetix.onetwo.module.personal.shouyi.record;

import java.io.Serializable;

/**
 * Has no fields. Posting an instance tells DuiHuanRecordActivity that mRecords has changed.
 */
public class DuiHuanListData implements Serializable{

    public DuiHuanListData() {
    }
}
