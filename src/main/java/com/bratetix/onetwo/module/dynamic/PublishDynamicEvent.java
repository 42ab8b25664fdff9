/*
 * Serializable object whose only state is one public tag id string.
 */
package com.bratetix.onetwo.module.dynamic;

import java.io.Serializable;

public class PublishDynamicEvent implements Serializable {
    public String tagId;
}
