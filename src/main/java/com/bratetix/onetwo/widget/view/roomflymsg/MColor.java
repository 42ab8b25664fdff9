/*
 * Serializable record pairing a start and end int with a color string.
 */
package com.bratetix.onetwo.widget.view.roomflymsg;

import java.io.Serializable;

public class MColor implements Serializable {
    public int start;
    public int end;
    public String color;
}
