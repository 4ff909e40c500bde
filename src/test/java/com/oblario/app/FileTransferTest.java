/*
 * Runs the NativeFileTransfer plugin and NativeDownloadService end to end against the Backend,
 * which serves files from the served folder and stores uploads in it. serve writes reproducible
 * random bytes. download answers the save dialog with a storage file and returns the job id.
 * waitFor pumps the phone until a job reaches a status. Target checks refuse every address that
 * breaks one rule of scheme, user info, host, port, path or credential kind. Content is compared
 * byte for byte, and notifications, events and launched activities are checked through the seen
 * lines.
 */
package com.oblario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.oblario.stubs.Phone;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Uploads, background downloads, APK updates and saved text through the backend stand-in. */
public class FileTransferTest extends AppCase {
    private static final String API = "https://app.transfer-portal.example/api/files/";
    private static final String NODE = "https://n1.node.transfer-portal.example/transfer/v1/";

    @Override
    protected boolean usesBackend() {
        return true;
    }

    private byte[] serve(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content reproducible: the same size always yields the
        // same bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Starts a download into {@code target}, picked in the save dialog, and returns its job id. */
    private String download(String options, File target) throws Exception {
        String id = phone.call("NativeFileTransfer", "download", Phone.json(options));
        phone.pick(target);
        return phone.answer(id).getString("jobId");
    }

    private NativeDownloadService.DownloadJob waitFor(String jobId, String status) {
        // Up to 40 settle rounds, stopping early once the status matches; if it never does, the
        // assertion below fails.
        for (int i = 0; i < 40 && !status.equals(NativeDownloadService.getJob(jobId).status); i++) phone.settle();
        phone.settle(); // the status is set before its notification and event go out
        NativeDownloadService.DownloadJob job = NativeDownloadService.getJob(jobId);
        // job.error is the assertion message, so a wrong status reports why the job ended where it
        // did.
        assertEquals(job.error, status, job.status);
        return job;
    }

    private File storageFile(String name, byte[] content) throws Exception {
        File file = new File(phone.storage, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void pickedFilesUploadWithProgress() throws Exception {
        File first = folder.newFile("notes.txt");
        Files.writeString(first.toPath(), "merhaba");
        File second = folder.newFile("big.bin");
        byte[] big = new byte[200_000];
        new Random(1).nextBytes(big);
        Files.write(second.toPath(), big);
        String id = phone.call("NativeFileTransfer", "pickAndUpload",
            Phone.json("{\"url\":\"" + API + "upload\",\"path\":\"/uploads\",\"authorization\":\"" + BEARER + "\"}"));
        phone.pick(first, second);
        // The answer lists names and byte sizes in pick order; "merhaba" is 7 bytes.
        assertEquals("[{\"name\":\"notes.txt\",\"size\":7},{\"name\":\"big.bin\",\"size\":200000}]", phone.answer(id).getJSONArray("files").toString());
        assertEquals("merhaba", Files.readString(new File(served, "uploads/notes.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(served, "uploads/big.bin").toPath()));
        // The progress id joins the file's index and name; the second file's final event shows
        // 200000 of 200000 bytes at 100 percent, with speed and ETA at zero.
        assertTrue(saw("uploadProgress {\"id\":\"1-big.bin\",\"name\":\"big.bin\",\"size\":200000,\"loaded\":200000,\"progress\":100,\"speedBps\":0,\"etaSec\":0,\"index\":1,\"totalFiles\":2,\"status\":\"done\"}"));
    }

    @Test
    public void refusedTicketUploadsThroughTheFallbackTarget() throws Exception {
        File file = folder.newFile("a.txt");
        Files.writeString(file.toPath(), "yedek");
        // The primary ticket is wrong, so the file can only reach served through the fallback
        // target and its bearer credential.
        String id = phone.call("NativeFileTransfer", "pickAndUpload", Phone.json("{\"url\":\"" + NODE + "upload\",\"path\":\"in\","
            + "\"authorization\":\"OblaRio-Transfer wrong\",\"fallbackUrl\":\"" + API + "upload\",\"fallbackAuthorization\":\"" + BEARER + "\"}"));
        phone.pick(file);
        assertEquals(1, phone.answer(id).getJSONArray("files").length());
        assertEquals("yedek", Files.readString(new File(served, "in/a.txt").toPath()));
        // With no authorization the call is answered at once, with a message starting "Eksik" and
        // without waiting on the picker.
        assertTrue(call("NativeFileTransfer", "pickAndUpload", "{\"url\":\"" + API + "upload\",\"path\":\"in\"}").getString("message").startsWith("Eksik"));
        String cancelled = phone.call("NativeFileTransfer", "pickAndUpload", Phone.json("{\"url\":\"" + NODE + "upload\",\"path\":\"in\",\"authorization\":\"" + TICKET + "\"}"));
        // Dismissing the picker rejects the pending call with the cancellation message.
        phone.cancel();
        assertEquals("Dosya seçimi iptal edildi", phone.answer(cancelled).getString("message"));
    }

    @Test
    public void onlyVerifiedTransferTargetsPass() throws Exception {
        // Each row breaks one rule: plain http, user info, a foreign host, a non-default port, a
        // bearer credential on a node target, an unlisted node host, a ticket on a node download
        // path, and a ticket on the app host.
        String[][] refused = {
            {"http://app.transfer-portal.example/api/files/upload", BEARER},
            {"https://user@app.transfer-portal.example/api/files/upload", BEARER},
            {"https://evil.example/api/files/upload", BEARER},
            {"https://app.transfer-portal.example:8443/api/files/upload", BEARER},
            {NODE + "upload", BEARER},
            {"https://node.transfer-portal.example/transfer/v1/upload", TICKET},
            {NODE + "download", TICKET},
            {"https://app.transfer-portal.example/transfer/v1/upload", TICKET},
        };
        for (String[] target : refused) {
            JSObject answer = call("NativeFileTransfer", "pickAndUpload", "{\"url\":\"" + target[0] + "\",\"path\":\"x\",\"authorization\":\"" + target[1] + "\"}");
            assertEquals(Arrays.toString(target), "Yalnız doğrulanmış OblaRio yükleme adresleri kullanılabilir", answer.getString("message"));
        }
        // With the bare node download address as both primary and fallback, the call is rejected
        // outright.
        assertTrue(call("NativeFileTransfer", "download", "{\"url\":\"" + NODE + "download\",\"authorization\":\"" + TICKET + "\","
            + "\"fallbackUrl\":\"" + NODE + "download\",\"fallbackAuthorization\":\"" + TICKET + "\"}").getBoolean("rejected"));
        assertTrue(call("NativeFileTransfer", "download", "{\"url\":\"" + API + "x\"}").getString("message").startsWith("Eksik"));
        // A node download with a path and a ticket is accepted, so the call waits on the save
        // dialog and answers null.
        assertNull(call("NativeFileTransfer", "download", "{\"url\":\"" + NODE + "download?path=x\",\"authorization\":\"" + TICKET + "\"}"));
    }

    @Test
    public void downloadArrivesByteForByteInTheBackgroundAndOpens() throws Exception {
        byte[] bytes = serve("files/report.apk", 300_000);
        // The target starts empty, so the whole file must arrive.
        File target = storageFile("report.apk", new byte[0]);
        String jobId = download("{\"url\":\"" + API + "download?path=files/report.apk\",\"authorization\":\"" + BEARER + "\","
            + "\"filename\":\"report.apk\",\"openAfterDownload\":true}", target);
        waitFor(jobId, "done");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // With openAfterDownload, the finished APK goes to a VIEW activity with the
        // package-archive type.
        assertTrue(saw("activity android.intent.action.VIEW data=content://com.android.externalstorage.documents/document/"));
        assertTrue(saw("type=application/vnd.android.package-archive"));
        assertTrue(saw("\"report.apk\" \"İndirme tamamlandı\" icon=ic_stat_download"));
        // jobId and requestId match here because the request named no id of its own.
        assertTrue(saw("\"jobId\":\"" + jobId + "\",\"requestId\":\"" + jobId + "\",\"name\":\"report.apk\",\"size\":300000,\"loaded\":300000,\"progress\":100"));
        assertTrue(call("NativeFileTransfer", "openDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("ok"));
        assertTrue(call("NativeFileTransfer", "listDownloads", "{}").getJSONArray("downloads").toString().contains(jobId));
        // A finished job can be dismissed, and after that it is gone from listDownloads.
        assertTrue(call("NativeFileTransfer", "dismissDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("ok"));
        assertFalse(call("NativeFileTransfer", "listDownloads", "{}").getJSONArray("downloads").toString().contains(jobId));
    }

    @Test
    public void partialFileResumesWithARangeAndACompleteOneFinishesOn416() throws Exception {
        byte[] bytes = serve("big.bin", 250_000);
        // The target already holds the first 100000 of 250000 bytes, so the download asks only for
        // the range from 100000 on.
        File partial = storageFile("big.bin", Arrays.copyOf(bytes, 100_000));
        String options = "{\"url\":\"" + API + "download?path=big.bin\",\"authorization\":\"" + BEARER + "\",\"filename\":\"big.bin\"}";
        waitFor(download(options, partial), "done");
        assertTrue(saw("backend GET big.bin bytes=100000-"));
        assertArrayEquals(bytes, Files.readAllBytes(partial.toPath()));
        // The second request has its own id and finds the file complete; the range past the end
        // ends as done, with all 250000 bytes counted.
        String again = download(options.replace("}", ",\"requestId\":\"again\"}"), partial);
        assertEquals(250_000, waitFor(again, "done").loaded);
        assertArrayEquals(bytes, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void failedAttemptsEndInErrorAndTheRetryButtonStartsOver() throws Exception {
        File target = storageFile("late.bin", new byte[0]);
        String jobId = download("{\"url\":\"" + API + "download?path=late.bin\",\"authorization\":\"" + BEARER + "\",\"filename\":\"late.bin\"}", target);
        // The notification id keeps the low 24 bits of the job id's hash under a fixed top byte,
        // giving the id this test later taps.
        int notification = 0x53000000 | (jobId.hashCode() & 0x00FFFFFF);
        // A request without an id is dropped without stopping the service that runs this job.
        download("{\"url\":\"" + API + "download?path=x.bin\",\"authorization\":\"" + BEARER + "\",\"requestId\":\"\"}", storageFile("x.bin", new byte[0]));
        assertFalse(saw("notification " + notification + " removed"));
        NativeDownloadService.DownloadJob job = waitFor(jobId, "error");
        // The file is not served yet, so all three attempts get 404 and the job stops in error.
        assertEquals(3, job.attempt);
        assertEquals("İndirme başarısız (HTTP 404)", job.error);
        byte[] bytes = serve("late.bin", 1000);
        // The retry button starts the job over; by now the file is served, so the job completes.
        phone.tap(notification, "Yeniden dene");
        waitFor(jobId, "done");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // Retry is refused once the job is done.
        assertTrue(call("NativeFileTransfer", "retryDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("rejected"));
    }

    @Test
    public void failedTargetSwitchesToTheFallbackUrl() throws Exception {
        byte[] bytes = serve("copy.bin", 5000);
        File target = storageFile("copy.bin", new byte[0]);
        String jobId = download("{\"url\":\"" + NODE + "download?path=missing.bin\",\"authorization\":\"" + TICKET + "\",\"filename\":\"copy.bin\","
            + "\"fallbackUrl\":\"" + API + "download?path=copy.bin\",\"fallbackAuthorization\":\"" + BEARER + "\"}", target);
        // The primary target lacks the file, so the second attempt goes to the fallback and
        // succeeds.
        assertEquals(2, waitFor(jobId, "done").attempt);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsAJobAndOnlyFinishedJobsAreDismissed() throws Exception {
        File target = storageFile("wait.bin", new byte[0]);
        String jobId = download("{\"url\":\"" + API + "download?path=wait.bin\",\"authorization\":\"" + BEARER + "\",\"filename\":\"wait.bin\"}", target);
        // With nothing served the job sits between attempts, which is not finished and so cannot
        // be dismissed.
        waitFor(jobId, "retrying");
        assertTrue(call("NativeFileTransfer", "dismissDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("rejected"));
        assertTrue(call("NativeFileTransfer", "cancelDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("ok"));
        waitFor(jobId, "cancelled");
        // A cancelled job can be neither cancelled again nor opened, but it can still be retried.
        assertTrue(call("NativeFileTransfer", "cancelDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("rejected"));
        assertTrue(call("NativeFileTransfer", "openDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("rejected"));
        // The cancelled notification offers the retry button.
        assertTrue(saw("\"wait.bin\" \"İndirme iptal edildi\" icon=ic_stat_download buttons=[Yeniden dene]"));
        byte[] bytes = serve("wait.bin", 2000);
        assertTrue(call("NativeFileTransfer", "retryDownload", "{\"jobId\":\"" + jobId + "\"}").getBoolean("ok"));
        waitFor(jobId, "done");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void apkUpdateIsVerifiedAndHandedToTheInstaller() throws Exception {
        byte[] apk = serve("apk/oblario-2.apk", 40_000);
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", value));
        // The expected hash has a leading space and is in upper case, yet it still matches, and
        // the hash is reported back as lower-case hex.
        JSObject ok = call("NativeFileTransfer", "installApk", "{\"url\":\"https://transfer-portal.example/apk/oblario-2.apk\",\"expectedSha256\":\" " + sha.toString().toUpperCase() + "\"}");
        assertEquals(sha.toString(), ok.getString("sha256"));
        assertTrue(saw("activity android.intent.action.VIEW data=content://com.oblario.app.fileprovider/apk_updates/oblario-update.apk type=application/vnd.android.package-archive"));
        assertTrue(saw("apkInstallProgress {\"progress\":100,\"downloadedBytes\":40000,\"totalBytes\":40000,\"status\":\"verifying\"}"));

        // A wrong hash fails, deletes the downloaded APK and reports an error progress with all
        // counts at zero.
        JSObject wrong = call("NativeFileTransfer", "installApk", "{\"url\":\"https://app.transfer-portal.example/apk/oblario-2.apk\",\"expectedSha256\":\"00\"}");
        assertTrue(wrong.getString("message").contains("SHA-256"));
        assertFalse(new File(phone.app.getCacheDir(), "apk_updates/oblario-update.apk").exists());
        assertTrue(saw("apkInstallProgress {\"progress\":0,\"downloadedBytes\":0,\"totalBytes\":0,\"status\":\"error\"}"));

        // Refused for plain http, a foreign host, a path outside apk and a non-APK extension.
        String[] refused = {"http://app.transfer-portal.example/apk/a.apk", "https://evil.example/apk/a.apk",
            "https://app.transfer-portal.example/files/a.apk", "https://app.transfer-portal.example/apk/a.zip"};
        for (String url : refused) {
            assertTrue(url, call("NativeFileTransfer", "installApk", "{\"url\":\"" + url + "\"}").getString("message").startsWith("Yalnız"));
        }
    }

    @Test
    public void publicDownloadGoesWithoutAuthorizationAndOnlyApksOpenInTheInstaller() throws Exception {
        byte[] bytes = serve("download/guide.pdf", 3000);
        File target = storageFile("guide.pdf", new byte[0]);
        // downloadPublic sends no authorization for a download path on the app host.
        String id = phone.call("NativeFileTransfer", "downloadPublic", Phone.json("{\"url\":\"https://app.transfer-portal.example/download/guide.pdf\",\"filename\":\"guide.pdf\"}"));
        phone.pick(target);
        waitFor(phone.answer(id).getString("jobId"), "done");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // Asking to open a public download that is not an APK is refused.
        assertTrue(call("NativeFileTransfer", "downloadPublic", "{\"url\":\"https://app.transfer-portal.example/download/guide.pdf\",\"openAfterDownload\":true}")
            .getString("message").equals("Yalnız OblaRio APK yayınları yükleyiciye aktarılabilir"));
        // A host that only begins with the app host's name is rejected.
        assertTrue(call("NativeFileTransfer", "downloadPublic", "{\"url\":\"https://app.transfer-portal.example.evil/download/a.apk\"}").getBoolean("rejected"));
    }

    @Test
    public void savedTextFixesThePickersDuplicateName() throws Exception {
        call("NativeFileTransfer", "saveText", "{\"filename\":\"notes.txt\",\"content\":\"bir\"}");
        phone.save("notes.txt");
        // The second save of the same name gets the picker's duplicate name, which the plugin
        // reports with the counter before the extension, while the first file keeps its content.
        String id = phone.call("NativeFileTransfer", "saveText", Phone.json("{\"filename\":\"notes.txt\",\"content\":\"iki\"}"));
        phone.save("notes.txt");
        assertEquals("notes (1).txt", phone.answer(id).getString("filename"));
        assertEquals("iki", Files.readString(new File(phone.storage, "notes (1).txt").toPath()));
        assertEquals("bir", Files.readString(new File(phone.storage, "notes.txt").toPath()));
    }
}
