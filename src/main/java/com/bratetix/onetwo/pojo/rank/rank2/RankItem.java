/*
 * Serializable slim rank entry of five strings, count included, with no nested User objects.
 */
package com.bratetix.onetwo.pojo.rank.rank2;

import java.io.Serializable;

public class RankItem  implements Serializable{
    public String id;
    public String userid;
    public String count;
    public String avatar;
    public String nickname;
}
