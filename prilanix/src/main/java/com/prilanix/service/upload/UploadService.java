/*
 * Uploads a local file to the server in pieces of CHUNK_SIZE bytes. uploadFile first calls
 * createIntrayFile, which posts the file's name, size and chunk count as JSON to the in-tray's
 * documents URL and returns the server's document record; if that returns null, nothing else
 * happens. Each chunk is then copied from the file into a temp file from createChunkFile, posted
 * by uploadChunk to a URL built from the document id and a 1-based chunk number, and deleted. All
 * requests share one JAX-RS client and carry the caller's bearer token, and outcomes go into the
 * status label the constructor receives.
 */
package com.prilanix.service.upload;

import com.prilanix.util.PrilanixConstants;
import com.prilanix.util.PrilanixStatusMessages;
import com.prilanix.util.OSValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.swing.JLabel;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * Service to upload files to Prilanix.
 */
public class UploadService {

    private Log log = LogFactory.getLog(UploadService.class);

    private Client client;

    private JLabel statusMessage;

    // chunk file size in bytes (10^6)
    public static final int CHUNK_SIZE = 1000000;

    public UploadService(JLabel statusMessage) {
        this.statusMessage = statusMessage;
        client = ClientBuilder.newClient();
    }

    /**
     * Upload file to Prilanix.
     *
     * @param accessToken access token
     * @param intray      selected intray
     * @param uploadFile  file to upload
     * @throws IOException if reading the file, writing a chunk or posting it fails
     */
    public void uploadFile(String accessToken, String intray, File uploadFile) throws IOException {

        // A null result means the metadata request failed and the label already says why, so no
        // file is opened and no chunk is sent.
        CreateIntrayResponse intrayResponse = createIntrayFile(accessToken, intray, uploadFile);
        if (intrayResponse == null) {
            return;
        }

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(uploadFile));

        long fileSize = uploadFile.length();

        log.info("File " + uploadFile.getName() + " : File size " + fileSize);

        int subfile;
        // Runs once per full chunk: for 2,500,000 bytes fileSize / CHUNK_SIZE is 2, so chunks 0
        // and 1 are copied here and subfile ends at 2.
        for (subfile = 0; subfile < fileSize / CHUNK_SIZE; subfile++) {

            // Chunk names add a 0-based suffix to the upload's name, for example report.pdf.0,
            // then report.pdf.1.
            File chunkFile = createChunkFile(uploadFile.getName() + "." + subfile);

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(chunkFile));
            // Only full chunks are copied in this loop, so every read falls before the end of the
            // file and returns a data byte.
            for (int currentByte = 0; currentByte < CHUNK_SIZE; currentByte++) {
                out.write(in.read());
            }
            out.close();

