package com.prilanix;

import com.prilanix.service.login.LoginService;
import com.prilanix.service.upload.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Uploading a file in chunks to the user's first in-tray.
 */
public class UploadServiceTest {

    private final String osName = System.getProperty("os.name");
    private final byte[] bytes = new byte[2500000];
    private TestService service;
    private JLabel status;
    private File file;

    @Before
    public void setUp() throws Exception {
        // AWT and networking are up before os.name changes (their set-up reads it); macOS is presented
        // because UploadService writes its chunk files only on Windows and Mac
        status = new JLabel();
        service = TestService.start();
        System.setProperty("os.name", "Mac OS X");
        new Random().nextBytes(bytes);
        file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() {
        System.setProperty("os.name", osName);
        service.stop();
        file.delete();
    }

    @Test
    public void uploadedFileArrivesByteIdentical() throws Exception {
        String token = new LoginService(null).login(LOGIN, PASSWORD);
        new UploadService(status).uploadFile(token, FIRST_INTRAY_ID, file);
        File[] uploads = new File(service.documents(), FIRST_INTRAY_ID).listFiles();
        assertEquals(1, uploads.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(uploads[0], file.getName()).toPath()));
        assertEquals("Document " + uploads[0].getName() + " was successfully uploaded", status.getText());
    }

    @Test
    public void unreachableServiceShowsCheckConnection() throws Exception {
        service.stop();
        new UploadService(status).uploadFile("token", FIRST_INTRAY_ID, file);
        assertEquals("Check internet connection", status.getText());
    }
}
