/*
 * Reply envelope whose data payload is a single string.
 */
package com.bratetix.onetwo.pojo;

public class StringResponse extends ResponseResult {
    public String data;
}
