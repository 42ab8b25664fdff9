/*
 * Empty serializable marker that NoticeListActivity posts through EventBus when a notice request
 * finishes.
 */
package com.bratetix.onetwo.module.message.notice;

import java.io.Serializable;

public class NoticeListData implements Serializable {
}
