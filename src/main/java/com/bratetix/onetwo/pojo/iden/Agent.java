/*
 * Agent record with user number, user id and nickname, all strings.
 */
package com.bratetix.onetwo.pojo.iden;

import java.io.Serializable;

public class Agent implements Serializable {
    public String usernumber;
    public String userid;
    public String nickname;
}
