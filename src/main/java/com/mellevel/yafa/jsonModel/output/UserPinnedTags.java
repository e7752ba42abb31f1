/*
 * Carries the ids of the tags a user has pinned, set as one list.
 */
package com.mellevel.yafa.jsonModel.output;

import java.util.List;

public class UserPinnedTags {
    private List<Integer> PinnedTagIds;

    public void setPinnedTagIds(List<Integer> pinnedTagIds) {
        PinnedTagIds = pinnedTagIds;
    }
}
