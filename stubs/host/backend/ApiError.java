/*
 * Stands in for the error replies of the app's own backend (app.recipes.example): the status and
 * the ErrorCode that the app's ErrorDescriptor maps to a message.
 */
package backend;

/**
 * An error reply. The app reads only ErrorCode, and only under 400; 0 means no specific code.
 */
final class ApiError extends RuntimeException {
    static final int NO_CODE = 0;
    static final int INVALID_USERNAME = 1003;
    static final int INVALID_EMAIL = 1005;
    static final int DUPLICATE_EMAIL = 1007;
    static final int DUPLICATE_USERNAME = 1008;
    static final int WRONG_PHONE_OR_EMAIL = 1014;
    static final int WRONG_VERIFICATION_CODE = 1016;
    static final int DUPLICATE_PHONE_NUMBER = 1017;

    final int status;
    final int code;

    private ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError badRequest(int code, String message) {
        return new ApiError(400, code, message);
    }

    static ApiError unauthorized() {
        return new ApiError(401, NO_CODE, "Authorization has been denied for this request.");
    }

    static ApiError forbidden(String message) {
        return new ApiError(403, NO_CODE, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, NO_CODE, message);
    }

    static ApiError methodNotAllowed(String method) {
        return new ApiError(405, NO_CODE, "The requested resource does not support method " + method + ".");
    }
}
