package com.bratetix.onetwo.module.home.hot;

import java.io.Serializable;

/**
 * 回到列表顶部
 */
public class HotScrollEvent implements Serializable {
}
