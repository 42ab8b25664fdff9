/*
 * Response wrapper that carries a single item detail in its data field.
 */
package com.bratetix.onetwo.pojo.shop.wawa;

import com.bratetix.onetwo.pojo.ResponseResult;

public class WaWaDetailResponse extends ResponseResult {
    public WaWaDetail data;
}
