/*
 * Mutable holder that pairs an id and a name with an EntityType; each field has a setter so code
 * can build one by hand, and Type is null unless set.
 */
package com.mellevel.yafa.jsonModel.input;

import com.mellevel.yafa.enums.EntityType;

public class GenericModel
{
    private int Id;
    
    private EntityType Type;
    
    private String Name;
    
    public int getId()
    {
        return Id;
    }
    
    public EntityType getType()
    {
        return Type;
    }
    
    public String getName()
    {
        return Name;
    }
    
    public void setId(int id)
    {
        Id = id;
    }
    
    public void setType(EntityType type)
    {
        Type = type;
    }
    
    public void setName(String name)
    {
        Name = name;
    }
}
