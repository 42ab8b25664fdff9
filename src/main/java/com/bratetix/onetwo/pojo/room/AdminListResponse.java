/*
 * Response result whose data field carries a list of Admin entries.
 */
package com.bratetix.onetwo.pojo.room;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class AdminListResponse extends ResponseResult {

    public ArrayList<Admin> data;

}
