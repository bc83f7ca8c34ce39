/*
 * Builds MultiPartRequest objects without sending them, and reads their content types and bodies.
 * The body is a URL-encoded form while there are only params, and becomes multipart once a file is
 * added or forceMultiPart is called. Params added before and after that switch all appear as
 * parts. The test also checks that a file deleted before the body is built makes getBody throw,
 * and that a request built without a params map still accepts addParam.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.selroria.libs.MultiPartRequest;

/** The request that carries every Api call (form) and the staff uploads (multipart). */
public class MultiPartRequestTest extends AppTest {
    @Test
    public void formBodyAndMultipartBody() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", "9001");
        params.put("msg", "a b&c");
        MultiPartRequest<String> form = new MultiPartRequest<String>("http://portal.example:8086/sasapi0/x", null, null, params);
        // With only params, the body is a URL-encoded form in UTF-8.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", form.getBodyContentType());
        // Volley form-encodes the params (ending each pair with &)
        assertEquals("uid=9001&msg=a+b%26c&", new String(form.getBody(), StandardCharsets.UTF_8));

        // Adding a file turns the same request into multipart. The boundary is read back from the
        // content type, after its '='.
        form.addFile("file", "JPEGDATA".getBytes(StandardCharsets.ISO_8859_1), "p.jpg");
        form.addParam("token", "staff-token-1");
        String type = form.getBodyContentType();
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // ISO-8859-1 maps each byte to one char, so the raw file bytes compare exactly.
        String body = new String(form.getBody(), StandardCharsets.ISO_8859_1);
        assertTrue(body.startsWith("--" + type.substring(type.indexOf('=') + 1) + "\r\n"));
        // the params from before the file, the file, and the param added after it
        assertTrue(body, body.contains("name=\"uid\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n9001\r\n"));
        assertTrue(body.contains("name=\"msg\"") && body.contains("\r\n\r\na b&c\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"p.jpg\"") && body.contains("\r\n\r\nJPEGDATA\r\n"));
        assertTrue(body.contains("name=\"token\"") && body.contains("\r\n\r\nstaff-token-1\r\n"));
        // A second getBody gives the same text, so the boundary stays the same between calls.
        assertEquals(body, new String(form.getBody(), StandardCharsets.ISO_8859_1));

        // With no params map and no file, forceMultiPart alone makes the body multipart. The parts
        // hold only params and carry no filename.
        MultiPartRequest<String> forced = new MultiPartRequest<String>("http://portal.example:8086/sasapi0/x", null, null, (Map<String, String>) null);
        forced.addParam("uid", "9001");
        forced.forceMultiPart();
        forced.addParam("token", "t");
        assertTrue(forced.getBodyContentType().startsWith("multipart/form-data; boundary="));
        body = new String(forced.getBody(), StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"uid\"") && body.contains("name=\"token\"") && !body.contains("filename="));

        // a file gone before the body is written fails the request instead of sending the form params
        File gone = File.createTempFile("gone", ".jpg");
        forced.addFile("file", gone);
        gone.delete();
        // AuthFailureError is the checked exception that Volley's getBody declares, so the failure
        // is reported as that type.
        assertThrows(AuthFailureError.class, forced::getBody);

        // A request built with the three-argument constructor has no params map, and addParam must
        // still work on it.
        new MultiPartRequest<String>("http://portal.example:8086/sasapi0/x", null, null).addParam("uid", "9001");
    }
}
