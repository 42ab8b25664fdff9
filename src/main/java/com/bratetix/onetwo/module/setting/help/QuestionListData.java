package com.bratetix.onetwo.module.setting.help;

import java.io.Serializable;

/**
 * 问题列表改变
 */
public class QuestionListData implements Serializable {
}
