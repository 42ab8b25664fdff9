/*
 * Response whose data holds one AddressDetail rather than a list.
 */
package com.bratetix.onetwo.pojo.personal;

import com.bratetix.onetwo.pojo.ResponseResult;

public class AddressResponse extends ResponseResult {
    public AddressDetail data;
}
