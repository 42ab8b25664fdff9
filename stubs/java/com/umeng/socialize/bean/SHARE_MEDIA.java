/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * Only the members the app calls are written.
 */
package com.umeng.socialize.bean;

/**
 * The platforms the app signs in with and shares to.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA
}
