/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.util.gles;

/**
 * The streamer's GL renderer, which the built-in filters draw with. The stand-in draws nothing.
 */
public class GLRender {
}
