/*
 * Read-only tag reference on a recipe: the tag id and its name.
 */
package com.mellevel.yafa.jsonModel.input;

public class RecipeTag
{
    private int TagId;
    private String Name;
    
    public int getTagId()
    {
        return TagId;
    }
    
    public String getName()
    {
        return Name;
    }
}
