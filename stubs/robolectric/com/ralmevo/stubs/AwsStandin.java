// Stand-in for Amazon Cognito Identity and Amazon S3: one HTTPS server on this machine's loopback,
// with its own certificate, answering what the uploader asks: GetId and GetCredentialsForIdentity
// (JSON), and S3's multipart upload, path-style (XML). Signatures are not checked; objects and
// uploads are kept in memory.
package com.ralmevo.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandin
{
    /** The port that src/test/resources/aws-regions.xml names for eu-central-1's s3 and cognito-identity. */
    public static final int PORT = 18443;

    private final HttpsServer server;
    private final Set<String> identities = ConcurrentHashMap.newKeySet();
    /** Parts of the open uploads, by "bucket/key?uploadId". */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> etags = new ConcurrentHashMap<>();

    /** Serves with the key and certificate in the trust store that the tests and the example set. */
    public AwsStandin() throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The stored object at "bucket/key", or null. */
    public byte[] object(String bucketAndKey)
    {
        return objects.get(bucketAndKey);
    }

    /** The stored object's ETag; a multipart object's ends in "-" and its number of parts. */
    public String etag(String bucketAndKey)
    {
        return etags.get(bucketAndKey);
    }

    /** How many multipart uploads are neither completed nor aborted. */
    public int openUploads()
    {
        return uploads.size();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null)
            {
                cognito(exchange, target.substring(target.indexOf('.') + 1),
                        JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            else
            {
                s3(exchange, body);
            }
        }
        catch (Exception e)
        {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    private void cognito(HttpExchange exchange, String operation, JsonObject request) throws IOException
    {
        JsonObject response = new JsonObject();
        if (operation.equals("GetId"))
        {
            // The request, IdentityPoolId included, is never read, so any pool is accepted, where
            // Cognito answers a pool that does not exist with an error.
            String identityId = UUID.randomUUID().toString();
            identities.add(identityId);
            response.addProperty("IdentityId", identityId);
        }
        else if (operation.equals("GetCredentialsForIdentity") && identities.contains(request.get("IdentityId").getAsString()))
        {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            response.add("IdentityId", request.get("IdentityId"));
            response.add("Credentials", credentials);
        }
        else
        {
            response.addProperty("__type", "ResourceNotFoundException");
            response.addProperty("message", operation + ": no such identity or operation");
            reply(exchange, 400, "application/x-amz-json-1.1", response.toString());
            return;
        }
        reply(exchange, 200, "application/x-amz-json-1.1", response.toString());
    }

    private void s3(HttpExchange exchange, byte[] body) throws Exception
    {
        String target = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            int equals = pair.indexOf('=');
            query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
        }
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        Map<Integer, byte[]> parts = uploadId == null ? null : uploads.get(target + "?" + uploadId);
        int slash = target.indexOf('/');
        String bucketAndKey = "<Bucket>" + target.substring(0, slash) + "</Bucket><Key>" + target.substring(slash + 1) + "</Key>";

        if (method.equals("POST") && query.containsKey("uploads"))
        {
            // Any bucket is accepted, where S3 answers NoSuchBucket for a bucket that does not
            // exist.
            uploadId = UUID.randomUUID().toString();
            uploads.put(target + "?" + uploadId, new ConcurrentHashMap<>());
            reply(exchange, 200, "application/xml", "<InitiateMultipartUploadResult>" + bucketAndKey
                    + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        else if (uploadId != null && parts == null)
        {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
        }
        else if (method.equals("PUT") && query.containsKey("partNumber"))
        {
            String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            byte[] data = sha256 != null && sha256.startsWith("STREAMING-") ? decodeChunks(body) : body;
            // Any part number is kept, where S3 takes only 1 to 10000.
            parts.put(Integer.valueOf(query.get("partNumber")), data);
            exchange.getResponseHeaders().set("ETag", "\"" + hex(md5(data)) + "\"");
            reply(exchange, 200, "application/xml", "");
        }
        else if (method.equals("DELETE") && parts != null)
        {
            uploads.remove(target + "?" + uploadId);
            reply(exchange, 204, "application/xml", "");
        }
        else if (method.equals("POST") && parts != null)
        {
            // Listed parts are put in ascending order, duplicates are merged and the request's
            // ETags are ignored, whereas S3 rejects an out-of-order list with InvalidPartOrder and
            // a part whose ETag does not match with InvalidPart.
            Set<Integer> listed = new TreeSet<>();
            Matcher partNumber = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (partNumber.find()) listed.add(Integer.valueOf(partNumber.group(1)));
            if (listed.isEmpty())
            {
                error(exchange, 400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
                return;
            }
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            ByteArrayOutputStream digests = new ByteArrayOutputStream();
            for (int number : listed)
            {
                byte[] part = parts.get(number);
                if (part == null)
                {
                    error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                    return;
                }
                // No minimum part size is enforced, where S3 fails completion with EntityTooSmall
                // when any part but the last is under 5 MiB.
                object.write(part);
                digests.write(md5(part));
            }
            String etag = "\"" + hex(md5(digests.toByteArray())) + "-" + listed.size() + "\"";
            objects.put(target, object.toByteArray());
            etags.put(target, etag);
            uploads.remove(target + "?" + uploadId);
            reply(exchange, 200, "application/xml", "<CompleteMultipartUploadResult><Location>https://127.0.0.1:" + PORT + "/" + target
                    + "</Location>" + bucketAndKey + "<ETag>" + etag + "</ETag></CompleteMultipartUploadResult>");
        }
        else
        {
            // Plain PutObject, GetObject and HeadObject requests end here, which S3 would serve.
            error(exchange, 501, "NotImplemented", "The stand-in does not serve " + method + " " + exchange.getRequestURI());
        }
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<bytes>\r\n", ending with size 0. */
    private static byte[] decodeChunks(byte[] body)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int position = 0;
        while (true)
        {
            int lineEnd = position;
            while (body[lineEnd] != '\r') lineEnd++;
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            // Whatever follows the zero-size chunk, such as a trailing checksum, is dropped
            // unchecked, where S3 verifies it.
            if (size == 0) return data.toByteArray();
            data.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    private static byte[] md5(byte[] data) throws Exception
    {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
    {
        reply(exchange, status, "application/xml", "<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
