/*
 * Turns errors into user-facing text taken from the app's string resources through the held
 * Context. getNetError maps a RefinedError by its HTTP status, and for BadRequest by the server's
 * numeric error code as well. getAppError maps an InternalErrorType. Both return the looked-up
 * string and keep no state besides the Context.
 */
package com.mellevel.yafa.network;

import android.content.Context;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.InternalErrorType;
import com.mellevel.yafa.jsonModel.input.RefinedError;

public class ErrorDescriptor {
    /**
     * The Context is used only to resolve string resources.
     */
    private final Context context;

    public ErrorDescriptor(Context context) {
        this.context = context;
    }

    /**
     * Any status not listed falls to the internal-server message, so every RefinedError yields
     * some text.
     */
    public String getNetError(RefinedError error) {
        String errorText;
        switch (error.getStatusCode()) {
            case BadRequest:
                // Bad requests are told apart by error code. For example, status BadRequest with
                // code 1008 returns the duplicate-username string, while a code with no case, such
                // as 1009, returns the internal-server message.
                switch (error.getErrorCode()) {
                    case 1003:
                        errorText = context.getString(R.string.error_invalid_username);
                        break;
                    case 1001:
                        errorText = context.getString(R.string.error_invalid_password);
                        break;
                    case 1002:
                        errorText = context.getString(R.string.error_too_short_password);
                        break;
                    // Codes 1005 and 1006 share the invalid-email message.
                    case 1005:
                    case 1006:
                        errorText = context.getString(R.string.error_invalid_email);
                        break;
                    case 1007:
                        errorText = context.getString(R.string.error_duplicate_email);
                        break;
                    case 1008:
                        errorText = context.getString(R.string.error_duplicate_username);
                        break;
                    case 1017:
                        errorText = context.getString(R.string.error_duplicate_phone_number);
                        break;
                    case 1014:
                        errorText = context.getString(R.string.error_wrong_phone_or_email);
                        break;
                    case 1010:
                        errorText = context.getString(R.string.error_wrong_username_or_pass);
                        break;
                    case 1016:
                        errorText = context.getString(R.string.error_wrong_verification_code);
                        break;
                    default:
                        errorText = context.getString(R.string.error_internal_server);
                        break;
                }
                break;
            case NotFound:
                errorText = context.getString(R.string.error_not_found);
                break;
            case InvalidJson:
                errorText = context.getString(R.string.error_parse_error);
                break;
            // Unauthorized reads the same forbidden message as Forbidden.
            case Unauthorized:
                errorText = context.getString(R.string.error_forbidden);
                break;
            case Forbidden:
                errorText = context.getString(R.string.error_forbidden);
                break;
            case RequestTimeout:
                errorText = context.getString(R.string.error_timeout);
                break;
            case TooManyRequests:
                errorText = context.getString(R.string.error_too_many_requests);
                break;
            // NoConnection, InvalidJson and RequestTimeout are the statuses ErrorListenerImpl
            // builds for failures with no usable reply, each mapped here to its own message.
            case NoConnection:
                errorText = context.getString(R.string.error_no_connection);
                break;
            default:
                errorText = context.getString(R.string.error_internal_server);
        }
        return errorText;
    }

    /**
     * Only InvalidUsername, MarketNotInstalled and UnknownInternalError have text; any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    public String getAppError(InternalErrorType internalErrorType) {
        String errorText;
        switch (internalErrorType) {
            case InvalidUsername:
                errorText = context.getString(R.string.error_invalid_username);
                break;
            case MarketNotInstalled:
                errorText = context.getString(R.string.error_bazaar_not_installed);
                break;
            case UnknownInternalError:
                errorText = context.getString(R.string.error_internal_unknown);
                break;
            default:
                throw new IllegalArgumentException("This should not have happened");
        }
        return errorText;
    }
}
