/*
 * Three list orderings: most recent, most liked and most trending.
 */
package com.mellevel.yafa.enums;

public enum SortType {

    MostRecent, MostLiked, MostTrending

}
