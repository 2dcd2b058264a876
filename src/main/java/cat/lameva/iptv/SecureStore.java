/*
 * Keeps the list of connections, credentials included, in one encrypted file under the app's files
 * directory. write() turns every Source into a JSON array and encrypts it with AES-GCM under a key
 * created once in the Android Keystore. It stores the IV followed by the ciphertext and tag;
 * read() splits them apart again and rebuilds the list. Each write replaces the whole list, so
 * callers always pass every connection.
 */
package cat.lameva.iptv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** The saved connections, encrypted with AES-GCM under a key kept in the Android Keystore. */
final class SecureStore {
    private static final String ALIAS = "la_meva_iptv_connections";
    /**
     * read() takes the first 12 bytes of the file as the GCM IV; this matches the IV the cipher
     * makes in write().
     */
    private static final int IV_BYTES = 12;
    /**
     * AtomicFile writes a new copy and swaps it in only on finishWrite, so a write that fails
     * leaves the previous file whole.
     */
    private final AtomicFile file;

    SecureStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "connections.bin"));
    }

    /** Throws when what is stored cannot be decrypted or parsed. */
    List<Source> read() throws Exception {
        List<Source> sources = new ArrayList<>();
        byte[] sealed;
        // A missing file means no connection has been saved yet, which gives an empty list rather
        // than an error.
        try { sealed = file.readFully(); } catch (FileNotFoundException never) { return sources; }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is checked by doFinal over the rest of the file, so an altered file or a
        // different key makes read() throw instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, IV_BYTES));
        JSONArray array = new JSONArray(new String(
                cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES), StandardCharsets.UTF_8));
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            // Every field is required: getString and getBoolean throw on a missing key, so one
            // incomplete record fails the whole read.
            sources.add(new Source(item.getString("id"), item.getString("name"), item.getString("url"),
                    item.getString("username"), item.getString("password"), item.getBoolean("xtream"),
                    item.getBoolean("allowsHttp")));
        }
        return sources;
    }

    void write(List<Source> sources) throws Exception {
        JSONArray array = new JSONArray();
        for (Source source : sources) {
            array.put(new JSONObject().put("id", source.id).put("name", source.name).put("url", source.url)
                    .put("username", source.username).put("password", source.password)
                    .put("xtream", source.xtream).put("allowsHttp", source.allowsHttp));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one for each write; getIV returns it,
        // and it is stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = file.startWrite();
        try {
            output.write(iv);
            output.write(sealed);
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite discards the half-written copy and the exception is rethrown, so the
            // caller knows the list was not saved.
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * load(null) is required before the Android Keystore can be used. The first call generates a
     * 256-bit AES key for GCM without padding, and later calls return that key. If the alias is
     * gone while the file still exists, a new key is made and read() then fails to decrypt the old
     * file.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }
}
