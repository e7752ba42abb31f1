/*
 * Carries a flag raised against an entity: the entity's type and id, the kind of flag, and
 * free-text extra information, all set through setters only.
 */
package com.mellevel.yafa.jsonModel.output;

import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.FlagType;

public class Flag {
    private EntityType EntityType;
    private int EntityId;
    private FlagType FlagType;
    private String ExtraInfo;

    public void setEntityId(int entityId) {
        EntityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        EntityType = entityType;
    }

    public void setFlagType(FlagType flagType) {
        FlagType = flagType;
    }

    public void setExtraInfo(String extraInfo) {
        ExtraInfo = extraInfo;
    }
}
