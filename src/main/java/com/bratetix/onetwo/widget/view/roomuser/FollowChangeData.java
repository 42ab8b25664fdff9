/*
 * Event posted by AnchorInfoRL to update its follow button's visibility.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import java.io.Serializable;

public class FollowChangeData implements Serializable {
    public boolean follow;//是否关注主播
}
