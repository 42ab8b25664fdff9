/*
 * Serializable holder for a single HBQInfo value.
 */
package com.bratetix.onetwo.module.room;

import com.bratetix.live.entity.HBQInfo;

import java.io.Serializable;

public class RedPackResultData implements Serializable
{
    public HBQInfo hbqInfo;
}
