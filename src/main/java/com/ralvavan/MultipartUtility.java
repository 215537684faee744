/*
 * Builds a multipart/form-data POST body by hand and writes each part to the connection as it is
 * added. The constructor opens the connection and its output stream at once. After that, any
 * addFormField and addFilePart calls may follow. finish comes last, once: it writes the closing
 * boundary, checks the status and reads the reply. All text is encoded with the charset given to
 * the constructor.
 */
package com.ralvavan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * POSTs a multipart/form-data request over HttpURLConnection.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * Boundary text is the creation time in milliseconds between === marks; it must not occur
     * inside any part's content.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fetching the output stream starts the request, so every header has to be set before this
        // line.
        outputStream = connection.getOutputStream();
    }

    /**
     * Adds a form field. A null value is sent as an empty field.
     */
    void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + (value == null ? "" : value) + LINE_FEED);
    }

    void addFilePart(String fieldName, File uploadFile) throws IOException {
        String contentType = java.net.URLConnection.guessContentTypeFromName(uploadFile.getName());
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_FEED + LINE_FEED);
        // The whole file is read into memory before it is written, so its size is bounded by the
        // heap; its bytes go out raw, not through the charset.
        outputStream.write(Files.readAllBytes(uploadFile.toPath()));
        write(LINE_FEED);
    }

    /**
     * Ends the request and returns the reply's lines. A status other than OK is an IOException.
     */
    List<String> finish() throws IOException {
        // The closing boundary ends in an extra --, which marks the end of the last part.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        // Waits for the server's answer now that the body is closed.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        List<String> response = new ArrayList<>();
        // Reply lines are decoded with the same charset and returned without their line endings.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        connection.disconnect();
        return response;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
