/*
 * Upload reply carrying url, http_address and file strings.
 */
package com.bratetix.onetwo.pojo.file;

import com.bratetix.onetwo.pojo.ResponseResult;

public class UpLoadFileResponse extends ResponseResult {

    public String url;
    public String http_address;
    public String file;
}
