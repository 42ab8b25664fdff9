/*
 * Reply envelope whose data payload is a single int.
 */
package com.bratetix.onetwo.pojo;

public class IntResponse extends ResponseResult {
    public int data;
}
