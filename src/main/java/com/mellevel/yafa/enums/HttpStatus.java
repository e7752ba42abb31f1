/*
 * Lists request failure categories, including no connection and invalid JSON.
 */
package com.mellevel.yafa.enums;

public enum HttpStatus {

    BadRequest,
    NoConnection,
    Unauthorized,
    Forbidden,
    NotFound,
    InvalidJson,
    RequestTimeout,
    TooManyRequests,
    InternalServerError

}
