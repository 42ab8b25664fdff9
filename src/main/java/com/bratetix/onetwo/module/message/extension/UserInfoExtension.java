/*
 * Smack extension element that carries a user name and an avatar URL inside an XMPP stanza.
 * Callers fill both fields through setters. toXML writes them as name and avatar children of
 * userinfo, with userinfoxml reported as the namespace.
 */
package com.bratetix.onetwo.module.message.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 描述：用xmpp中Extensions的属性来保存传递的用户名和头像
 */
public class UserInfoExtension implements ExtensionElement {

    private String userName;
    private String avatarUrl;

    /**
     * 获得schema的namespace.
     */
    @Override
    public String getNamespace() {
        return "userinfoxml";
    }

    /**
     * 获得元素名 其实是根元素.
     */
    @Override
    public String getElementName() {
        return "userinfo";
    }

    /**
     * For example, name Ann and avatar a.png produce
     * <userinfo><name>Ann</name><avatar>a.png</avatar></userinfo>.
     */
    @Override
    public CharSequence toXML() {
        // Both values are escaped, so a name like A&B is written as A&amp;B and the element stays
        // well-formed.
        return "<" + getElementName() + ">" + "<name>" + StringUtils.escapeForXML(getUserName()) + "</name>" + "<avatar>" + StringUtils.escapeForXML(getAvatarUrl()) + "</avatar>" + "</" + getElementName() + ">";
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
