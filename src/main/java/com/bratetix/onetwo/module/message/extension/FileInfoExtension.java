/*
 * Smack extension element that carries a file's name, numeric type and time inside an XMPP stanza.
 * Callers set the fields through setters. Smack then calls toXML to write them as child elements
 * of fileinfo, with the namespace reported as filexml.
 */
package com.bratetix.onetwo.module.message.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
描述：用xmpp中Extensions的属性来保存传递的文件名字和类型
*/
public class FileInfoExtension implements ExtensionElement
{

  
    private String fileName;
    private int fileType;
    private long fileTime;

    /**
     * 获得schema的namespace.
     */
    @Override
    public String getNamespace()
    {
        return "filexml";
    }

    /**
     * 获得元素名 其实是根元素.
     */
    @Override
    public String getElementName()
    {
        return "fileinfo";
    }

    /**
     * Only the name is escaped; type and time are numbers written as decimal text. For example,
     * name a<b, type 2 and time 15 produce
     * <fileinfo><filename>a&lt;b</filename><type>2</type><time>15</time></fileinfo>.
     */
    @Override
    public CharSequence toXML()
    {
          
        return "<"+getElementName()+">"+"<filename>"+StringUtils.escapeForXML(getFileName())+"</filename>"+"<type>"+getFileType()+"</type>"+"<time>"+getFileTime()+"</time>"+"</"+getElementName()+">";
    }


    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public int getFileType()
    {
        return fileType;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public long getFileTime()
    {
        return fileTime;
    }

    public void setFileTime(long fileTime)
    {
        this.fileTime = fileTime;
    }
}
