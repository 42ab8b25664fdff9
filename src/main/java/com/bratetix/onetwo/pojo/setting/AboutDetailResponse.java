/*
 * Response result whose data field carries a list of AboutItem entries.
 */
package com.bratetix.onetwo.pojo.setting;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class AboutDetailResponse extends ResponseResult {
    public ArrayList<AboutItem> data;
}
