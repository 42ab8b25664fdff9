package com.bratetix.onetwo.module.room.extra;

/**
 * One point of a finger move on the room's touch layer: where it was and when (ms).
 */
public class Touch {
    public float x;
    public float y;
    public long time;

    public Touch(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }
}
