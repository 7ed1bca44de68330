package com.velvozo.carmode;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Stand-in for an ELM327 OBD-II adapter, a device these machines lack: it plays the device's
 * side of the app's Bluetooth socket under Robolectric and answers for the car of a properties
 * file (stubs/car.properties). One ECU (7E8 or 18 DA F1 10), no bus and no timing.
 */
final class Elm327StandIn implements Runnable {
    private final Properties car;
    private final InputStream commands;
    private final OutputStream replies;
    private boolean echo = true;
    private boolean headers;

    Elm327StandIn(Properties car, BluetoothSocket socket) {
        this.car = car;
        commands = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            for (int c = commands.read(); c >= 0; c = commands.read()) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String cmd = command.toString().trim().toUpperCase(Locale.US);
                command.setLength(0);
                String reply = (echo ? cmd + "\r" : "") + answer(cmd) + "\r\r>";
                replies.write(reply.getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (IOException appGone) {
            // The app's thread has ended, which breaks the pipe.
        }
    }

    private String answer(String cmd) {
        String protocol = car.getProperty("protocol", "");
        switch (cmd) {
            case "ATZ":
                echo = true;
                headers = false;
                return "ELM327 v1.5";
            case "ATE0":
                echo = false;
                return "OK";
            case "ATH0":
            case "ATH1":
                headers = cmd.endsWith("1");
                return "OK";
            case "ATDPN":
                return "A" + protocol;
            case "ATRV":
                return car.getProperty("voltage") + "V";
            default:
                break;
        }
        if (cmd.startsWith("AT")) {
            return "OK";
        }
        if (!cmd.matches("([0-9A-F]{2})+")) {
            return "?";
        }
        if (protocol.isEmpty()) {
            return "SEARCHING...\rUNABLE TO CONNECT"; // ignition off
        }
        List<Integer> payload = payload(cmd, Elm.isCan(Integer.parseInt(protocol)));
        return payload == null ? "NO DATA" : frames(payload, Integer.parseInt(protocol));
    }

    /** The car's answer to an OBD request before framing, or null where it has none. */
    private List<Integer> payload(String cmd, boolean can) {
        List<Integer> out = bytes(cmd);
        out.set(0, out.get(0) + 0x40); // a positive reply adds 0x40 to the service
        String data = car.getProperty(cmd);
        if (cmd.equals("0902") && car.getProperty("vin") != null) {
            out.add(1); // one VIN
            car.getProperty("vin").chars().forEach(out::add);
        } else if (cmd.matches("01[02468ACE]0")) {
            // Support bits: the top bit is pid+1, the lowest says a later range has PIDs.
            int base = out.get(1);
            long bits = 0;
            for (String key : car.stringPropertyNames()) {
                int pid = key.matches("01[0-9A-F]{2}") ? Integer.parseInt(key.substring(2), 16) : -1;
                if (pid > base) {
                    bits |= 1L << Math.max(0, base + 0x20 - pid);
                }
            }
            if (bits == 0 && base > 0) {
                return null;
            }
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.add((int) (bits >> shift) & 0xFF);
            }
        } else if (data == null || data.isBlank() && cmd.startsWith("01")) {
            return null;
        } else {
            List<Integer> faults = bytes(data);
            if (can && cmd.matches("0[37]")) {
                out.add(faults.size() / 2); // CAN replies count their codes
            }
            out.addAll(faults);
        }
        return out;
    }

    /** One line, or with CAN headers on ISO-TP frames of eight bytes behind the ECU's ID. */
    private String frames(List<Integer> payload, int protocol) {
        if (!headers || !Elm.isCan(protocol)) {
            return hex(payload);
        }
        String id = Elm.is29bit(protocol) ? "18 DA F1 10 " : "7E8 ";
        int n = payload.size();
        StringJoiner lines = new StringJoiner("\r");
        for (int start = 0, seq = 0; start < n; seq++) {
            List<Integer> frame = new ArrayList<>();
            if (n <= 7) {
                frame.add(n); // single frame
            } else if (seq == 0) {
                frame.add(0x10 | n >> 8); // first frame with the 12-bit length
                frame.add(n & 0xFF);
            } else {
                frame.add(0x20 | seq & 0x0F); // consecutive frame
            }
            int end = Math.min(n, start + 8 - frame.size());
            frame.addAll(payload.subList(start, end));
            start = end;
            while (frame.size() < 8) {
                frame.add(0xAA); // padding
            }
            lines.add(id + hex(frame));
        }
        return lines.toString();
    }

    private static List<Integer> bytes(String hex) {
        List<Integer> out = new ArrayList<>();
        String digits = hex.replace(" ", "");
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            out.add(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        return out;
    }

    private static String hex(List<Integer> bytes) {
        StringJoiner out = new StringJoiner(" ");
        bytes.forEach(b -> out.add(String.format("%02X", b)));
        return out.toString();
    }
}
