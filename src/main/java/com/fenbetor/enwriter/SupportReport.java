/*
 * Builds a plain-text support summary in which each variable field must match a fixed pattern or a
 * known code list. Anything else is written as "unknown" or "UNRECORDED".
 */
package com.fenbetor.enwriter;

final class SupportReport {
    enum Topic {
        ACCOUNT,
        DRAFT,
        MEDIA,
        TRANSFER
    }

    private SupportReport() {
    }

    static String format(String appVersion, int apiLevel, Topic topic, String draftError) {
        // Needs exactly three dot-separated groups of 1 to 6 digits: "1.2.3" passes, while "1.2"
        // or "1.2.3-beta" become unknown.
        String version = appVersion != null && appVersion.matches("[0-9]{1,6}(?:\\.[0-9]{1,6}){2}")
                ? appVersion
                : "unknown";
        String api = apiLevel > 0 && apiLevel < 1_000 ? Integer.toString(apiLevel) : "unknown";
        StringBuilder report = new StringBuilder()
                .append("EnWriter Support\n")
                .append("App: ").append(version).append('\n')
                .append("Android API: ").append(api).append('\n')
                .append("Topic: ").append(topic.name());
        // The draft error line appears only for DRAFT. topic must be non-null because name() is
        // already called above.
        if (topic == Topic.DRAFT) {
            report.append("\nDraft error: ").append(safeDraftError(draftError));
        }
        return report.toString();
    }

    private static String safeDraftError(String value) {
        if (value == null) {
            return "UNRECORDED";
        }
        // Free text never passes through: any value outside this list, such as a raw exception
        // message, is reported as UNRECORDED.
        return switch (value) {
            case "GENERATION",
                 "VALIDATION",
                 "CHECK_UNAVAILABLE",
                 "SERVICE_PAUSED",
                 "BUSY",
                 "RESPONSE_UNREADABLE" -> value;
            default -> "UNRECORDED";
        };
    }
}
