/*
 * Read-only record of one notification: who acted and which UserAction they took, the entity
 * involved with its name and picture, and whether it was read.
 */
package com.mellevel.yafa.jsonModel.input;

import com.mellevel.yafa.enums.UserAction;

public class NotificationJson
{
    private String UserPictureUrl;
    
    private String Username;
    
    private String UserId;
    
    private String EntityName;
    
    /**
     * Boxed Integer, so it may be null when no entity id is present; unboxing null throws
     * NullPointerException.
     */
    private Integer EntityId;
    
    private String EntityPictureUrl;
    
    private UserAction UserAction;

    private boolean IsRead;
    
    public String getUserPictureUrl()
    {
        return UserPictureUrl;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUsername()
    {
        return Username;
    }

    public String getEntityName() {
        return EntityName;
    }

    public Integer getEntityId() {
        return EntityId;
    }

    public String getEntityPictureUrl()
    {
        return EntityPictureUrl;
    }
    
    public UserAction getUserAction()
    {
        return UserAction;
    }

    public boolean isRead() {
        return IsRead;
    }
}
