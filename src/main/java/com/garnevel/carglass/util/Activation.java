/*
 * Checks activation codes and keeps a backup of activation state on external storage, so that
 * activation can come back after local app data is cleared. verify removes the formatting from the
 * input and decrypts it with XOR. It then splits the result into four fields and accepts it only
 * if the recomputed checksum matches and the device code agrees. Its Result turns the timestamp
 * and day count into an absolute expiry in milliseconds. The backup methods use the same XOR and
 * checksum helpers on a three-field payload, and restoreBackupIfMatch writes the flags into Prefs
 * that isAuthorized later reads.
 */
package com.garnevel.carglass.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 激活码校验，以及激活状态在外部存储上的备份与恢复。
 *
 * 激活码结构：[设备码|时间戳|有效天数|checksum] → XOR加密 → 十六进制
 *
 * 其中  有效天数：
 *   -1      → 永久有效
 *   非负整数 → 过期时刻 = 时间戳(秒) + 有效天数
 */
public final class Activation {

    /**
     * Private constructor, because the class is used only through its static helpers and the
     * nested Result.
     */
    private Activation() {}

    public static final String SEED_1 = "";
    public static final String SEED_2 = "";
    public static final String SEED_3 = "";
    public static final String SEED_4 = "";

    /** 十六进制字符串 → 字节 */
    private static byte[] hexToBytes(String h) {
        // Each byte comes from two hex characters, and an odd trailing character is dropped by the
        // integer division: "abc" gives the single byte 0xab. A non-hex pair makes
        // Integer.parseInt throw NumberFormatException, which verify catches.
        int len = h.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String md5hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            // ISO-8859-1 maps each character up to U+00FF to one byte, and characters outside
            // Latin-1 are encoded as '?'.
            byte[] bytes = md.digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            // b & 0xFF passes the byte as an unsigned value from 0 to 255, so negative bytes are
            // not sign-extended when formatted.
            for (byte b : bytes) {
                sb.append(String.format("", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** 激活码去格式化：去掉短横线/空格，小写 */
    public static String unformatCode(String code) {
        // Only dashes and spaces are removed, which reverses formatCode's grouping and
        // upper-casing. A null code would throw, but verify rejects null before calling this.
        return code.replace("-", "").replace(" ", "").toLowerCase();
    }

    /** XOR加密 → 十六进制 */
    public static String xorEncrypt(String plain) {
        // The text is encoded as UTF-8, and each byte is XORed with the key byte at the same index
        // modulo the key length. Because XOR undoes itself, xorDecrypt reverses this with the same
        // key bytes.
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = "".getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int c = (data[i] & 0xFF) ^ (keyBytes[i % keyBytes.length] & 0xFF);
            sb.append(String.format("", c));
        }
        return sb.toString();
    }

    /** 十六进制 → XOR解密 */
    public static String xorDecrypt(String hex) {
        byte[] enc = hexToBytes(hex);
        byte[] keyBytes = "".getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[enc.length];
        for (int i = 0; i < enc.length; i++) {
            // This is the same cycling key as in xorEncrypt. The decoded bytes are read as UTF-8,
            // so malformed sequences become replacement characters instead of throwing, and they
            // then fail the checksum comparison.
            out[i] = (byte) ((enc[i] & 0xFF) ^ (keyBytes[i % keyBytes.length] & 0xFF));
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** 校验和：两次MD5（各自拼接后缀）→ 取前16个十六进制字符 */
    public static String generateChecksum(String origin) {
        // The second digest is taken over the hex of the first with another suffix added. Only the
        // first 16 hex characters are kept, and both verify and the backup compare against exactly
        // this string.
        String m = md5hex(origin + "");
        String m2 = md5hex(m + "");
        return m2.substring(0, 16);
    }

    /** 校验结果 */
    public static final class Result {
        public final boolean ok;
        /** 人类可读说明 */
        public final String message;
        public final String deviceId;
        public final String timestamp;
        public final String expireDays;
        /**
         * Absolute expiry in epoch milliseconds, where 0 means no expiry.
         */
        public final long expireAtMs;

        public Result(boolean ok, String message, String deviceId, String timestamp, String expireDays) {
            this.ok = ok;
            this.message = message;
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.expireDays = expireDays;
            long lt = 0;
            // A null or unparsable timestamp leaves lt at 0, because the NumberFormatException is
            // swallowed.
            try { lt = Long.parseLong(timestamp); } catch (Throwable ignore) {}
            // le defaults to -1, so a null or unparsable day count makes expireAtMs 0. For
            // example, timestamp "1000" with days "2" gives 1000*1000 + 2*86,400,000 = 173,800,000
            // ms.
            long le = -1;
            try { le = Long.parseLong(expireDays); } catch (Throwable ignore) {}
            // 永久(-1) → expireAtMs=0 表示不过期；否则 签发时刻 + 天数
            this.expireAtMs = ("-1".equals(expireDays) || le < 0) ? 0L : lt * 1000L + le * 24L * 60L * 60L * 1000L;
        }

        /** 本地是否已过期（由设备本地时间判定） */
        public boolean isExpired() {
            // An expireAtMs of 0 short-circuits to not expired. This is the same rule as the
            // static isExpired(long).
            return expireAtMs != 0 && System.currentTimeMillis() > expireAtMs;
        }

        /**
         * Failure Results built with null fields also report permanent, because their expireAtMs
         * is 0.
         */
        public boolean isPermanent() { return expireAtMs == 0; }
    }

    /**
     * 校验激活码：去格式化
     * → hex解码并XOR解密 → 按 | 拆分为 设备码/时间戳/有效天数/校验和 四段
     * → 重新计算校验和并比对
     * → 比对设备码（deviceCode 为 null 时跳过）
     *
     * @param shortCode   输入的激活码
     * @param deviceCode  本机设备码
     * @return 校验结果
     */
    public static Result verify(String shortCode, String deviceCode) {
        // The length check runs on the trimmed raw input, so dashes still count toward the 20
        // characters.
        if (shortCode == null || shortCode.trim().length() < 20) {
            return new Result(false, "激活码为空或太短", null, null, null);
        }
        String hex;
        try {
            hex = unformatCode(shortCode);
        } catch (Throwable e) {
            return new Result(false, "激活码无法解析", null, null, null);
        }

        String dec;
        try {
            // Non-hex characters make hexToBytes throw, and this is reported as a failed Result
            // instead of propagating.
            dec = xorDecrypt(hex);
        } catch (Throwable e) {
            return new Result(false, "", null, null, null);
        }

        // String.split drops trailing empty fields, so an empty checksum field gives fewer than
        // four parts. A pipe inside any field gives more than four, and both cases are rejected.
        String[] s = dec.split("\\|");
        if (s.length != 4) {
            return new Result(false, "", null, null, null);
        }
        String deviceId = s[0];
        String timestamp = s[1];
        String expireDays = s[2];
        String checksum = s[3];

        // ① 校验和比对
        String origin = deviceId + "|" + timestamp + "|" + expireDays;
        // The checksum covers exactly the three fields joined with pipes, so editing any of them,
        // such as the day count, breaks the match. On mismatch the decoded fields are still
        // returned with ok false.
        if (!generateChecksum(origin).equals(checksum)) {
            return new Result(false, "", deviceId, timestamp, expireDays);
        }

        // ② 设备码检查
        if (deviceCode != null && !deviceId.equalsIgnoreCase(deviceCode)) {
            // This line is reached only when a device code was given and differs ignoring case. A
            // null deviceCode lets a code for any device pass this step.
            return new Result(false, "设备代码不匹配，本机无法激活", deviceId, timestamp, expireDays);
        }

        // ③ 生成结果说明（有效天数为 -1 表示永久）
        String expireMsg = "-1".equals(expireDays) ? "" : (expireDays + "");
        return new Result(true, expireMsg, deviceId, timestamp, expireDays);
    }

    /** 是否处于已激活且未过期状态。 */
    public static boolean isAuthorized(Context ctx) {
        // This reads only stored Prefs state and does not re-run verify. Authorization therefore
        // rests on what was saved at activation or restore.
        if (!Prefs.isActivated(ctx)) return false;
        long expireAt = Prefs.getActivationExpireAt(ctx);
        if (expireAt <= 0) return true;          // 没有过期时刻则视作有效
        return !isExpired(expireAt);             // 未到期才有效
    }

    /** 根据绝对过期时刻判断是否过期。expireAt 为 0 表示不过期。 */
    public static boolean isExpired(long expireAtMs) {
        // The comparison uses the device clock, so changing the system time changes the outcome.
        if (expireAtMs == 0) return false;
        return System.currentTimeMillis() > expireAtMs;
    }

    // ============================================================
    //   激活授权备份到外部存储
    //
    //   用途：本地数据被清后，再次启动时授权若
    //        仍在截止日期内、且设备码与本机一致，则自动恢复激活，无需重输激活码。
    //
    //   数据格式（两行）：
    //     第1行：checksum（对“设备码|过期时刻|激活码”的校验和，防手改）
    //     第2行：XOR加密的 "设备码|过期时刻|激活码" 十六进制串
    //
    //   路径：外部存储根目录下 BACKUP_DIR/BACKUP_FILE
    // ============================================================

    private static final String BACKUP_DIR = ".garnevel";
    private static final String BACKUP_FILE = "carglass_act.dat";

    private static java.io.File backupFile() {
        return new java.io.File(new java.io.File(android.os.Environment.getExternalStorageDirectory(), BACKUP_DIR), BACKUP_FILE);
    }

    /** 写入激活备份。任何异常只记日志，不影响主流程。 */
    public static void saveBackup(String activationCode, String deviceId, long expireAtMs) {
        try {
            // A null activation code is stored as an empty third field.
            String payload = deviceId + "|" + expireAtMs + "|" + (activationCode == null ? "" : activationCode);
            String enc = xorEncrypt(payload);        // 十六进制
            // The checksum is taken over the plain payload, not the hex, so restore must decrypt
            // before it can check.
            String checksum = generateChecksum(payload);
            java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), BACKUP_DIR);
            // The mkdirs result is not checked. If the directory is missing, the FileWriter throws
            // and the catch below logs the failure.
            dir.mkdirs();
            // FileWriter replaces any earlier backup with exactly two lines: the checksum, then
            // the hex payload.
            java.io.FileWriter fw = new java.io.FileWriter(backupFile());
            fw.write(checksum + "\n");
            fw.write(enc + "\n");
            fw.close();
            CrashLog.step("" + backupFile().getAbsolutePath() + "" + (expireAtMs == 0) + " device=" + deviceId);
        } catch (Throwable t) {
            CrashLog.step("!! 激活冗余备份写入失败（下次清数据将无法自动恢复）：" + t);
        }
    }

    /** 启动恢复：仅当【备份存在 + checksum 校验通过 + 机器码匹配 + 未过期】才写入激活信息。
     *  返回是否执行了自动激活。 */
    public static boolean restoreBackupIfMatch(Context ctx) {
        try {
            java.io.File f = backupFile();
            if (!f.exists()) {
                CrashLog.step("启动恢复跳过：外部冗余备份不存在 " + f.getAbsolutePath());
                return false;
            }
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
            // Only the first two lines are read, and any further lines are ignored.
            String line1 = br.readLine();
            String line2 = br.readLine();
            br.close();
            if (line1 == null || line2 == null) { CrashLog.step("启动恢复跳过：备份文件格式损坏（空行）"); return false; }

            // Decryption comes first because the checksum covers the plaintext. Non-hex content
            // throws here and ends in the outer catch, which returns false.
            String payload = xorDecrypt(line2);
            String expectChk = generateChecksum(payload);
            if (!expectChk.equals(line1)) {
                CrashLog.step("启动恢复跳过：备份校验和不一致（被手改或破损），拒绝恢复");
                return false;
            }

            // The fields are device code, expiry in milliseconds and activation code, matching the
            // order written by saveBackup.
            String[] s = payload.split("\\|");
            if (s.length != 3) { CrashLog.step("启动恢复跳过：备份结构错误（段数=" + s.length + ""); return false; }
            String deviceId = s[0];
            long expireAtMs;
            try { expireAtMs = Long.parseLong(s[1]); } catch (Throwable e) { CrashLog.step("启动恢复跳过：备份到期时刻解析失败"); return false; }
            String code = s[2];

            // 机器码必须与当前机器一致
            String nowDevice = Prefs.getDeviceCode(ctx);
            // A missing stored device code also blocks the restore. The comparison ignores case,
            // as in verify.
            if (nowDevice == null || !nowDevice.equalsIgnoreCase(deviceId)) {
                CrashLog.step("启动恢复跳过：机器码不符（本机=" + nowDevice + "" + deviceId + "");
                return false;
            }
            // 授权不在截止日期内 → 不自动恢复
            if (isExpired(expireAtMs)) {
                CrashLog.step("启动恢复跳过：备份已过期（expireAtMs=" + expireAtMs + "");
                return false;
            }
            // 写入正式激活信息
            Prefs.setActivated(ctx, true);
            // The activated flag and the expiry are what isAuthorized reads on later checks.
            Prefs.setActivationExpireAt(ctx, expireAtMs);
            Prefs.setActivationCode(ctx, code);
            CrashLog.step("从外部冗余备份自动恢复激活（机器码匹配、未过期）");
            return true;
        } catch (Throwable t) {
            CrashLog.step("!! 启动恢复异常（已视为未激活）：" + t);
            return false;
        }
    }

    /** 删除外部激活备份。 */
    public static void clearBackup() {
        try {
            java.io.File f = backupFile();
            // The result of delete is not checked, and any exception is swallowed, so clearing
            // never disturbs the caller.
            if (f.exists()) f.delete();
        } catch (Throwable t) {
        }
    }

    /** 按每 4 个字符一组、用短横线连接并转大写，得到可读形式。 */
    public static String formatCode(String plain32) {
        // Example: "abcdef12345" becomes "ABCD-EF12-345", where the last group may be shorter.
        // unformatCode turns it back into the lower-case string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain32.length(); i += 4) {
            if (i > 0) sb.append('-');
            sb.append(plain32.substring(i, Math.min(i + 4, plain32.length())).toUpperCase());
        }
        return sb.toString();
    }
}
