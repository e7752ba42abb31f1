/*
 * The two HTTP methods a request can use: GET and POST.
 */
package com.mellevel.yafa.enums;

public enum HttpMethod {
    GET, POST
}
