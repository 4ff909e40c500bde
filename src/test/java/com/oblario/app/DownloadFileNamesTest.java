/*
 * Pins down normalizePickerDuplicate: when the picker appends a counter after the whole name, the
 * counter moves before the last extension, and surrounding spaces in the requested name are
 * ignored.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadFileNamesTest {

    @Test
    public void pickerDuplicateKeepsTheExtensionLast() {
        assertEquals("report (1).pdf", DownloadFileNames.normalizePickerDuplicate("report.pdf", "report.pdf (1)"));
        assertEquals("a.tar (12).gz", DownloadFileNames.normalizePickerDuplicate(" a.tar.gz ", "a.tar.gz (12)"));
    }

    @Test
    public void otherNamesAreLeftAlone() {
        // Everything else comes back as picked: a name already in the right shape, a dot-file, a
        // trailing dot, another base name, a non-counter suffix, and null as empty.
        assertEquals("report (1).PDF", DownloadFileNames.normalizePickerDuplicate("report.pdf", "report (1).PDF"));
        assertEquals(".profile (1)", DownloadFileNames.normalizePickerDuplicate(".profile", ".profile (1)"));
        assertEquals("name. (1)", DownloadFileNames.normalizePickerDuplicate("name.", "name. (1)"));
        assertEquals("other.pdf (1)", DownloadFileNames.normalizePickerDuplicate("report.pdf", "other.pdf (1)"));
        assertEquals("report.pdf copy", DownloadFileNames.normalizePickerDuplicate("report.pdf", "report.pdf copy"));
        assertEquals("x", DownloadFileNames.normalizePickerDuplicate(null, "x"));
        assertEquals("", DownloadFileNames.normalizePickerDuplicate("report.pdf", null));
    }
}
