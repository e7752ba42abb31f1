/*
 * Carries the data for posting a comment on an entity: the entity's id and type, the comment text,
 * and the id of a comment being answered, all set through setters only.
 */
package com.mellevel.yafa.jsonModel.output;

import com.mellevel.yafa.enums.EntityType;

public class CreateComment {
    private int EntityId;
    private EntityType EntityType;
    private String Text;
    /**
     * Boxed, so it stays null unless setReplayedCommentId is called.
     */
    private Integer ReplayedCommentId;

    public void setEntityId(int entityId) {
        EntityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        EntityType = entityType;
    }

    public void setText(String text) {
        Text = text;
    }

    public void setReplayedCommentId(Integer replayedCommentId) {
        ReplayedCommentId = replayedCommentId;
    }
}
