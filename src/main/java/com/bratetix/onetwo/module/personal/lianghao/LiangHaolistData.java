package com.bratetix.onetwo.module.personal.lianghao;

import java.io.Serializable;

/**
 * Carries no data. Only its type matters, as a "list changed" signal.
 */
public class LiangHaolistData implements Serializable {
}
