/*
 * Writes and reads the archive container: magic bytes, a one-byte version, a four-byte big-endian
 * header length and a UTF-8 JSON header, then the payload, either plain or AES-GCM encrypted under
 * a PBKDF2 key from the password. openArchiveWriter writes the header and returns a size-bounded
 * stream for the payload. decryptArchive reads and checks the header, derives the key from the
 * header's parameters and copies the payload to a file through transferArchive. Both sides feed
 * the header bytes to GCM as additional data, so any change to the header makes the tag check at
 * doFinal fail. Salts, IVs, keys, header copies and buffers are zero-filled after use.
 */
package app.archive;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArchiveFormat {
    public static final byte[] magicBytes = "LSMBK002".getBytes(StandardCharsets.US_ASCII);
    /**
     * 64 × 1024 = 65536 bytes; this limit is enforced both when writing and when reading a header.
     */
    private static final int MAX_HEADER_BYTES = 64 * 1024;
    private static final int ENCRYPTED_BUFFER_BYTES = 32768;
    /**
     * New headers always use this count, while readers accept any count from 1 to
     * MAX_PASSWORD_PBKDF2_ITERATIONS, so a header cannot demand an unbounded key derivation.
     */
    private static final int PASSWORD_PBKDF2_ITERATIONS = 100_000;
    private static final int MAX_PASSWORD_PBKDF2_ITERATIONS = 6_000_000;
    private static final int PBKDF2_KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int MIN_SALT_BYTES = 8;
    private static final int MAX_SALT_BYTES = 256;
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * 128 / 8 = 16 bytes; it is added to the decryption input limit because the tag follows the
     * ciphertext.
     */
    private static final int GCM_TAG_BYTES = GCM_TAG_BITS / 8;
    /**
     * 512 × 1024 × 1024 = 536870912, which still fits in an int.
     */
    private static final int MAX_ENCRYPTED_ARCHIVE_BYTES = 512 * 1024 * 1024;
    /**
     * In strict mode the decrypting cipher may hold back fewer than this many input bytes at any
     * point.
     */
    private static final int STRICT_GCM_FINAL_FLUSH_MAX_BYTES = 32;
    private static final int ARCHIVE_VERSION = 2;
    public static final SecureRandom random = new SecureRandom();

    /**
     * Returns "unknown" for a null context or a failed lookup; a null versionName is returned as
     * is.
     */
    public static String getAppVersion(Context context) {
        if (context == null) {
            return "unknown";
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Returns 0 for a null context, missing applicationInfo or any failure; on API 28 and later
     * the long version code is cut to an int by the cast.
     */
    public static int getAppVersionCode(Context context) {
        try {
            if (context == null) {
                return 0;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.applicationInfo == null) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes most significant byte first, so 300 (0x0000012C) becomes 00 00 01 2C; this matches
     * the DataInputStream.readInt used in readHeaderBytes.
     */
    public static void writeInt32(BufferedOutputStream stream, int value) throws IOException {
        stream.write(value >>> 24 & 0xff);
        stream.write(value >>> 16 & 0xff);
        stream.write(value >>> 8 & 0xff);
        stream.write(value & 0xff);
    }

    public static BoundedOutputStream openArchiveWriter(BufferedOutputStream sink,
                                                        Context requestContext,
                                                        char[] password,
                                                        boolean encrypt) throws IOException {
        // A password is required only when encrypting; plain archives ignore it.
        if (encrypt && password == null) {
            throw new IllegalArgumentException();
        }
        // For plain archives, salt and iv stay all zero and never reach the header.
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[GCM_IV_BYTES];
        byte[] headerBytes = null;
        byte[] key = null;
        try {
            JSONObject header = new JSONObject()
                    .put("format", "LSMBK")
                    .put("version", ARCHIVE_VERSION)
                    .put("createdAt", System.currentTimeMillis())
                    .put("appVersion", getAppVersion(requestContext))
                    .put("appVersionCode", getAppVersionCode(requestContext));
            if (encrypt) {
                // Each archive gets a fresh random salt and IV, so every archive has its own key
                // and GCM never reuses an IV under one key.
                random.nextBytes(salt);
                random.nextBytes(iv);
                header.put("encryption", "password")
                        .put("kdf", new JSONObject()
                                .put("algorithm", "PBKDF2WithHmacSHA256")
                                .put("iterations", PASSWORD_PBKDF2_ITERATIONS)
                                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                                .put("keyBits", PBKDF2_KEY_BITS))
                        .put("cipher", new JSONObject()
                                .put("algorithm", "AES/GCM/NoPadding")
                                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                                .put("tagBits", GCM_TAG_BITS));
            } else {
                header.put("encryption", "none");
            }
            headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
            // Checked before anything is written, so an oversized header leaves the sink
            // untouched.
            if (headerBytes.length > MAX_HEADER_BYTES) {
                throw new IOException("archive header too large");
            }
            sink.write(magicBytes);
            // write(int) writes only the low byte, here 2.
            sink.write(ARCHIVE_VERSION);
            writeInt32(sink, headerBytes.length);
            sink.write(headerBytes);
            if (!encrypt) {
                // Plain payload goes straight to the sink, bounded by memoryLimit(false).
                return new BoundedOutputStream(
                        sink,
                        DateFilters.memoryLimit(false),
                        false);
            }
            // Key derivation and cipher setup happen only after the header is in the sink, which
            // is why the AAD below can reuse headerBytes.
            key = deriveKey(password, salt, PASSWORD_PBKDF2_ITERATIONS);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            // The plain header is authenticated as additional data.
            cipher.updateAAD(headerBytes);
            // The bounded stream wraps the encrypting one, so payload bytes pass the bound before
            // they are encrypted.
            return new BoundedOutputStream(
                    new EncryptingOutputStream(cipher, sink),
                    DateFilters.memoryLimit(true),
                    true);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            // JSON, runtime and crypto failures all surface as one IOException, with the original
            // kept as the cause.
            throw new IOException("Unable to initialize archive encryption", exception);
        } finally {
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(iv, (byte) 0);
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (headerBytes != null) {
                Arrays.fill(headerBytes, (byte) 0);
            }
        }
    }

    /**
     * Reads the magic, the version byte and the length, and rejects anything else. The lower bound
     * of 2 is the size of "{}", the smallest JSON object, and a negative length read by readInt
     * also fails.
     */
    public static byte[] readHeaderBytes(DataInputStream in) throws IOException {
        byte[] actual = new byte[magicBytes.length];
        in.readFully(actual);
        if (!Arrays.equals(magicBytes, actual)) {
            throw new IOException("unsupported archive");
        }
        if (in.readUnsignedByte() != ARCHIVE_VERSION) {
            throw new IOException("unsupported archive version");
        }
        int headerSize = in.readInt();
        if (headerSize < 2 || headerSize > MAX_HEADER_BYTES) {
            throw new IOException("invalid archive header");
        }
        byte[] headerBytes = new byte[headerSize];
        in.readFully(headerBytes);
        return headerBytes;
    }

    public static JSONObject parseHeader(byte[] headerBytes) throws IOException, JSONException {
        JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        // The JSON repeats the format and version, and both must match independently of the
        // version byte.
        if (!"LSMBK".equals(header.optString("format"))
                || header.optInt("version", -1) != ARCHIVE_VERSION) {
            throw new IOException("unsupported archive format");
        }
        return header;
    }

    public static boolean isEncrypted(JSONObject header) throws IOException {
        // A missing encryption field counts as password-encrypted, so such an archive needs a
        // password; unknown values are rejected.
        String encryption = header.optString("encryption", "password");
        if ("password".equals(encryption)) {
            return true;
        }
        if ("none".equals(encryption)) {
            return false;
        }
        throw new IOException("unsupported archive encryption");
    }

    /**
     * Consumes the header from input and leaves the stream positioned just after it.
     */
    public static boolean isEncryptedArchive(InputStream input) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException();
        }
        byte[] headerBytes = readHeaderBytes(new DataInputStream(input));
        try {
            return isEncrypted(parseHeader(headerBytes));
        } catch (JSONException | RuntimeException exception) {
            throw new IOException("invalid archive header", exception);
        } finally {
            Arrays.fill(headerBytes, (byte) 0);
        }
    }

    /**
     * Returns true after decrypting an encrypted archive and false after copying a plain one; in
     * both cases outputFile receives the plain payload.
     */
    public static boolean decryptArchive(BufferedInputStream encryptedInput, FileOutputStream outputFile, char[] password)
            throws IOException {
        DataInputStream in = new DataInputStream(encryptedInput);
        byte[] headerBytes = readHeaderBytes(in);
        byte[] salt = null;
        byte[] iv = null;
        byte[] key = null;
        try {
            JSONObject header = parseHeader(headerBytes);
            if (!isEncrypted(header)) {
                // A plain payload is copied unchanged, bounded by memoryLimit(false), and the
                // password is not used.
                transferArchive(in, outputFile, null, DateFilters.memoryLimit(false), false);
                return false;
            }
            JSONObject kdf = header.getJSONObject("kdf");
            JSONObject cipher = header.getJSONObject("cipher");
            // Only the exact algorithms, key size and tag size this class writes are accepted. The
            // iteration count and salt length may vary within bounds, so iterations of 0 or
            // 6000001 are rejected.
            if (!"PBKDF2WithHmacSHA256".equals(kdf.getString("algorithm"))
                    || !"AES/GCM/NoPadding".equals(cipher.getString("algorithm"))
                    || kdf.getInt("keyBits") != PBKDF2_KEY_BITS
                    || cipher.getInt("tagBits") != GCM_TAG_BITS) {
                throw new IOException("unsupported archive encryption");
            }
            int iterations = kdf.getInt("iterations");
            if (iterations < 1 || iterations > MAX_PASSWORD_PBKDF2_ITERATIONS) {
                throw new IOException("unsupported archive work factor");
            }
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into an
            // IOException.
            salt = Base64.decode(kdf.getString("salt"), Base64.DEFAULT);
            iv = Base64.decode(cipher.getString("iv"), Base64.DEFAULT);
            // The salt must be 8 to 256 bytes and the IV exactly 12.
            if (salt.length < MIN_SALT_BYTES || salt.length > MAX_SALT_BYTES
                    || iv.length != GCM_IV_BYTES) {
                throw new IOException("invalid archive encryption parameters");
            }
            key = deriveKey(password, salt, iterations);

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
            Cipher decryptCipher;
            boolean strictStreaming;
            // Prefer the BC provider, whose GCM decryption streams output; fall back to the default one.
            try {
                decryptCipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                // strictStreaming records which provider was taken: only the BC cipher gets the
                // streaming check in transferArchive and the larger input limit.
                strictStreaming = true;
            } catch (GeneralSecurityException ignored) {
                decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                strictStreaming = false;
            }
            // These must be exactly the bytes the writer authenticated; a changed header makes
            // doFinal throw a BadPaddingException, which the catch below reports as "Unable to
            // open archive".
            decryptCipher.updateAAD(headerBytes);
            // Strict mode allows 536870912 + 16 = 536870928 input bytes; the default provider gets
            // memoryLimit(true) + 16, the writer's payload limit plus the tag.
            long inputLimit = GCM_TAG_BYTES
                    + (strictStreaming
                    ? (long) MAX_ENCRYPTED_ARCHIVE_BYTES
                    : DateFilters.memoryLimit(true));
            transferArchive(in, outputFile, decryptCipher, inputLimit, strictStreaming);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new IOException("Unable to open archive", exception);
        } finally {
            Arrays.fill(headerBytes, (byte) 0);
            if (salt != null) {
                Arrays.fill(salt, (byte) 0);
            }
            if (iv != null) {
                Arrays.fill(iv, (byte) 0);
            }
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
        // Reached only on the encrypted path.
        return true;
    }

    public static void transferArchive(DataInputStream in,
                                       FileOutputStream out,
                                       Cipher cipher,
                                       long maxBytes,
                                       boolean verifyCipherStreaming)
            throws IOException, BadPaddingException, IllegalBlockSizeException {
        // Input is capped at maxBytes; the two flags come from whether a cipher is used and
        // whether streaming is verified.
        InputStream boundedInput = new BoundedInputStream(
                maxBytes,
                in,
                cipher != null,
                cipher != null && !verifyCipherStreaming);
        byte[] buffer = new byte[ENCRYPTED_BUFFER_BYTES];
        try {
            int verifiedBufferedBytes = 0;
            int read;
            while ((read = boundedInput.read(buffer)) != -1) {
                if (cipher == null) {
                    out.write(buffer, 0, read);
                    continue;
                }
                // Each chunk is decrypted as it is read and its plaintext is written at once, then
                // zeroed.
                byte[] transformed = cipher.update(buffer, 0, read);
                int written = 0;
                if (transformed != null) {
                    try {
                        out.write(transformed);
                        written = transformed.length;
                    } finally {
                        Arrays.fill(transformed, (byte) 0);
                    }
                }
                if (verifyCipherStreaming) {
                    // The cipher may hold back only a small tail of the input, never the whole stream.
                    verifiedBufferedBytes += read - written;
                    if (verifiedBufferedBytes < 0
                            || verifiedBufferedBytes >= STRICT_GCM_FINAL_FLUSH_MAX_BYTES) {
                        throw new IOException("archive cipher did not stream");
                    }
                }
            }
            if (cipher != null) {
                // doFinal checks the GCM tag; plaintext written before it returns has not yet been
                // verified.
                byte[] finalPlaintext = cipher.doFinal();
                if (finalPlaintext != null) {
                    try {
                        out.write(finalPlaintext);
                    } finally {
                        Arrays.fill(finalPlaintext, (byte) 0);
                    }
                }
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Derives a 256-bit, 32-byte key with PBKDF2-HMAC-SHA256; the spec's copy of the password is
     * cleared afterwards, while the caller's array is left as is.
     */
    public static byte[] deriveKey(char[] password, byte[] salt, int iterations)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, PBKDF2_KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
