/*
 * Turns any failure from an S3 call into a GConnectionException whose message starts with "S3
 * <context>:" and whose numeric type is picked from the HTTP status and AWS error code. mapS3
 * first unwraps async wrappers with unwrap, then consults isAuthCode while classifying.
 */
package com.calvato.gcore;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Maps AWS SDK v2 (S3) failures to a {@link GConnectionException} carrying a numeric error type.
 */
final class GS3ErrorMapper
{
    private GS3ErrorMapper()
    {
    }

    static GConnectionException mapS3(Throwable t, String context)
    {
        // Unwrapping lets the instanceof checks see the SDK exception, e.g. CompletionException
        // wrapping an S3Exception yields the S3Exception.
        Throwable cause = unwrap(t);
        if (cause instanceof S3Exception)
        {
            S3Exception e = (S3Exception) cause;
            int status = e.statusCode();
            // The code is null when no error details are present, so the message falls back to
            // getMessage.
            String code = e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : null;
            String msg = "S3 " + context + ": " + (code != null ? code : e.getMessage()) + " (HTTP " + status + ")";
            int type;
            // Order matters: auth is tested first, so a 403 carrying "NoSuchKey" still gets type
            // 6, and a 404 never reaches the 5 branch.
            if (status == 403 || status == 401 || isAuthCode(code))
                type = 6;
            else if (status == 404 || "NoSuchKey".equals(code) || "NoSuchBucket".equals(code))
                type = 7;
            else if (status >= 500 || "SlowDown".equals(code) || "RequestTimeout".equals(code))
                type = 5;
            else
                type = 2;
            return new GConnectionException(msg, type);
        }
        // SDK client-side failures share type 5 with server errors and throttling.
        if (cause instanceof SdkClientException)
            return new GConnectionException("S3 " + context + ": " + cause.getMessage(), 5);

        String m = (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
        return new GConnectionException("S3 " + context + ": " + m, 2);
    }

    private static Throwable unwrap(Throwable t)
    {
        Throwable c = t;
        // Stops at a wrapper whose cause is null, returning that wrapper itself.
        while ((c instanceof CompletionException || c instanceof ExecutionException) && c.getCause() != null)
            c = c.getCause();
        return c;
    }

    private static boolean isAuthCode(String code)
    {
        if (code == null)
            return false;
        switch (code)
        {
            case "AccessDenied":
            case "InvalidAccessKeyId":
            case "SignatureDoesNotMatch":
            case "InvalidToken":
            case "ExpiredToken":
            case "TokenRefreshRequired":
            case "InvalidClientTokenId":
            case "InvalidSecurity":
                return true;
            default:
                return false;
        }
    }
}
