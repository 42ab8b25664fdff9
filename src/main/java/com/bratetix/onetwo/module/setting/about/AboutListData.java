package com.bratetix.onetwo.module.setting.about;

import java.io.Serializable;

/**
 * 列表刷新数据通知
 */

public class AboutListData implements Serializable {
}
