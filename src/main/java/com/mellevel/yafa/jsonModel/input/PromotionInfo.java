/*
 * Read-only offer details: price and extra as text, a description, and a list of feature lines;
 * the list getter returns the stored list itself.
 */
package com.mellevel.yafa.jsonModel.input;

import java.util.List;

public class PromotionInfo
{
    private String Price;
    
    private String Description;
    
    private List<String> Features;
    
    private String Extra;
    
    public String getPrice()
    {
        return Price;
    }
    
    public String getDescription()
    {
        return Description;
    }
    
    public List<String> getFeatures()
    {
        return Features;
    }
    
    public String getExtra()
    {
        return Extra;
    }
}
