package com.bratetix.live.entity;

/**
 * Room socket sendGiftResult "SFM": a fly message (paid banner across the rooms).
 */
public class SFMInfo extends FlyInfo {
}
