/*
 * Item detail record whose images field packs several entries into one semicolon-separated string,
 * which is unpacked on demand.
 */
package com.bratetix.onetwo.pojo.shop.wawa;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class WaWaDetail implements Serializable
{
    public String id;
    public String title;
    public String subtitle;
    public String cover;
    public String images;
    public String category;
    public String price;
    public String current;
    public String ordernum;
    public String description;
    public String status;
    public String addtime;


    /**
     * Returns null, not an empty list, when images is null or empty; otherwise it splits on
     * semicolons, so "a.jpg;b.jpg;" gives [a.jpg, b.jpg] because split drops trailing empty
     * pieces.
     */
    public ArrayList<String> getImgs()
    {
        ArrayList<String> imgs = null;
        if (TextUtils.isEmpty(images))
        {
            return imgs;
        }
        String[] strings = images.split(";");
        imgs = new ArrayList<>();
        for (String s : strings)
        {
            imgs.add(s);
        }
        return imgs;
    }
}
