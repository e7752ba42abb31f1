/*
 * Lists the kinds of entity the app refers to by type.
 */
package com.mellevel.yafa.enums;

public enum EntityType {

    Recipe,
    Image,
    Comment,
    Question,
    Answer,
    Like,
    Tag,
    User,
    MainIngredient

}
