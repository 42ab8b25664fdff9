/*
 * Agent reply: a result string, with the Agent list under content rather than data.
 */
package com.bratetix.onetwo.pojo.iden;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class AgentListResponse extends ResponseResult {
    public String result;
    public ArrayList<Agent> content;
}
