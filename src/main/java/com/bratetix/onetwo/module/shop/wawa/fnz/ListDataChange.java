package com.bratetix.onetwo.module.shop.wawa.fnz;

import java.io.Serializable;

/**
 * Empty marker event posted after every goods-list request ends, whatever its outcome.
 */
public class ListDataChange implements Serializable {
    //获得数据后的消息，因为获取的时候是维护的同一个ArrayList，所以可以确保数据是最新的
}
