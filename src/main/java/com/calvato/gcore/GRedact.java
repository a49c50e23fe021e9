package com.calvato.gcore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Best-effort scrubbing of secrets out of text such as header values, bodies and log lines.
 *
 * Patterns target credentials commonly exposed by AWS, SMTP, auth headers and generic labeled secrets. This is a
 * heuristic backstop, not a guarantee.
 */
public final class GRedact
{
    /**
     * The mask has a fixed length, so the output does not reveal how long the secret was.
     */
    private static final String MASK = "********";

    // A whole "PASS <secret>" line is treated as a secret.
    private static final Pattern PASS = Pattern.compile("(?i)^(\\s*PASS)\\s+\\S.*$");

    // Authorization / session auth headers: keep the header name, scrub the token.
    private static final Pattern AUTH_HEADER =
            Pattern.compile("(?im)\\b(authorization|x-amz-security-token)(\\s*[=:]\\s*)(.+)$");

    // Bearer tokens.
    private static final Pattern BEARER = Pattern.compile("(?i)\\bBearer\\s+\\S+");

    // Common "name = value" / "name: value" secret fields.
    private static final Pattern LABELED_SECRET = Pattern.compile(
            "(?i)\\b(password|passwd|pwd|secret(?:[_-]?access)?(?:[_-]?key)?|aws_secret_access_key|access[_-]?key[_-]?id|session[_-]?token|security[_-]?token)" +
                    "(\\s*[=:]\\s*)(\"?)([^\\s\"]+)(\"?)");

    // AWS access key id (starts AKIA / ASIA, 20 chars total).
    private static final Pattern AWS_ACCESS_KEY = Pattern.compile("\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b");

    // Bare JWT token (three dot-separated base64url segments).
    private static final Pattern JWT = Pattern.compile("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b");

    private GRedact()
    {
    }

    /**
     * Return a redacted copy of a raw string (header value, body, log line). Nulls/empties pass through.
     */
    public static String apply(String input)
    {
        if (input == null || input.isEmpty())
            return input;
        // matches() needs the whole input to be one PASS line. Because "." does not cross a
        // newline, text with several lines skips this branch. A hit returns at once, so the other
        // patterns never run.
        Matcher pass = PASS.matcher(input);
        if (pass.matches())
            return pass.group(1) + " " + MASK;
        String out = input;
        // This runs before BEARER, so a Bearer value inside an Authorization header is already
        // masked with the header name kept.
        out = AUTH_HEADER.matcher(out).replaceAll("$1$2" + MASK);
        out = BEARER.matcher(out).replaceAll("Bearer " + MASK);
        // Groups 3 and 5 put back the optional quotes: password="abc" becomes password="********".
        out = LABELED_SECRET.matcher(out).replaceAll("$1$2$3" + MASK + "$5");
        out = AWS_ACCESS_KEY.matcher(out).replaceAll(MASK);
        out = JWT.matcher(out).replaceAll(MASK);
        return out;
    }
}
