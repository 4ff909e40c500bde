/*
 * Tests for the NativeShortcuts plugin's launcher shortcuts, read back from the ShortcutManager,
 * and for the static ensureDefaultDynamicShortcuts. The tests expect ensureDefaultDynamicShortcuts
 * to reapply a set saved through the plugin, and to bring back the four defaults once the saved
 * set is empty.
 */
package com.oblario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutManager;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ShortcutsTest extends AppCase {

    /**
     * Lists id and link for each shortcut, sorted so the check does not depend on publish order.
     */
    private List<String> launcher() {
        return phone.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
            .map(info -> info.getId() + " " + info.getIntent().getData()).sorted().collect(Collectors.toList());
    }

    @Test
    public void setsAtMostFourWithSlotIdsAndReappliesTheSavedSetAtStart() throws Exception {
        // Of five entries four are kept and the fifth is dropped. Ids are dyn_slot_, the entry's
        // index, then the route with its leading / dropped and other non-letters turned to _, or
        // the index when nothing is left, as for "/". A given id is kept, a route without a
        // leading / gains one, and an unknown icon is no error.
        JSObject result = call("NativeShortcuts", "setDynamicShortcuts", "{\"shortcuts\":["
            + "{\"route\":\"docker\",\"label\":\"Docker\"},{\"id\":\"dyn_slot_9_keep\",\"route\":\"/ai\"},{\"route\":\"/\"},"
            + "{\"route\":\"/a-b/c\",\"icon\":\"no_such_icon\"},{\"route\":\"/fifth\"}]}");
        assertEquals(4, result.getInt("count"));
        List<String> expected = List.of("dyn_slot_0_docker https://app.panel.example/docker", "dyn_slot_2_2 https://app.panel.example/",
            "dyn_slot_3_a_b_c https://app.panel.example/a-b/c", "dyn_slot_9_keep https://app.panel.example/ai");
        assertEquals(expected, launcher());

        ShortcutManager manager = phone.app.getSystemService(ShortcutManager.class);
        // Clearing the launcher and then calling ensureDefaultDynamicShortcuts restores the saved
        // set, not the defaults.
        manager.removeAllDynamicShortcuts();
        NativeShortcutsPlugin.ensureDefaultDynamicShortcuts(phone.app);
        assertEquals(expected, launcher());
    }

    @Test
    public void emptyListClearsAndTheDefaultsReturnAtNextStart() throws Exception {
        call("NativeShortcuts", "setDynamicShortcuts", "{\"shortcuts\":[{\"route\":\"/x\"}]}");
        // An empty list clears the launcher and reports a count of 0.
        assertEquals(0, call("NativeShortcuts", "setDynamicShortcuts", "{\"shortcuts\":[]}").getInt("count"));
        assertTrue(launcher().isEmpty());
        NativeShortcutsPlugin.ensureDefaultDynamicShortcuts(phone.app);
        assertEquals(List.of("dyn_slot_0_ai_coding https://app.panel.example/ai-coding", "dyn_slot_1_websites https://app.panel.example/websites",
            "dyn_slot_2_docker https://app.panel.example/docker", "dyn_slot_3_terminal https://app.panel.example/terminal"), launcher());
    }

    @Test
    public void aNonObjectEntryRejectsAndKeepsTheLauncherSet() throws Exception {
        // A string where an object is expected rejects the whole call and leaves the four
        // shortcuts already there.
        JSObject result = call("NativeShortcuts", "setDynamicShortcuts", "{\"shortcuts\":[\"oops\"]}");
        assertTrue(result.getBoolean("rejected"));
        assertEquals(4, launcher().size());
    }
}
