/*
 * Chooses whether a square is sized from its width or its height.
 */
package com.mellevel.yafa.enums;

public enum SquareBaseSide {

    Width, Height

}