            // Chunks are numbered from 1, so the file with suffix 0 is posted as chunk 1; if the
            // post throws, the loop stops and this chunk file is not deleted.
            uploadChunk(accessToken, chunkFile, subfile + 1, intrayResponse.getId());
            if (chunkFile.delete()) {
                log.info("File " + chunkFile.getName() + " was successfully deleted");
            }
        }

        // After the loop subfile equals the count of full chunks, and this block sends what is
        // left of the stream as the trailing chunk that createIntrayFile counted: 2,500,000 bytes
        // give report.pdf.2 holding 500,000 bytes, posted as chunk 3.
        if (fileSize != CHUNK_SIZE * (subfile - 1)) {
            File chunkFile = createChunkFile(uploadFile.getName() + "." + subfile);

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(chunkFile));
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            out.close();

            uploadChunk(accessToken, chunkFile, subfile + 1, intrayResponse.getId());
            if (chunkFile.delete()) {
                log.info("File " + chunkFile.getName() + " was successfully deleted");
            }
        }

        in.close();

        // Reached only when every chunk was accepted: a refused chunk throws before.
        statusMessage.setText(PrilanixStatusMessages.uploadEnded.replace("{documentId}", intrayResponse.getId()));
    }

    /**
     * Chunk files go into the per-platform temp folder; other systems use the JVM's temp folder.
     */
    private File createChunkFile(String fileName) {
        if (OSValidator.isWindows()) {
            return new File(PrilanixConstants.winPrilanixTempFolder + fileName);
        } else if (OSValidator.isMac()) {
            return new File(PrilanixConstants.macPrilanixTempFolder + fileName);
        }
        return new File(System.getProperty("java.io.tmpdir"), fileName);
    }

    private CreateIntrayResponse createIntrayFile(String accessToken, String intray, File uploadFile) {

        log.info("Creating intray file for " + uploadFile.getName());

        CreateIntrayRequest intrayRequest = new CreateIntrayRequest();
        intrayRequest.setName(uploadFile.getName());
        // One more than the count of full chunks, matching the trailing chunk sent after
        // uploadFile's loop: 2,500,000 bytes declare 3 chunks.
        intrayRequest.setChunksCount((int) (uploadFile.length() / CHUNK_SIZE) + 1);
        intrayRequest.setSize(uploadFile.length());

        String targetUrl = PrilanixConstants.metadataUrl.replace("{intrayId}", intray);

        Invocation invocation = client.target(targetUrl)
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + accessToken)
                .buildPost(Entity.json(intrayRequest));

        try {
            Response response = invocation.invoke();

            // Only 200 counts as success; any other status, other 2xx codes included, is logged
            // with the response body, shown as uploadError and reported as null.
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                String responseValue = response.readEntity(String.class);
                response.close();
                log.error("Status: " + response.getStatus() + " : " + responseValue);
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                return null;
            }

            // The JSON reply is mapped onto CreateIntrayResponse, whose id every chunk URL and the
            // final status message use.
            CreateIntrayResponse responseValue = response.readEntity(CreateIntrayResponse.class);
            response.close();

            log.info("Intray file successfully created : " + responseValue.getCreationDate() + " : "
                    + responseValue.getId() + " : " + responseValue.getName());

            return responseValue;
        } catch (ProcessingException ex) {
            // ProcessingException covers requests that could not be sent or read, such as no
            // connection, and is shown as a connectivity message instead of being thrown.
            statusMessage.setText(PrilanixStatusMessages.internetOff);
            return null;
        }
    }

    /**
     * Posts one chunk as the multipart field "Chunk". A refused or broken post throws, so no
     * further chunk goes out and the upload is not reported as done.
     */
    private void uploadChunk(String accessToken, File chunk, int chunkNumber, String documentId) throws IOException {

        log.info("Start upload file " + chunkNumber + " : " + chunk.getName());

        // Example: document id abc and chunk 3 turn the template into
        // .../documents/abc/chunks?number=3.
        String targetUrl = PrilanixConstants.uploadUrl.replace("{documentId}", documentId)
                .replace("{number}", String.valueOf(chunkNumber));

        MultipartFormDataOutput mdo = new MultipartFormDataOutput();
        mdo.addFormData("Chunk", new FileInputStream(chunk), MediaType.APPLICATION_OCTET_STREAM_TYPE);
        // The empty anonymous subclass keeps the MultipartFormDataOutput type argument at runtime,
        // which JAX-RS needs to pick a writer for the multipart body.
        GenericEntity<MultipartFormDataOutput> entity = new GenericEntity<MultipartFormDataOutput>(mdo) {
        };

        Invocation invocation = client.target(targetUrl)
                .request(MediaType.TEXT_PLAIN)
                .header("Authorization", "Bearer " + accessToken)
                .buildPost(Entity.entity(entity, MediaType.MULTIPART_FORM_DATA_TYPE));

        Response response;
        try {
            response = invocation.invoke();
        } catch (ProcessingException ex) {
            // Send failures become IOException, so uploadFile stops at this chunk and never
            // reports success.
            throw new IOException(ex);
        }

        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            String responseValue = response.readEntity(String.class);
            response.close();
            log.error("Status: " + response.getStatus() + " : " + responseValue);
            statusMessage.setText(PrilanixStatusMessages.uploadError);
            throw new IOException("Status: " + response.getStatus() + " : " + responseValue);

        } else {
            response.readEntity(String.class);
            response.close();
            log.info("File " + chunkNumber + " : " + chunk.getName() + " was successfully uploaded");
        }
    }
}
