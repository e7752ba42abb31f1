/*
 * Read-only follower and following counts; both are 0 unless set.
 */
package com.mellevel.yafa.jsonModel.input;

public class OwnerInfo
{
    private int NumOfFollowers;
    
    private int NumOfFollowings;
    
    public int getNumOfFollowers()
    {
        return NumOfFollowers;
    }
    
    public int getNumOfFollowings()
    {
        return NumOfFollowings;
    }
}
