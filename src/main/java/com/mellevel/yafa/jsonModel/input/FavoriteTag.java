/*
 * Read-only tag with an id, a name, a popularity count and a color kept as text; nothing here
 * changes the values.
 */
package com.mellevel.yafa.jsonModel.input;

public class FavoriteTag
{
    private int TagId;
    private String Name;
    private int Popularity;
    private String Color;
    
    public int getTagId()
    {
        return TagId;
    }
    
    public String getName()
    {
        return Name;
    }
    
    public int getPopularity()
    {
        return Popularity;
    }
    
    public String getColor()
    {
        return Color;
    }
}
