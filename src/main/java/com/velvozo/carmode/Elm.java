/*
 * Turns raw ELM327 adapter text into per-controller byte messages, then reads OBD-II values out of
 * them. parse splits the text into lines and records NO DATA and error lines in a Reply. It
 * tokenizes the hex lines, and when CAN headers are on it reassembles ISO-TP single, first and
 * continuation frames keyed by header; otherwise each line becomes one message. The other helpers
 * read that Reply through ordered(), which yields 7E8 messages before those of other controllers,
 * so when several controllers answer, the first match comes from 7E8. decode and key map a PID's
 * data bytes to a rounded number and a value name.
 */
package com.velvozo.carmode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * محوّل لردود ELM327 ولبيانات OBD-II القياسية.
 *
 * يأخذ النص المستقبَل ويحوّله إلى بايتات لكل وحدة تحكم، مع دمج إطارات ISO-TP
 * (الإطار الأول/المتابعة) عندما تحمل أسطر CAN رأس المعرّف.
 */
final class Elm {
    private Elm() {}

    /** اسم البروتوكول المقروء لرقم بروتوكول ELM327. */
    static String protocolName(int protocol) {
        // Numbers outside 1 to 9 fall to the unknown name, including the 0 that
        // parseProtocolNumber returns for unreadable input.
        switch (protocol) {
            case 1: return "SAE J1850 PWM";
            case 2: return "SAE J1850 VPW";
            case 3: return "ISO 9141-2";
            case 4: return "ISO 14230-4 KWP (5 baud)";
            case 5: return "ISO 14230-4 KWP (fast)";
            case 6: return "ISO 15765-4 CAN (11 bit, 500 kbaud)";
            case 7: return "ISO 15765-4 CAN (29 bit, 500 kbaud)";
            case 8: return "ISO 15765-4 CAN (11 bit, 250 kbaud)";
            case 9: return "ISO 15765-4 CAN (29 bit, 250 kbaud)";
            default: return "غير معروف";
        }
    }

    /** رقم البروتوكول من آخر رمز سداسي عشري في النص، أو 0. */
    static int parseProtocolNumber(String raw) {
        if (raw == null) {
            return 0;
        }
        // Every non-hex character is stripped first, so "A6" keeps "A6" and returns 6; a reply
        // whose last hex character is a letter yields 10 to 15, which protocolName reports as
        // unknown.
        String hex = raw.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (hex.isEmpty()) {
            return 0;
        }
        return Character.digit(hex.charAt(hex.length() - 1), 16);
    }

