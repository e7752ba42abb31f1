/*
 * Read-only tag with an id, a name and a picture URL; nothing here changes them.
 */
package com.mellevel.yafa.jsonModel.input;

public class SpecialTag
{
    private int TagId;
    private String Name;
    private String PictureUrl;
    
    public int getTagId()
    {
        return TagId;
    }
    
    public String getName()
    {
        return Name;
    }
    
    public String getPictureUrl()
    {
        return PictureUrl;
    }
}
