package com.oblario.stubs;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the app under Robolectric (its Android host here) with the backend stand-in
 * running, then plays the web page and the phone's user from a script, one step a line, printing
 * one line for everything they would see. See the README for the steps.
 */
public final class Start {
    public static final String AUTHORIZATION = "Bearer demo-token";
    public static final String TICKET = "OblaRio-Transfer demo-ticket";

    public static void main(String[] args) {
        System.setProperty("oblario.script", new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(Request.method(Script.class, "play"));
        for (Failure failure : result.getFailures()) System.out.println("failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Script {
        @Test
        public void play() throws Exception {
            File script = new File(System.getProperty("oblario.script"));
            File folder = script.getAbsoluteFile().getParentFile();
            File storage = Files.createTempDirectory("oblario-storage").toFile();
            System.out.println("backend serves " + folder + " (" + AUTHORIZATION + ", " + TICKET + "); picker storage " + storage);
            Backend backend = Backend.start(folder, AUTHORIZATION, TICKET, System.out::println);
            try {
                Phone phone = new Phone(storage, System.out::println).boot();
                for (String line : Files.readAllLines(script.toPath())) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    step(phone, folder, line.trim());
                }
            } finally {
                backend.stop();
            }
        }
    }

    static void step(Phone phone, File folder, String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "call":
                phone.call(words[1], words[2], Phone.json(words.length > 3 ? words[3] : null));
                break;
            case "pick":
                File[] files = Arrays.stream(rest.split("\\s+")).map(name -> new File(folder, name)).toArray(File[]::new);
                phone.pick(files);
                break;
            case "save":
                phone.save(rest);
                break;
            case "grant":
            case "refuse":
                phone.consent(words[0].equals("grant"));
                break;
            case "cancel":
                phone.cancel();
                break;
            case "push":
                phone.push(words[1].equals("foreground"), Phone.map(new JSONObject(line.substring(line.indexOf('{')))));
                break;
            case "token":
                phone.pushToken(rest);
                break;
            case "intent":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (rest.startsWith("{")) Phone.map(new JSONObject(rest)).forEach(intent::putExtra);
                else intent.setData(Uri.parse(rest));
                phone.intent(intent);
                break;
            case "tap":
                phone.tap(Integer.parseInt(words[1]), words.length > 2 ? line.substring(line.indexOf(words[2])) : null);
                break;
            case "back":
                phone.back();
                break;
            case "navigate":
                phone.navigate(rest);
                break;
            case "renderer-gone":
                phone.rendererGone();
                break;
            case "fingerprint":
                if (words[1].equals("enrolled") || words[1].equals("none")) phone.fingerprintEnrolled(words[1].equals("enrolled"));
                else phone.fingerprint(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0, words.length > 3 ? words[3] : "");
                break;
            case "speech":
                phone.speech(words[1], rest.substring(words[1].length()).trim());
                break;
            case "media-seek":
                phone.mediaSeek(Long.parseLong(rest));
                break;
            case "storage":
                phone.storage(words[1], rest.substring(words[1].length()).trim());
                break;
            case "file":
                File file = new File(rest).isAbsolute() ? new File(rest) : new File(folder, rest);
                byte[] bytes = Files.readAllBytes(file.toPath());
                StringBuilder sha = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", value));
                System.out.println("file " + file + " " + bytes.length + " bytes sha256=" + sha);
                break;
            default:
                throw new IllegalArgumentException("unknown step (the README lists them): " + line);
        }
    }
}
