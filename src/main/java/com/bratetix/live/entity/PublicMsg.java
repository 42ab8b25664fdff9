/*
 * Plain serializable holder for one chat line's seven string fields, stored and returned unchanged
 * with no parsing or checks.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "getMessage": a public chat line. toname is "ALL" for the whole room; img/imgh
 * are the sender's custom badge and its width-to-height ratio.
 */
public class PublicMsg implements Serializable {
    /**
     * Raw text; the class itself gives "ALL" no special handling.
     */
    private String toname;
    private String content;
    private String fromid;
    private String fromname;
    /**
     * The level arrives as a string, not a number, so converting it is left to whoever reads it.
     */
    private String fromlevel;
    private String img;
    /**
     * The ratio is kept as text too, so a reader must parse it and handle null or empty before
     * sizing the badge.
     */
    private String imgh;

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getFromlevel() {
        return fromlevel;
    }

    public void setFromlevel(String fromlevel) {
        this.fromlevel = fromlevel;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgh() {
        return imgh;
    }

    public void setImgh(String imgh) {
        this.imgh = imgh;
    }
}
