/*
 * PlistParser also wraps XML pull and number format errors in this, keeping their message.
 */
package lib.flashsupport.parser;

/**
 * plist内容不合格式
 */
public class PListException extends Exception {
    public PListException(String message) {
        super(message);
    }
}
