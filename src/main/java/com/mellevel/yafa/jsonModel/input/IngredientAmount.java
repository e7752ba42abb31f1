/*
 * One ingredient line of a recipe: id, name, unit name and amount, with the amount kept as text
 * and not parsed here.
 */
package com.mellevel.yafa.jsonModel.input;

public class IngredientAmount
{
    private int IngredientId;
    private String IngredientName;
    private String UnitName;
    private String Amount;
    
    public int getIngredientId()
    {
        return IngredientId;
    }
    
    public String getIngredientName()
    {
        return IngredientName;
    }
    
    public String getUnitName()
    {
        return UnitName;
    }
    
    public String getAmount()
    {
        return Amount;
    }
}
