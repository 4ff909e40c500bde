/*
 * Base class for the Robolectric app tests. Before each test it creates fresh temporary served and
 * storage folders, builds a Phone on the storage folder, starts the Backend only for subclasses
 * that override usesBackend, and then boots the app. Every line the Phone and Backend report is
 * appended to seen, so tests assert on observed effects through saw.
 */
package com.oblario.app;

import com.getcapacitor.JSObject;
import com.oblario.stubs.Backend;
import com.oblario.stubs.Phone;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app started as the start starts it, with the page, the user and the backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String BEARER = "Bearer test-token";
    static final String TICKET = "OblaRio-Transfer test-ticket";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list, because lines may be appended from other threads while a test reads
     * them.
     */
    protected final List<String> seen = new CopyOnWriteArrayList<>();
    protected Phone phone;
    protected File served;
    protected Backend backend;

    @Before
    public void boot() throws Exception {
        served = folder.newFolder("served");
        phone = new Phone(folder.newFolder("storage"), seen::add);
        // The backend starts before boot, so it is already answering when the app comes up.
        if (usesBackend()) backend = Backend.start(served, BEARER, TICKET, seen::add);
        phone.boot();
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    protected boolean usesBackend() {
        return false;
    }

    /** Calls a plugin as the page does and returns its answer (null while it waits on the user). */
    protected JSObject call(String plugin, String method, String options) throws Exception {
        return phone.answer(phone.call(plugin, method, Phone.json(options)));
    }

    protected boolean saw(String fragment) {
        // Any seen line that contains the fragment counts, so a fragment must be specific enough
        // to exclude other events.
        return seen.stream().anyMatch(line -> line.contains(fragment));
    }
}