    /** الجهد بالفولت من نص مثل "12.6V"، أو null. */
    static Double parseVoltage(String raw) {
        if (raw == null) {
            return null;
        }
        // Only the first match of one or two digits, an optional single decimal and a V is used,
        // so "12.6V" gives 12.6; text without such a match returns null.
        Matcher m = Pattern.compile("(\\d{1,2}(?:\\.\\d)?)\\s*V", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (!m.find()) {
            return null;
        }
        try {
            return Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param raw            النص الخام المستقبَل من ELM327
     * @param headers        true عندما تبدأ أسطر CAN برأس المعرّف قبل البيانات
     */
    static Reply parse(String raw, int protocol, boolean headers) {
        // A null raw string means no answer arrived at all, so it is reported as TIMEOUT with no
        // messages.
        Reply reply = new Reply();
        if (raw == null) {
            reply.error = "TIMEOUT";
            return reply;
        }

        boolean can = isCan(protocol);
        boolean ext = is29bit(protocol);
        // Holds partly built messages while lines arrive; its insertion order becomes the message
        // order in the Reply.
        LinkedHashMap<String, Assembly> open = new LinkedHashMap<>();

        for (String part : raw.split("[\\r\\n]+")) {
            // Upper-casing after removing the prompt makes the keyword checks and the hex-only
            // test below case-insensitive.
            String line = part.replace(">", "").trim().toUpperCase(Locale.US);
            if (line.isEmpty()) {
                continue;
            }
            // NO DATA only sets a flag; other lines in the same text still produce messages.
            if (line.contains("NO DATA")) {
                reply.noData = true;
                continue;
            }
            if (line.contains("UNABLE TO CONNECT") || line.contains("CAN ERROR")
                    || line.contains("BUS ERROR") || line.contains("BUS BUSY")
                    || line.contains("STOPPED") || line.contains("ERROR")
                    || line.equals("?") || line.contains("FB ERROR")
                    || line.contains("DATA ERROR") || line.contains("BUFFER FULL")) {
                // Each error line overwrites the previous one, so only the last is kept.
                reply.error = line;
                continue;
            }
            if (!line.matches("[0-9A-F ]+")) {
                continue; // أسطر إعلامية مثل "SEARCHING..."
            }
            // Header-aware splitting is requested only for CAN protocols with headers turned on.
            List<String> toks = tokens(line, can && headers, ext);
            if (toks.isEmpty()) {
                continue;
            }

            // ISO-TP / مقاطع خام CAN
            if (can && headers) {
                // With spaces, an 11-bit header is one token such as "7E8" and a 29-bit header is
                // four tokens such as "18 DA F1 10", joined below into "18DAF110"; a line with
                // nothing after the header is skipped.
                int headerLen = ext ? 4 : 1; // رأس CAN
                if (toks.size() <= headerLen) {
                    continue;
                }
                String id = "";
                for (int i = 0; i < headerLen; i++) {
                    id += toks.get(i);
                }
                // A null here means a data token was not exactly two hex characters, and the whole
                // line is dropped.
                int[] b = toBytes(toks.subList(headerLen, toks.size()));
                if (b == null || b.length == 0) {
                    continue;
                }
                Assembly asm = open.get(id);
                // The high nibble of the first data byte selects the ISO-TP frame type; other
                // types, and continuations with no open first frame under this header, add
                // nothing.
                int type = b[0] >> 4;
                if (type == 0) {
                    // إطار مفرد
                    asm = new Assembly();
                    // Appending the current map size makes each single frame its own entry, so two
                    // single-frame answers from one header both survive, and a continuation, which
                    // looks up the bare header, never joins one. Example: "7E8 03 41 0D 32" stores
                    // 41 0D 32 under "7E8#0" with 3 expected.
                    open.put(id + "#" + open.size(), asm); // استقلال الإطارات المفردة
                    asm.expected = b[0] & 0x0F;
                    for (int i = 1; i < b.length; i++) {
                        asm.bytes.add(b[i]);
                    }
                } else if (type == 1 && b.length >= 2) {
                    // إطار أول (1n nn ...)
                    asm = new Assembly();
                    open.put(id, asm);
                    // The length is 12 bits: the low nibble of byte 0 followed by byte 1, so "10
                    // 14 ..." expects 0x014 = 20 bytes. A new first frame from the same header
                    // replaces an unfinished one.
                    asm.expected = ((b[0] & 0x0F) << 8) | b[1];
                    for (int i = 2; i < b.length; i++) {
                        asm.bytes.add(b[i]);
                    }
                } else if (type == 2 && asm != null) {
                    // متابعة (2n ...)
                    for (int i = 1; i < b.length; i++) {
                        // Bytes after the sequence byte are appended in arrival order.
                        asm.bytes.add(b[i]);
                    }
                }
                continue;
            }

            // بلا رؤوس CAN: السطر هو الرد بأكمله
            int[] b = toBytes(toks);
            if (b == null || b.length == 0) {
                continue;
            }
            Assembly a = new Assembly();
            for (int v : b) {
                a.bytes.add(v);
            }
            // Without headers the sender is unknown, so each line becomes its own message under
            // "ECU#n", later grouped as "ECU".
            open.put("ECU#" + open.size(), a); // مُفتاح تسلسلي فريد
        }

        // نقل الرسائل المجمّعة إلى قوائم وحدات التحكم
        for (Map.Entry<String, Assembly> e : open.entrySet()) {
            String id = e.getKey();
            int hash = id.indexOf('#');
            if (hash >= 0) {
                // The suffix after '#' only kept keys unique; removing it regroups messages under
                // their header or "ECU".
                id = id.substring(0, hash);
            }
            Assembly a = e.getValue();
            // An expected value of -1 (headerless lines) keeps every byte. Otherwise the message
            // is cut to the declared length, which trims frame padding, and a message that is
            // still short keeps only what arrived.
            int length = a.expected >= 0 ? Math.min(a.expected, a.bytes.size()) : a.bytes.size();
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) a.bytes.get(i).intValue();
            }
            // Zero-length results, such as a single frame declaring length 0, are not added to any
            // controller.
            if (length == 0) {
                continue;
            }
            List<byte[]> ecu = reply.ecus.get(id);
            if (ecu == null) {
                ecu = new ArrayList<>();
                reply.ecus.put(id, ecu);
            }
            ecu.add(data);
        }
        return reply;
    }

    /**
     * Spaced lines are split on whitespace. Unspaced lines are cut into pairs, with a leading
     * three-character header only for 11-bit CAN with headers: "7E803410D32" yields 7E8, 03, 41,
     * 0D, 32. An odd trailing character is dropped.
     */
    private static List<String> tokens(String line, boolean can, boolean ext29) {
        List<String> out = new ArrayList<>();
        if (line.contains(" ")) {
            for (String t : line.trim().split("\\s+")) {
                if (!t.isEmpty()) {
                    out.add(t);
                }
            }
            return out;
        }
        // بلا مسافات: رأس CAN ذو 11 بت من 3 رموز، ثم أزواج سداسية عشرية
        int start = 0;
        if (can && !ext29 && line.length() >= 3) {
            out.add(line.substring(0, 3));
            start = 3;
        }
        for (int i = start; i + 1 < line.length(); i += 2) {
            out.add(line.substring(i, i + 2));
        }
        return out;
    }

    /**
     * Returns values 0 to 255, or null as soon as any token is not exactly two hex characters,
     * such as a three-character header token.
     */
    private static int[] toBytes(List<String> toks) {
        int[] out = new int[toks.size()];
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            if (t.length() != 2) {
                return null;
            }
            try {
                out[i] = Integer.parseInt(t, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    // ===================== ترجمة الطلب/الرد =====================

    /** بايتات PID مطلوب من الرد (بعد 41 ورقم PID)، أو null إن لم يوجد. */
    static byte[] pidData(Reply reply, int pid) {
        // Frames are scanned engine-first, so the first frame starting 41 and pid wins; the copy
        // excludes those two bytes, so 41 0D 32 returns the single byte 0x32.
        for (byte[] f : reply.ordered()) {
            if (f.length >= 3 && u(f[0]) == 0x41 && u(f[1]) == pid) {
                byte[] data = new byte[f.length - 2];
                System.arraycopy(f, 2, data, 0, data.length);
                return data;
            }
        }
        return null;
    }

    /** يضيف PIDs المدعومة من رد 41 base: البت الأعلى يعني base+1. */
    static void addSupported(Reply reply, int base, Set<Integer> supported) {
        for (byte[] f : reply.ordered()) {
            if (f.length < 6 || u(f[0]) != 0x41 || u(f[1]) != base) {
                continue;
            }
            // The four bytes after 41 and base form a 32-bit mask read from its top bit, so bit 31
            // means base+1 and bit 0 means base+32. With data 80 00 00 01 and base 0x00, PIDs 0x01
            // and 0x20 are added, and every matching frame adds to the caller's set.
            long bits = ((long) u(f[2]) << 24) | ((long) u(f[3]) << 16)
                    | ((long) u(f[4]) << 8) | u(f[5]);
            for (int bit = 0; bit < 32; bit++) {
                if ((bits & (1L << (31 - bit))) != 0) {
                    supported.add(base + bit + 1);
                }
            }
        }
    }

    /** يحدد ما إذا كان الرد حقاً لاستعلام 0100 (41 00) وليس رد PID آخر. */
    static boolean hasPidSupportReply(Reply reply) {
        for (byte[] f : reply.ordered()) {
            // The full four-byte mask must follow 41 00, so a shorter frame that starts the same
            // way does not count.
            if (f.length >= 6 && u(f[0]) == 0x41 && u(f[1]) == 0x00) {
                return true;
            }
        }
        return false;
    }

    /** يحوّل بايتات PID معيّن إلى قيمة مفهومة (أو null إن لم يُفهم). */
    static Double decode(int pid, byte[] d) {
        if (d == null || d.length == 0) {
            return null;
        }
        // b is -1 when only one byte arrived, and the two-byte formulas then return null instead
        // of reading past the array.
        int a = u(d[0]);
        int b = d.length > 1 ? u(d[1]) : -1;
        switch (pid) {
            case 0x04:
            case 0x2F:
                // Percent scale: 255 gives 100.0 and 128 gives 50.2.
                return round1(a * 100.0 / 255.0);
            case 0x05:
                // Offset of 40: a byte of 123 gives 83.
                return (double) (a - 40);
            case 0x0C:
                if (b < 0) {
                    return null;
                }
                // Two bytes form a 16-bit value that is divided by 4 and rounded: 1A F8 is 6904,
                // giving 1726.
                return (double) Math.round((a * 256 + b) / 4.0);
            case 0x0D:
                return (double) a;
            case 0x0B:
                return (double) a;
            case 0x0F:
                return (double) (a - 40);
            case 0x11:
                return round1(a * 100.0 / 255.0);
            case 0x21: // المسافة المقطوعة مع تشغيل MIL
                if (b < 0) {
                    return null;
                }
                return (double) (a * 256 + b);
            case 0x10:
                if (b < 0) {
                    return null;
                }
                return round1((a * 256 + b) / 100.0);
            case 0x1F: // زمن تشغيل المحرك
                if (b < 0) {
                    return null;
                }
                return (double) (a * 256 + b);
            case 0x31: // الأميال المقطوعة بعد مسح العطل
                if (b < 0) {
                    return null;
                }
                return (double) (a * 256 + b);
            case 0x42:
                if (b < 0) {
                    return null;
                }
                // The value is divided by 100, rounded, then divided by 10: 30 39 is 12345, giving
                // 12.3.
                return Math.round((a * 256 + b) / 100.0) / 10.0;
            case 0x46:
                return (double) (a - 40);
            case 0x5C: // حرارة زيت المحرك
                return (double) (a - 40);
            case 0x5B: // بطارية الجهد العالي بالنسبة المئوية
                return round1(a * 100.0 / 255.0);
            case 0xA6:
                if (d.length < 4) {
                    return null;
                }
                // Four bytes form a 32-bit value, which is divided by 10 and rounded to one
                // decimal.
                long x = ((long) a << 24) | ((long) b << 16) | (((long) u(d[2])) << 8) | u(d[3]);
                return round1(x / 10.0);
            case 0x5E:
                if (b < 0) {
                    return null;
                }
                // The 16-bit value is divided by 20 and rounded to one decimal.
                return round1((a * 256 + b) / 20.0);
            default:
                return null;
        }
    }

    private static double round1(double v) {
        // Scales by ten, rounds half up with Math.round, then scales back, giving one decimal.
        return Math.round(v * 10.0) / 10.0;
    }

    /** اسم القيمة المقابل لـ PID، أو null. */
    static String key(int pid) {
        // Names exactly the PIDs decode has a formula for, so a non-null key means decode can
        // handle that PID.
        switch (pid) {
            case 0x0C: return "rpm";
            case 0x0D: return "speed";
            case 0x05: return "coolant";
            case 0x5C: return "oilTemp";
            case 0x42: return "ecuVolt";
            case 0x46: return "ambient";
            case 0xA6: return "odometer";
            case 0x31: return "clrDist";
            case 0x21: return "milDist";
            case 0x04: return "load";
            case 0x2F: return "fuel";
            case 0x10: return "maf";
            case 0x0B: return "map";
            case 0x0F: return "intake";
            case 0x11: return "throttle";
            case 0x1F: return "runtime";
            case 0x5B: return "hvBattery";
            case 0x5E: return "fuelRate";
            default:   return null;
        }
    }

    // ===================== التشخيص =====================

    /** يُفكّ الرد 41 01: {mil, dtcCount}، أو null. */
    static int[] monitorStatus(Reply reply) {
        byte[] d = pidData(reply, 0x01);
        if (d == null || d.length < 1) {
            return null;
        }
        int a = u(d[0]);
        // The top bit of the first data byte is the flag and the low seven bits are the count, so
        // 0x83 gives {1, 3}.
        return new int[] { (a & 0x80) == 0 ? 0 : 1, a & 0x7F };
    }

    /**
     * يستخرج رموز الأعطال (بايتان لكل رمز) من ردود الخدمة المطلوبة.
     * @param withCount true إذا كان بعد بايت الخدمة بايت عدد الرموز.
     */
    static List<String> dtcs(Reply reply, int service, boolean withCount) {
        // A linked set drops codes repeated across frames or controllers while keeping first-seen
        // order.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (byte[] f : reply.ordered()) {
            if (f.length < 1 || u(f[0]) != service) {
                continue;
            }
            int i = withCount ? 2 : 1;
            // Example: 43 02 01 33 01 34 leaves four bytes after the count, so reading starts at
            // index 2; 43 01 33 leaves one byte, so reading starts at index 1 and yields code
            // 0133.
            if (withCount && f.length >= 2 && (f.length - 2) % 2 != 0) {
                i = 1; // طول فردي بعد العدّاد: الإطار لا يحمل عدّاداً
            }
            while (i + 1 < f.length) {
                int hi = u(f[i]);
                int lo = u(f[i + 1]);
                // All-zero pairs are padding and produce no code.
                if (hi != 0 || lo != 0) {
                    out.add(dtcCode(hi, lo));
                }
                i += 2;
            }
        }
        return new ArrayList<>(out);
    }

    /** يحوّل بايتي عطل إلى ترميز المعيار: أول نصف بايت = (نوع 2بت + رقم 2بت). */
    static String dtcCode(int hi, int lo) {
        // The top two bits pick the letter, the next two the first digit and the low nibble the
        // second, followed by the second byte in hex: hi 0x01 with lo 0x33 gives P0133, and hi
        // 0x41 gives C0133.
        char type = "PCBU".charAt(hi >> 6);
        int d2 = (hi >> 4) & 0x3;
        int d3 = hi & 0xF;
        return String.format(Locale.US, "%c%d%X%02X", type, d2, d3, lo);
    }

    /** رقم الهيكل (17 رمزاً) من رد 49 02 الخام؛ null إذا قلّ عن 17 رمزاً. */
    static String vin(Reply reply, boolean stopAtFirst) {
        StringBuilder vin = new StringBuilder();
        for (byte[] f : reply.ordered()) {
            if (f.length < 3 || u(f[0]) != 0x49 || u(f[1]) != 0x02) {
                continue;
            }
            // Only digits and upper-case letters are kept, so padding bytes never enter the VIN;
            // frames are joined in ordered() order.
            for (int i = 3; i < f.length; i++) { // f[2] يُتخطّى
                char c = (char) u(f[i]);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
                    vin.append(c);
                }
            }
            // With stopAtFirst, frames after the one that reaches 17 characters are ignored;
            // otherwise later answers are appended and the last 17 characters are returned.
            if (stopAtFirst && vin.length() >= 17) {
                break;
            }
        }
        if (vin.length() < 17) {
            return null;
        }
        return vin.substring(vin.length() - 17); // آخر 17 رمزاً
    }

    static boolean is29bit(int p) {
        // البروتوكولان 7 و9 يستخدمان معرّفات CAN بطول 29 بت
        return p == 7 || p == 9;
    }

    static boolean isCan(int p) {
        // 6-9 = بروتوكولات ISO 15765-4 CAN
        return p >= 6 && p <= 9;
    }

    /**
     * Gives the unsigned 0 to 255 value of a signed Java byte, so 0xF8 compares as 248 rather than
     * -8.
     */
    static int u(byte b) {
        return b & 0xFF;
    }

    /** ردّ ELM327 مفكَّك: الرسائل مجمّعة حسب معرّف وحدة التحكم، و{@link #ordered()} لطلبات PID. */
    static final class Reply {
        /**
         * Keys are header text such as "7E8" or "18DAF110", or "ECU" without headers; each list
         * holds that controller's messages in arrival order.
         */
        final LinkedHashMap<String, List<byte[]>> ecus = new LinkedHashMap<>();
        /**
         * The last error line seen, or TIMEOUT for null input; null when there was no error.
         */
        String error;
        boolean noData;

        boolean isEmpty() {
            return ecus.isEmpty();
        }

        // رسائل 7E8 أولاً ثم بقية الوحدات بترتيب وصولها.
        List<byte[]> ordered() {
            // Only the exact key "7E8" is moved to the front; with 29-bit headers the keys are
            // longer, so the order is plain arrival order.
            List<byte[]> out = new ArrayList<>();
            List<byte[]> engine = ecus.get("7E8");
            if (engine != null) {
                out.addAll(engine);
            }
            for (Map.Entry<String, List<byte[]>> e : ecus.entrySet()) {
                if (!"7E8".equals(e.getKey())) {
                    out.addAll(e.getValue());
                }
            }
            return out;
        }
    }

    private static final class Assembly {
        /**
         * -1 means no declared length, so parse keeps all collected bytes.
         */
        int expected = -1;
        final List<Integer> bytes = new ArrayList<>();
    }
}
