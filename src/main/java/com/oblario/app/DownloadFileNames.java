/*
 * Rewrites a file name returned by the document picker so that a duplicate counter ends up before
 * the extension instead of after it. Any input that does not match that exact shape is returned
 * trimmed but otherwise unchanged.
 */
package com.oblario.app;

import java.util.Locale;

final class DownloadFileNames {

    private DownloadFileNames() {
    }

    /**
     * Converts a document picker duplicate name like "name.ext (1)"
     * to "name (1).ext".
     */
    static String normalizePickerDuplicate(String sourceName, String returnedName) {
        String source = sourceName == null ? "" : sourceName.trim();
        String returned = returnedName == null ? "" : returnedName.trim();
        if (source.isEmpty() || returned.isEmpty()) {
            return returned;
        }

        int extensionStart = source.lastIndexOf('.');
        // Names with no dot, a leading dot such as ".env" or a trailing dot have no usable
        // extension.
        if (extensionStart <= 0 || extensionStart == source.length() - 1) {
            return returned;
        }

        String extension = source.substring(extensionStart);

        if (returned.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)) || !returned.startsWith(source)) {
            return returned;
        }

        String suffix = returned.substring(source.length()).trim();
        if (!suffix.matches("\\([0-9]+\\)")) {
            return returned;
        }

        // For example, source "report.pdf" and returned "report.pdf (1)" give the suffix "(1)" and
        // the result "report (1).pdf".
        return source.substring(0, extensionStart) + " " + suffix + extension;
    }
}
