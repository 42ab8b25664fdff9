package com.bratetix.onetwo.module.shop.wawa.fnz;

import java.io.Serializable;

/**
 * Empty marker event posted after each banner request finishes, successful or not.
 */
public class AdvDataChange implements Serializable{
    //控制banner的显示与隐藏
}
