/*
 * Empty event type; posting it makes AddZhuBoTagActivity render its tags.
 */
package com.bratetix.onetwo.module.room.userinfo;

import java.io.Serializable;

public class TagListData implements Serializable {
}
