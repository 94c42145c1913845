/*
 * Stand-in for Google Drive's server (API v3), which can't be had here: a small HTTP server on 127.0.0.1
 * (a free port) for the backups' upload, list and download, keeping files in memory. start() sets the
 * system property "drive.root", which the app's Drive client reads where it is built.
 */
package com.obtenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's server (API v3), for the calls the backups make: list files, read a
 * file's metadata or content, and a resumable upload. Files are kept in memory in the order they
 * were created. It listens on 127.0.0.1 on a free port; the system property "drive.root" points
 * the app's Drive client at it.
 */
public final class DriveServer {
    private final Map<String, String> mNames = new LinkedHashMap<>();
    private final Map<String, byte[]> mData = new LinkedHashMap<>();
    private final HttpServer mServer;

    private DriveServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server and points the Drive client at it through "drive.root". */
    public static DriveServer start() throws IOException {
        DriveServer server = new DriveServer();
        System.setProperty("drive.root", "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/");
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        byte[] body = ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
        try {
            if (path.equals("/upload/drive/v3/files") && ex.getRequestMethod().equals("POST")) {
                // starts a resumable upload: the metadata now, the content with the PUT below
                String id = "f" + (mNames.size() + 1);
                mNames.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name"));
                ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + mServer.getAddress().getPort()
                        + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                reply(ex, 200, new byte[0]);
            } else if (path.equals("/upload/drive/v3/files") && ex.getRequestMethod().equals("PUT")) {
                String id = query.replaceAll(".*upload_id=", "");
                mData.put(id, body);
                reply(ex, 200, file(id).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/drive/v3/files")) {
                JSONArray files = new JSONArray();
                for (String id : mData.keySet()) files.put(file(id));
                reply(ex, 200, new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/drive/v3/files/") && mData.containsKey(path.substring(16))) {
                String id = path.substring(16);
                reply(ex, 200, query.contains("alt=media") ? mData.get(id)
                        : file(id).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (JSONException e) {
            reply(ex, 400, new byte[0]);
        }
    }

    private JSONObject file(String id) throws JSONException {
        return new JSONObject().put("kind", "drive#file").put("id", id).put("name", mNames.get(id));
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
