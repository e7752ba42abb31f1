/*
 * Lists notification kinds, with Default first among the eight values.
 */
package com.mellevel.yafa.enums;

public enum NotificationType {

    Default,
    Like,
    Follow,
    Comment,
    NewRecipe,
    NewImage,
    Recipe,
    Image

}
