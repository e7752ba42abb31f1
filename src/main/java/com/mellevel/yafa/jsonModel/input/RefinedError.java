/*
 * Wraps an HTTP error as an HttpStatus value plus a JSON body. One constructor maps a numeric code
 * to a status; the other takes a status directly and starts with an empty body.
 */
package com.mellevel.yafa.jsonModel.input;

import com.mellevel.yafa.enums.HttpStatus;
import com.google.gson.JsonObject;

public class RefinedError
{
    private final HttpStatus statusCode;
    
    private final JsonObject errorObject;
    
    public RefinedError(JsonObject errorObject, int statusCode)
    {
        this.statusCode = RefinedError.getHttpStatusEnum(statusCode);
        this.errorObject = errorObject;
    }
    
    public RefinedError(HttpStatus statusCode)
    {
        this.statusCode = statusCode;
        errorObject = new JsonObject();
    }
    
    /**
     * Reads "MessageDetail"; with the empty body from the status-only constructor, get returns
     * null and getAsString throws NullPointerException.
     */
    public String getMessageDetail()
    {
        return errorObject.get("MessageDetail").getAsString();
    }
    
    public String getMessage()
    {
        return errorObject.get("Message").getAsString();
    }
    
    public int getErrorCode()
    {
        // Reads the code as a float and then truncates it to int, so 42.0 gives 42 and 42.9 gives
        // 42; an absent key gives 0.
        return (errorObject.has("ErrorCode") ? Float.valueOf(errorObject.get("ErrorCode").getAsFloat()).intValue() : 0);
    }
    
    public HttpStatus getStatusCode()
    {
        return statusCode;
    }
    
    private static HttpStatus getHttpStatusEnum(int statusCode)
    {
        HttpStatus httpStatus;
        switch(statusCode)
        {
            case 400:
                httpStatus = HttpStatus.BadRequest;
                break;
            case 401:
                httpStatus = HttpStatus.Unauthorized;
                break;
            case 403:
                httpStatus = HttpStatus.Forbidden;
                break;
            case 404:
                httpStatus = HttpStatus.NotFound;
                break;
            case 408:
                httpStatus = HttpStatus.RequestTimeout;
                break;
            case 429:
                httpStatus = HttpStatus.TooManyRequests;
                break;
            case 500:
                httpStatus = HttpStatus.InternalServerError;
                break;
            // Codes without a case, such as 502 or 418, fall back to InternalServerError, the same
            // as 500.
            default:
                httpStatus = HttpStatus.InternalServerError;
                break;
        }
        
        return httpStatus;
    }
}
