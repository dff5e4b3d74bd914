/*
 * Plain JUnit test, without Robolectric, of the stub backend over real HTTP. It starts the server
 * on port 0, so any free port is used, logs in with a 3DES-encrypted password, then checks that
 * the recording endpoint answers only the issued token and counts only accepted calls.
 */
package stub.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

public class BackendServerTest {
    /**
     * DESede in CBC mode with PKCS5 padding; DESedeKeySpec needs at least 24 key bytes and the IV
     * must be 8 bytes, one block. The server accepts desStr made this way, as the test shows.
     */
    private static String des3(String plain) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes())), new IvParameterSpec("D076D35C".getBytes()));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Setting doOutput turns the request into a POST with a JSON body; without json it stays a
     * GET. getInputStream throws for HTTP statuses of 400 and above, so the error codes read here
     * come in the body of a successful response.
     */
    private static String call(String url, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) c.setRequestProperty("JEECMS-Auth-Token", token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void passwordLoginChecksTheEncryptedPasswordAndIssuesAToken() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            server.addUser("13800000000", "secret");
            String login = server.baseUrl() + "/loginByPwd";
            String wrong = call(login, "{\"identity\":\"13800000000\",\"desStr\":\"" + des3("guess") + "\"}", null);
            // A wrong password gives code 400 with "账号或密码错误" in the body.
            assertTrue(wrong, wrong.startsWith("{\"code\":400,\"message\":\"账号或密码错误\""));

            String ok = call(login, "{\"identity\":\"13800000000\",\"desStr\":\"" + des3("secret") + "\"}", null);
            String token = server.tokenOf("13800000000");
            // The answer must carry the very token the server now holds for the account.
            assertTrue(ok, ok.startsWith("{\"code\":200,") && ok.contains("\"token\":\"" + token + "\""));

            String url = server.baseUrl() + "/material/recrodingOver?materialId=5";
            // An unknown token gives code 401, and only the real token's call is counted, so
            // materialId 5 ends with one record.
            assertTrue(call(url, null, "forged").startsWith("{\"code\":401,"));
            assertTrue(call(url, null, token).contains("\"data\":1"));
            assertEquals(1, server.recordCount(5));
        } finally {
            server.stop();
        }
    }
}
