/*
 * Response result with two lists: QuestionData entries in data and QuestionCate categories in
 * cate.
 */
package com.bratetix.onetwo.pojo.setting;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class QuestionListResponse extends ResponseResult {
    public ArrayList<QuestionData> data;
    public ArrayList<QuestionCate> cate;
}
