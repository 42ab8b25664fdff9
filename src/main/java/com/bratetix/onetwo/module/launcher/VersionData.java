/*
 * Update details posted through EventBus from the version check to the update dialog.
 */
package com.bratetix.onetwo.module.launcher;

import java.io.Serializable;

public class VersionData implements Serializable {
    public String apkUrl;
    public boolean force;
    public String upversion;
    public String webUrl;
}
