/*
 * One page of results of type T, plus a flag telling whether more items follow this page.
 */
package com.mellevel.yafa.jsonModel.input;

import java.util.List;

public class PagedResult<T>
{
    private boolean IsMoreItems;
    
    private List<T> Results;
    
    public boolean isMoreItems()
    {
        return IsMoreItems;
    }
    
    public List<T> getResults()
    {
        return Results;
    }
}
