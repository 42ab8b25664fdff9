package com.bratetix.onetwo.module.personal.record.charge;

import java.io.Serializable;

/**
 * 充值记录列表刷新事件
 */
public class ChargeListData implements Serializable {
}
