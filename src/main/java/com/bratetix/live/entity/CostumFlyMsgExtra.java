package com.bratetix.live.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The look of a fly banner, parsed by Gson from every room frame (a frame without these keys
 * leaves them null). Numbers come as strings: text size, colour and coloured ranges, paddings,
 * the 9-patch insets (keys "9l", "9t", "9r", "9b", set by hand as Java names can't start with
 * a digit), vertical position, avatar size and margins, stay time, and the room a tap on the
 * banner skips to.
 */
public class CostumFlyMsgExtra implements Serializable {
    private String bg;
    private String color;
    private String size;
    private String sizeTop;
    private String pl;
    private String pr;
    private ArrayList<Colorz> colors;
    private String pos;
    private String asize;
    private String aleft;
    private String atop;
    private String staytime;
    private String skiproomnumber;
    private String nl;
    private String nt;
    private String nr;
    private String nb;

    public String getBg() {
        return bg;
    }

    public String getColor() {
        return color;
    }

    public String getSize() {
        return size;
    }

    public String getSizeTop() {
        return sizeTop;
    }

    public String getPl() {
        return pl;
    }

    public String getPr() {
        return pr;
    }

    public ArrayList<Colorz> getColors() {
        return colors;
    }

    public String getPos() {
        return pos;
    }

    public String getAsize() {
        return asize;
    }

    public String getAleft() {
        return aleft;
    }

    public String getAtop() {
        return atop;
    }

    public String getStaytime() {
        return staytime;
    }

    public String getSkiproomnumber() {
        return skiproomnumber;
    }

    public void setSkiproomnumber(String skiproomnumber) {
        this.skiproomnumber = skiproomnumber;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public String getNt() {
        return nt;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public String getNr() {
        return nr;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public String getNb() {
        return nb;
    }

    public void setNb(String nb) {
        this.nb = nb;
    }

    /**
     * Colour of the text from index start to end (strings of ints).
     */
    public static class Colorz implements Serializable {
        private String color;
        private String start;
        private String end;

        public String getColor() {
            return color;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }
}
