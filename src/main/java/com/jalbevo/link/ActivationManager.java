/*
 * Manages whether this device is activated. A 12-character device base is resolved once, frozen in
 * SharedPreferences and in a backup file, and then lowercased with a suffix to form the device ID.
 * An activation code is parsed as hex after dashes and spaces are removed, XOR-decoded with
 * SEED_1, and split into device ID, timestamp, version and checksum. It is accepted only when the
 * ID matches this device and the two-round seeded digest matches. Accepted codes are written to
 * SharedPreferences and mirrored to a key=value file on external storage, which isActivated reads
 * to restore state when the preferences are empty. generateCode runs the same steps in reverse.
 */
package com.jalbevo.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class ActivationManager {

    /**
     * Holds only static members and is never instantiated.
     */
    private ActivationManager() {}

    private static final String SEED_1         = "";
    private static final String SEED_2         = "";
    private static final String SEED_3         = "";
    private static final String SEED_4         = "";
    private static final boolean ACTIVATION_ENABLED = true;
    private static final String FAKE_ANDROID_ID = "";
    /**
     * Appended to the lowercased base in getDeviceId.
     */
    private static final String DEVICE_ID_SUFFIX= "link";

    private static final String PREFS          = "";
    private static final String KEY_FROZEN_BASE = "frozen_id_base";
    private static final String KEY_ACTIVATED  = "activated";
    private static final String KEY_EXPIRE_AT  = "expire_at";
    private static final String KEY_CODE       = "code";
    private static final String KEY_DEVICE_ID  = "device_id";
    // 外部存储激活文件路径（持久化，卸载重装自动恢复）
    private static final File ACTIVATION_FILE = new File(Environment.getExternalStorageDirectory(), "xiaoxue_desktop_activation.dat");
    /**
     * Serializes base resolution, so concurrent first calls cannot derive and freeze two different
     * bases.
     */
    private static final Object LOCK           = new Object();
    /**
     * Holds the random UUID fallback; this is separate from KEY_DEVICE_ID, which records the
     * device ID of an accepted code.
     */
    private static final String DEVICE_ID_KEY  = "stable_uuid";

    /** 激活结果 */
    public static class ActivateResult {
        public final boolean ok;
        public final String message;
        public final long expireAt; // -1 = 永久

        private ActivateResult(boolean ok, String message, long expireAt) {
            this.ok = ok;
            this.message = message;
            this.expireAt = expireAt;
        }

        public static ActivateResult ok(long expireAt) {
            return new ActivateResult(true, "", expireAt);
        }

        /**
         * Failures always carry -1, so callers must check ok before reading expireAt.
         */
        public static ActivateResult fail(String msg) {
            return new ActivateResult(false, msg, -1);
        }
    }

    // ======================== 设备ID解析 ========================

    private static String resolveStableBase(Context context) {
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            // 1) 优先读冻结值
            String frozen = sp.getString(KEY_FROZEN_BASE, null);
            // Only the first 12 characters are used; a shorter frozen value is ignored and the
            // backup is tried next.
            if (frozen != null && frozen.length() >= 12) {
                return frozen.substring(0, 12);
            }

            // 2) 备份文件
            String backup = readBackup(context);
            if (backup != null && backup.length() >= 12) {
                String b = backup.substring(0, 12);
                // Re-freezing copies the backup into preferences, so the next call returns at step
                // 1.
                freezeBase(context, b);
                return b;
            }

            // 3) 从设备信息派生
            String derivedBase = deriveBase(context);
            // Freezing the derived value keeps the device ID fixed even if the underlying source
            // changes later.
            if (derivedBase != null) { freezeBase(context, derivedBase); return derivedBase; }
            return null;
        }
    }

    private static String deriveBase(Context context) {
        // 尝试 ANDROID_ID
        try {
            String did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is used only when it differs from FAKE_ANDROID_ID (ignoring case) and
            // matches the given pattern; a value shorter than 12 characters throws in substring,
            // and the catch falls through to SERIAL.
            if (did != null && !FAKE_ANDROID_ID.equalsIgnoreCase(did) && did.matches("")) {
                return did.substring(0, 12);
            }
        } catch (Exception ignored) {}

        // 尝试 SERIAL
        try {
            String serial = Build.SERIAL;
            // Empty serials and the literal "unknown" are skipped; the serial's bytes, encoded by
            // toHex, must give at least 12 characters.
            if (serial != null && !serial.isEmpty() && !"unknown".equalsIgnoreCase(serial)) {
                String hex = toHex(serial);
                if (hex.length() >= 12) return hex.substring(0, 12);
            }
        } catch (Exception ignored) {}

        // 尝试 UUID
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = sp.getString(DEVICE_ID_KEY, null);
            if (stored == null) {
                // A dashless UUID has 32 characters and is stored once, so this fallback returns
                // the same 12 characters on later calls.
                stored = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString(DEVICE_ID_KEY, stored).apply();
            }
            return stored.substring(0, 12);
        } catch (Exception ignored) {}

        // Null only when all three sources fail; getDeviceId then returns null and both code
        // checks fail.
        return null;
    }

    private static String toHex(String s) {
        StringBuilder sb = new StringBuilder();
        // getBytes uses the platform default charset here, unlike utf8.
        for (byte b : s.getBytes()) sb.append(String.format("", b & 0xff));
        return sb.toString();
    }

    private static void freezeBase(Context context, String base) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_FROZEN_BASE, base).apply();
        } catch (Exception ignored) {}
        // The backup file is written even when the preferences write threw.
        writeBackup(context, base);
    }

    public static String getDeviceId(Context context) {
        String base = resolveStableBase(context);
        if (base == null) return null;
        // Locale.US avoids locale-specific lowercasing. Example: base ABCDEF123456 becomes
        // abcdef123456link.
        return base.toLowerCase(java.util.Locale.US) + DEVICE_ID_SUFFIX;
    }

    /**
     * 读取外部存储激活文件，已激活时恢复到 SharedPreferences。
     */
    private static boolean loadExternalActivated(Context context) {
        try {
            File f = ACTIVATION_FILE;
            // A missing file means not activated.
            if (!f.exists()) return false;
            BufferedReader r = new BufferedReader(new java.io.FileReader(f));
            boolean activated = false;
            long expireAt = -1;
            String deviceId = "";
            String code = "";
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines with no '=' or a leading '=' are skipped; only the first '=' splits, so
                // values may contain '='.
                if (eq <= 0) continue;
                String k = line.substring(0, eq);
                String v = line.substring(eq + 1);
                if ("activated".equals(k)) activated = "true".equals(v);
                else if ("expireAt".equals(k)) try { expireAt = Long.parseLong(v); } catch (Throwable ig) {}
                else if ("deviceId".equals(k)) deviceId = v;
                else if ("code".equals(k)) code = v;
            }
            r.close();
            // The stored code is checked again against the live device ID, so a file whose code
            // belongs to another device does not count as activated.
            if (activated && !isValidCodeForDevice(context, code)) activated = false;
            if (activated) {
                // 恢复到 SharedPreferences，后续 isActivated 可以直接读
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_ACTIVATED, true)
                        .putLong(KEY_EXPIRE_AT, expireAt)
                        .putString(KEY_DEVICE_ID, deviceId)
                        .putString(KEY_CODE, code)
                        .apply();
            }
            // Any read or parse error makes this return false.
            return activated;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 校验激活码是否属于本机且校验和正确。 */
    private static boolean isValidCodeForDevice(Context context, String code) {
        // Applies the same minimum length of 20 trimmed characters as tryActivate.
        if (code == null || code.trim().length() < 20) return false;
        String liveDeviceId = getHotspotDeviceId(context);
        if (liveDeviceId == null) return false;
        try {
            // Dashes and spaces are stripped and the text lowercased before hex parsing; split
            // uses an escaped pipe because split takes a regex.
            String[] parts = xorDecrypt(unformatCode(code)).split("\\|");
            if (parts.length != 4) return false;
            if (!parts[0].equalsIgnoreCase(liveDeviceId)) return false;
            // The checksum covers the first three fields and is compared ignoring case.
            String payload = parts[0] + "|" + parts[1] + "|" + parts[2];
            return generateChecksum(payload).equalsIgnoreCase(parts[3]);
        } catch (Exception e) {
            return false;
        }
    }

    /** 写入外部存储激活文件。 */
    private static void saveActivationExternal(boolean activated, long expireAt, String deviceId, String code) {
        try {
            File f = ACTIVATION_FILE;
            File parent = f.getParentFile();
            // If the parent directory cannot be created, nothing is written and no error is
            // reported.
            if (parent != null && !parent.exists()) { if (!parent.mkdirs()) return; }
            StringBuilder sb = new StringBuilder();
            sb.append("activated=").append(activated).append('\n');
            sb.append("expireAt=").append(expireAt).append('\n');
            sb.append("deviceId=").append(deviceId != null ? deviceId : "").append('\n');
            sb.append("code=").append(code != null ? code : "").append('\n');
            // FileWriter truncates, so each save replaces the whole file.
            BufferedWriter w = new BufferedWriter(new java.io.FileWriter(f));
            w.write(sb.toString());
            w.close();
        } catch (Throwable t) {}
    }

    private static void deleteActivationExternal() {
        try {
            File f = ACTIVATION_FILE;
            if (f.exists()) f.delete();
        } catch (Throwable t) {}
    }

    private static File backupFile(Context context) {
        try {
            File base = context.getExternalFilesDir(null);
            // Falls back to internal storage when app-specific external storage is unavailable.
            if (base == null) base = context.getFilesDir();
            return new File(base, "");
        } catch (Exception e) {
            return new File(context.getFilesDir(), "");
        }
    }

    private static void writeBackup(Context context, String base) {
        File f = backupFile(context);
        if (f == null) return;
        File p = f.getParentFile();
        if (p != null && !p.exists()) { if (!p.mkdirs()) return; }
        try (BufferedWriter w = new BufferedWriter(new FileWriter(f))) {
            w.write(base);
        } catch (IOException ignored) {}
    }

    private static String readBackup(Context context) {
        File f = backupFile(context);
        if (f == null || !f.exists()) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            // Only the first line is read, trimmed of surrounding whitespace.
            return line != null ? line.trim() : null;
        } catch (IOException e) { return null; }
    }

    // ======================== XOR 加解密 ========================

    private static String xorEncrypt(String plaintext) {
        byte[] data = utf8(plaintext);
        byte[] key = utf8(SEED_1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Each plaintext byte is XORed with the SEED_1 byte at position i modulo the key
            // length, so the key repeats along the data.
            sb.append(String.format("", (data[i] ^ key[i % key.length]) & 0xff));
        }
        return sb.toString();
    }

    private static String xorDecrypt(String hex) {
        byte[] data = hexToBytes(hex);
        byte[] key = utf8(SEED_1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Each decoded byte becomes one char directly, with no UTF-8 decoding.
            sb.append((char) (data[i] ^ key[i % key.length]));
        }
        return sb.toString();
    }

    private static byte[] utf8(String s) { try { return s.getBytes("UTF-8"); } catch (Exception e) { return new byte[0]; } }

    private static byte[] hexToBytes(String hex) {
        // A trailing odd character is ignored; a non-hex pair throws NumberFormatException, which
        // the verifying callers catch.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static String generateChecksum(String payload) {
        // Two rounds: the payload with SEED_1 and SEED_2 appended is hashed, then that hash with
        // SEED_3 and SEED_4 is hashed, and the first 16 characters are kept.
        String inner = md5(payload + (SEED_1 + SEED_2));
        String outer = md5(inner + (SEED_3 + SEED_4));
        return outer.substring(0, 16);
    }

    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // An empty result makes the substring in generateChecksum throw, which the verifying
            // callers catch as an invalid code.
            return "";
        }
    }

    // ======================== 格式化 ========================

    private static String formatCode(String code) {
        StringBuilder sb = new StringBuilder();
        // Splits the code into uppercase groups of four, e.g. abcdef1234 becomes ABCD-EF12-34.
        for (int i = 0; i < code.length(); i += 4) {
            if (i > 0) sb.append("-");
            int end = Math.min(i + 4, code.length());
            sb.append(code.substring(i, end).toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    private static String unformatCode(String code) {
        // Reverses formatCode and also drops spaces, so typed codes with spaces or mixed case
        // still parse.
        return code.replace("-", "").replace(" ", "").toLowerCase(Locale.US);
    }

    // ======================== 生成激活码 ========================

    public static String generateCode(String deviceId, long expireAt, int version) {
        String ts = String.valueOf(expireAt);
        // The fields are joined with pipes in the same order that tryActivate and
        // isValidCodeForDevice split them.
        String payload = deviceId + "|" + ts + "|" + version;
        String checksum = generateChecksum(payload);
        String plain = payload + "|" + checksum;
        String encrypted = xorEncrypt(plain);
        return formatCode(encrypted);
    }

    // ======================== 验证激活码 ========================

    public static ActivateResult tryActivate(Context context, String code) {
        if (code == null || code.trim().length() < 20) {
            return ActivateResult.fail("激活码格式不正确，请检查后重试");
        }

        // The live device ID comes from the frozen base, so a null here means no base could be
        // resolved.
        String liveDeviceId = getHotspotDeviceId(context);
        if (liveDeviceId == null) {
            return ActivateResult.fail("无法获取本机设备代码");
        }

        try {
            String unformatted = unformatCode(code);
            String plain = xorDecrypt(unformatted);
            String[] parts = plain.split("\\|");
            if (parts.length != 4) {
                return ActivateResult.fail("");
            }

            String deviceId = parts[0];
            String ts = parts[1];
            String verStr = parts[2];
            String sig = parts[3];

            // The device ID is compared ignoring case.
            if (!deviceId.equalsIgnoreCase(liveDeviceId)) {
                return ActivateResult.fail("激活码与本机热点不匹配");
            }

            String payload = deviceId + "|" + ts + "|" + verStr;
            if (!generateChecksum(payload).equalsIgnoreCase(sig)) {
                return ActivateResult.fail("");
            }

            // The code's own timestamp field is not used; every successful activation is stored as
            // -1.
            long expireAt = -1; // 永久
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp.edit()
                    .putBoolean(KEY_ACTIVATED, true)
                    .putLong(KEY_EXPIRE_AT, expireAt)
                    .putString(KEY_DEVICE_ID, deviceId)
                    .putString(KEY_CODE, code.trim())
                    .apply();
            // The trimmed code is stored as the user entered it, dashes included;
            // isValidCodeForDevice unformats it again when the file is reloaded.
            saveActivationExternal(true, expireAt, deviceId, code.trim());
            return ActivateResult.ok(expireAt);
        } catch (Exception e) {
            // Parsing errors, such as bad hex, end here with the exception message appended.
            return ActivateResult.fail("激活码无效：" + e.getMessage());
        }
    }

    // ======================== 状态查询 ========================

    public static String getSavedDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Preferences are checked first, then the external file; the result is an empty string,
        // not null, when neither has a value.
        String dbDid = sp.getString(KEY_DEVICE_ID, "");
        if (!TextUtils.isEmpty(dbDid)) return dbDid;
        return readExternalField("deviceId");
    }

    /** 从外部存储文件读取激活字段，用于卸载重装后恢复。 */
    private static String readExternalField(String field) {
        try {
            File f = ACTIVATION_FILE;
            if (!f.exists()) return "";
            BufferedReader r = new BufferedReader(new java.io.FileReader(f));
            String line, prefix = field + "=";
            while ((line = r.readLine()) != null) {
                // The first line with the field prefix wins.
                if (line.startsWith(prefix)) { r.close(); return line.substring(prefix.length()); }
            }
            r.close();
        } catch (Throwable ignored2) {}
        return "";
    }

    public static boolean isActivated(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The preferences flag short-circuits; otherwise the external file is validated and, if
        // valid, copied back into preferences.
        if (sp.getBoolean(KEY_ACTIVATED, false)) return true;
        return loadExternalActivated(context);
    }

    /** 当前设备热点用的统一 Device ID */
    public static String getHotspotDeviceId(Context context) {
        return getDeviceId(context);
    }

    public static boolean isPermanent(Context context) {
        // The same as isActivated, since every activation is stored with expireAt -1.
        return isActivated(context);
    }

    /** 清除所有激活数据（重置） */
    public static void clearActivation(Context context) {
        // This clears every preference, including the frozen base and the UUID, but not the
        // writeBackup file, so the next resolveStableBase restores the same base from that backup.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        deleteActivationExternal();
    }
}
