package com.bratetix.live.entity;

/**
 * Room socket "announce" "SAN": a service-wide announcement banner.
 */
public class SANInfo extends FlyInfo {
}
