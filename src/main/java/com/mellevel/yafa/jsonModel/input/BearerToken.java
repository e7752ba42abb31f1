package com.mellevel.yafa.jsonModel.input;

/**
 * Parsed reply of the token endpoint; the field is named after the reply's access_token key.
 */
public class BearerToken
{
    private String access_token;

    public String getAccess_token()
    {
        return access_token;
    }
}
