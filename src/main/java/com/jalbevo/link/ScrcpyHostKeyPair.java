package com.jalbevo.link;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The car's ADB identity: a 2048-bit RSA key made once and kept in the app's files, so a phone
 * that was told to "always allow" this car keeps trusting it across runs.
 */
final class ScrcpyHostKeyPair {
    private static final String KEY_FILE = "scrcpy_adbkey";
    private static final int KEY_BITS = 2048;
    private static final int KEY_WORDS = KEY_BITS / 32;

    private static ScrcpyHostKeyPair sCached;

    private final RSAPrivateCrtKey privateKey;
    private final String publicKey;

    private ScrcpyHostKeyPair(RSAPrivateCrtKey privateKey) {
        this.privateKey = privateKey;
        this.publicKey = encodeAdbPublicKey(privateKey.getModulus(), privateKey.getPublicExponent());
    }

    /** Reads the stored key (PKCS#8), or makes and stores one on first use. */
    static synchronized ScrcpyHostKeyPair load(Context context) throws Exception {
        if (sCached != null) {
            return sCached;
        }
        File file = new File(context.getFilesDir(), KEY_FILE);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key;
        if (file.isFile()) {
            key = (RSAPrivateCrtKey) factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_BITS);
            key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(key.getEncoded());
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("could not store adb key: " + file);
            }
        }
        sCached = new ScrcpyHostKeyPair(key);
        return sCached;
    }

    RSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * ADB's key text: Base64 of Android's RSAPublicKey struct, a space, a name, and a closing NUL
     * (adbd refuses a key that is not NUL-terminated).
     */
    String getPublicKey() {
        return publicKey;
    }

    /**
     * Struct (little-endian): u32 word count, u32 n0inv = -1/n mod 2^32, modulus, R^2 mod n with
     * R = 2^2048, u32 exponent.
     */
    private static String encodeAdbPublicKey(BigInteger modulus, BigInteger exponent) {
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = modulus.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_BITS * 2).mod(modulus);
        ByteBuffer buffer = ByteBuffer.allocate(8 + KEY_BITS / 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(KEY_WORDS);
        buffer.putInt(n0inv.intValue());
        buffer.put(littleEndian(modulus));
        buffer.put(littleEndian(rr));
        buffer.putInt(exponent.intValue());
        String name = "scrcpycar@" + String.valueOf(Build.MODEL).replace(' ', '_');
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP) + " " + name + "\0";
    }

    private static byte[] littleEndian(BigInteger value) {
        byte[] big = value.toByteArray();
        byte[] out = new byte[KEY_BITS / 8];
        for (int i = 0; i < out.length && i < big.length; i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }
}
