/*
 * Drives UploadService directly against the service TestService starts. A random 2,500,000-byte
 * file must arrive byte for byte in the first in-tray. A chunk answered with status 500 must end
 * the upload after that one post, with an IOException and "Upload error.". A stopped service must
 * leave "Check internet connection" on the label without the call throwing. Each test gets a fresh
 * service, file and label, and tearDown stops the service and deletes the file.
 */
package com.prilanix;

import com.prilanix.service.login.LoginService;
import com.prilanix.service.upload.UploadService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Uploading a file in chunks to the user's first in-tray.
 */
public class UploadServiceTest {

    private final byte[] bytes = new byte[2500000];
    private TestService service;
    private JLabel status;
    private File file;

    @Before
    public void setUp() throws Exception {
        status = new JLabel();
        service = TestService.start();
        // Random content, so a reordered, dropped or altered chunk makes the byte comparison fail.
        new Random().nextBytes(bytes);
        file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() {
        service.stop();
        file.delete();
    }

    @Test
    public void uploadedFileArrivesByteIdentical() throws Exception {
        String token = new LoginService(null).login(LOGIN, PASSWORD);
        new UploadService(status).uploadFile(token, FIRST_INTRAY_ID, file);
        // Documents are kept as in-tray id / document id / file name, so the single folder here is
        // named by the document id that the status text also names.
        File[] uploads = new File(service.documents(), FIRST_INTRAY_ID).listFiles();
        assertEquals(1, uploads.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(uploads[0], file.getName()).toPath()));
        assertEquals("Document " + uploads[0].getName() + " was successfully uploaded", status.getText());
    }

    @Test
    public void refusedChunkEndsTheUploadWithAnError() throws Exception {
        String token = new LoginService(null).login(LOGIN, PASSWORD);
        service.failChunks(500);
        try {
            new UploadService(status).uploadFile(token, FIRST_INTRAY_ID, file);
            fail();
        } catch (IOException e) {
            // chunkPosts counts the posts the failing server got, so 1 shows the upload stopped at
            // the first refused chunk.
            assertEquals(1, service.chunkPosts);
            assertEquals("Upload error.", status.getText());
        }
    }

    @Test
    public void unreachableServiceShowsCheckConnection() throws Exception {
        // With the service stopped before any login, nothing answers, so the made-up token is
        // never checked.
        service.stop();
        new UploadService(status).uploadFile("token", FIRST_INTRAY_ID, file);
        assertEquals("Check internet connection", status.getText());
    }
}
