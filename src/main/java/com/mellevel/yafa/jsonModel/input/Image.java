/*
 * Read-only pair of an image id and its URL text.
 */
package com.mellevel.yafa.jsonModel.input;

public class Image
{
    private int ImageId;
    private String ImageUrl;
    
    public int getImageId()
    {
        return ImageId;
    }
    
    public String getImageUrl()
    {
        return ImageUrl;
    }
}
