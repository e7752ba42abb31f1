/*
 * Lists the user actions, such as liking, following and posting.
 */
package com.mellevel.yafa.enums;

public enum UserAction {

    LikeRecipe,
    UnlikeRecipe,
    LikeImage,
    UnlikeImage,
    Follow,
    Unfollow,
    NewRecipe,
    NewRecipeComment,
    NewImage,
    AddReport

}
