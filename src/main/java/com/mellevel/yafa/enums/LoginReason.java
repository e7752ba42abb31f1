package com.mellevel.yafa.enums;

/**
 * reason the user is asked to sign in
 */
public enum LoginReason {

    /**
     * Passed to the sign-in flow so the prompt can match the action that needed login.
     */
    Default,
    Comment,
    Like,
    PostRecipe,
    PostImage,
    Report,
    Follow

}
