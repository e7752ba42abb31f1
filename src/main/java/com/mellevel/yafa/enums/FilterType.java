/*
 * Names the three filter kinds: include, exclude and diet.
 */
package com.mellevel.yafa.enums;

public enum FilterType {

    Include,Exclude,Diet

}
