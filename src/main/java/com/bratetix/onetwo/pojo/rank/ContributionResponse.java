/*
 * Response whose data holds a list of ContributionItem records.
 */
package com.bratetix.onetwo.pojo.rank;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class ContributionResponse extends ResponseResult {
    public ArrayList<ContributionItem> data;
}
