/*
 * Decides whether a Gmail message may be treated as a bank alert. normalizeSender pulls a
 * lowercase address out of the From header, and isAllowedSender checks that address against a
 * fixed list. hasAuthenticatedSender then requires an Authentication-Results header from
 * mx.google.com in which DMARC or DKIM passed for that address's domain. Callers pass the
 * normalized sender to both checks.
 */
package com.belleno.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BelleNoGmailSecurity {
    /**
     * Entries are lowercase because normalizeSender lowercases the address before the lookup.
     */
    private static final Set<String> ALLOWED_SENDERS = Collections.unmodifiableSet(
        new HashSet<>(
            Arrays.asList(
                "notificaciones@banreservas.com",
                "notificaciones@popularenlinea.com",
                "notificaciones@qik.do",
                "alertas@bhd.com.do",
                "notificaciones@bhd.com.do"
            )
        )
    );

    /**
     * Finds the first address-like token whose last label has two or more letters.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,})",
        Pattern.CASE_INSENSITIVE
    );

    private BelleNoGmailSecurity() {}

    /**
     * Only the bracketed text is searched when a '<' is present, and the match is lowercased. A
     * value with no address gives an empty string, which no check accepts.
     */
    static String normalizeSender(String rawFrom) {
        String value = rawFrom == null ? "" : rawFrom;
        // The mailbox is the address in angle brackets; the display name before it is free text.
        int angleAddress = value.lastIndexOf('<');
        if (angleAddress >= 0) {
            value = value.substring(angleAddress);
        }
        Matcher matcher = EMAIL_PATTERN.matcher(value);

        if (!matcher.find()) {
            return "";
        }

        return matcher.group(1).trim().toLowerCase(Locale.ROOT);
    }

    static boolean isAllowedSender(String sender) {
        // Exact match on the normalized form, so an empty sender is never allowed.
        return ALLOWED_SENDERS.contains(sender);
    }

    static boolean hasAuthenticatedSender(
        String sender,
        List<String> authenticationResults
    ) {
        // A sender without '@', or with nothing after it, fails outright.
        int separator = sender.lastIndexOf('@');
        if (separator < 0 || separator == sender.length() - 1) {
            return false;
        }

        String senderDomain = sender.substring(separator + 1).toLowerCase(Locale.ROOT);
        String quotedDomain = Pattern.quote(senderDomain);
        // The lookaheads require the domain to end at a space, a ';' or the end of the text, so a
        // longer name that adds a further label does not match. For DKIM, header.i may also name a
        // subdomain of the sender's domain.
        Pattern fromDomain = Pattern.compile(
            "(?:^|[;\\s])header\\.from\\s*=\\s*" + quotedDomain + "(?=$|[;\\s])"
        );
        Pattern dkimDomain = Pattern.compile(
            "(?:^|[;\\s])header\\.i\\s*=\\s*[^;\\s@]*@(?:[a-z0-9-]+\\.)*"
                + quotedDomain + "(?=$|[;\\s])"
        );

        for (String rawResult : authenticationResults) {
            String result = rawResult == null ? "" : rawResult;
            String normalized = result
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
            // The authserv-id is the text before the first ';'; a header with no ';', or one that
            // starts with ';', is skipped.
            int firstSeparator = normalized.indexOf(';');

            if (firstSeparator <= 0) {
                continue;
            }

            String authservId =
                normalized.substring(0, firstSeparator).trim();
            if (!"mx.google.com".equals(authservId)) {
                continue;
            }

            boolean passedDmarcFromHeader = false;
            boolean passedDkimIdentity = false;
            // Each ';'-separated result is checked alone, so one result's pass cannot vouch
            // for the domain named in another.
            for (String resultInfo : normalized.split(";")) {
                passedDmarcFromHeader |= hasPassResult(resultInfo, "dmarc")
                    && fromDomain.matcher(resultInfo).find();
                passedDkimIdentity |= hasPassResult(resultInfo, "dkim")
                    && dkimDomain.matcher(resultInfo).find();
            }

            if (passedDmarcFromHeader || passedDkimIdentity) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches method=pass as a whole token, which must be followed by a space, ';', '(' or the
     * end. So "dkim=pass (good)" counts and "dkim=passed" does not; the input is expected to be
     * lowercase.
     */
    private static boolean hasPassResult(String normalizedResult, String method) {
        Pattern passPattern = Pattern.compile(
            "(?:^|[;\\s])" + method + "\\s*=\\s*pass(?=$|[;\\s(])"
        );
        return passPattern.matcher(normalizedResult).find();
    }
}
