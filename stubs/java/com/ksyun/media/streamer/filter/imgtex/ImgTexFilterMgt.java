/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of video filters on a streamer's camera path.
 */
public class ImgTexFilterMgt {

    private final List<ImgFilterBase> filters = new ArrayList<>();

    /**
     * Puts a built-in filter, chosen by its type, in place of the chain. Every type gives the
     * stand-in's one beauty filter.
     */
    public void setFilter(GLRender render, int type) {
        filters.clear();
        filters.add(new ImgFilterBase());
    }

    /** Puts the given filter in place of the chain; null clears it. */
    public void setFilter(ImgFilterBase filter) {
        filters.clear();
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<ImgFilterBase> getFilter() {
        return filters;
    }
}
