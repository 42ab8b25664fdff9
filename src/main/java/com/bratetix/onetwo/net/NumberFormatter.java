/*
 * Shortens counts given as digit strings into Chinese unit forms, choosing the unit by string
 * length rather than value and formatting the quotient with the pattern 0.00. An empty or null
 * string becomes "0", and a string that Long.parseLong rejects is returned unchanged.
 */
package com.bratetix.onetwo.net;

import android.text.TextUtils;

import lib.util.NumberUtil;

/**
 * 数字转换器
 */
public class NumberFormatter {
    /**
     * Nine or more characters divide by 10^8 with 亿, five to eight by 10^4 with 万, and four or
     * fewer stay as given; e.g. "125000" has six characters, so it becomes 12.5 before formatting
     * and the 万 suffix.
     */
    public static final String formatNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "0";
        } else {
            // A leading '-' or zero counts toward the length, so "-1234" is divided although its
            // magnitude has four digits.
            if (str.length() > 8) {
                try {
                    double num = Long.parseLong(str);
                    num = num / 100000000;
                    str = NumberUtil.format(num, "0.00");
                    str = str + "亿";
                } catch (Exception e) {
                }
            } else {
                if (str.length() > 4) {
                    //转万
                    try {
                        double num = Long.parseLong(str);
                        num = num / 10000;
                        str = NumberUtil.format(num, "0.00");
                        str = str + "万";
                    } catch (Exception e) {
                    }
                }
            }
        }
        return str;
    }

    /**
     * Same rules but seven or eight characters divide by 10^6 with 百万, so five- and six-character
     * strings stay unchanged; e.g. "2500000" becomes 2.5 before formatting.
     */
    public static final String formatNumberMillion(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "0";
        } else {
            if (str.length() > 8) {
                try {
                    double num = Long.parseLong(str);
                    num = num / 100000000;
                    str = NumberUtil.format(num, "0.00");
                    str = str + "亿";
                } catch (Exception e) {
                }
            } else {
                if (str.length() > 6) {
                    //转百万
                    try {
                        double num = Long.parseLong(str);
                        num = num / 1000000;
                        str = NumberUtil.format(num, "0.00");
                        str = str + "百万";
                    } catch (Exception e) {
                    }
                }
            }
        }
        return str;
    }
}
