/*
 * Holds an update check's result, posted to the about screens' onChanged subscribers.
 */
package com.bratetix.onetwo.module.setting.about;

import java.io.Serializable;

/**
 * 用来通知关于页的信息
 */

public class VersionData implements Serializable {
    public boolean force;
    public String apkUrl;
    public String webUrl;
    public String upversion;
}
