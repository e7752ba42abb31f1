/*
 * Tag with a popularity count and a pinned flag that callers can change locally: togglePin flips
 * the flag, and the two popularity methods move the count by one.
 */
package com.mellevel.yafa.jsonModel.input;

public class Tag
{
    private int TagId;
    private String Name;
    private int Popularity;
    private boolean IsPinned;
    
    public boolean isPinned()
    {
        return IsPinned;
    }
    
    public void togglePin()
    {
        IsPinned = !IsPinned;
    }
    
    public void increasePopularity()
    {
        Popularity++;
    }
    
    public void decreasePopularity()
    {
        Popularity--;
    }
    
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
}
