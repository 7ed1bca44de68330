package com.velvozo.carmode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

/** The rules of {@link Elm} that the reading jobs rest on. */
public class ElmTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void headerlessLinesAreWholeMessagesAndNoticesAreSkipped() {
        Elm.Reply r = Elm.parse("SEARCHING...\r41 0c 1a f8\r\r>", 0, false);
        assertNull(r.error);
        assertArrayEquals(bytes(0x1A, 0xF8), Elm.pidData(r, 0x0C));
        assertEquals(List.of("ECU"), List.copyOf(r.ecus.keySet()));
    }

    @Test
    public void canSingleFramesAreCutToTheirLengthWith7E8First() {
        Elm.Reply r = Elm.parse("7E9 03 41 0D 20 AA AA AA AA\r7E803410D32AAAAAAAA\r>", 6, true);
        assertArrayEquals(bytes(0x32), Elm.pidData(r, 0x0D));
        assertArrayEquals(bytes(0x41, 0x0D, 0x20), r.ecus.get("7E9").get(0));

        r = Elm.parse("18 DA F1 10 03 41 0D 32 AA AA AA AA", 7, true);
        assertArrayEquals(bytes(0x41, 0x0D, 0x32), r.ecus.get("18DAF110").get(0));
    }

    @Test
    public void firstAndConsecutiveFramesJoinIntoTheVin() {
        Elm.Reply r = Elm.parse("7E8 10 14 49 02 01 31 48 47\r7E8 21 43 4D 38 32 36 33 33\r"
                + "7E8 22 41 30 30 34 33 35 32", 6, true);
        assertEquals("1HGCM82633A004352", Elm.vin(r, true));

        r = Elm.parse("49 02 01 00 00 00 31\r49 02 02 48 47 43 4D\r49 02 03 38 32 36 33\r"
                + "49 02 04 33 41 30 30\r49 02 05 34 33 35 32", 3, false);
        assertEquals("1HGCM82633A004352", Elm.vin(r, false));
        assertNull(Elm.vin(Elm.parse("49 02 01 31 48 47", 3, false), true));
    }

    @Test
    public void noDataAndErrorLinesAreFlagged() {
        Elm.Reply r = Elm.parse("NO DATA\r\r>", 6, true);
        assertTrue(r.noData && r.isEmpty());
        assertEquals("UNABLE TO CONNECT", Elm.parse("SEARCHING...\rUNABLE TO CONNECT\r>", 0, false).error);
        assertEquals("?", Elm.parse("?\r>", 6, true).error);
        assertEquals("TIMEOUT", Elm.parse(null, 6, true).error);
    }

    @Test
    public void pidsDecodeByTheirFormulas() {
        assertEquals(50.2, Elm.decode(0x04, bytes(0x80)), 0);
        assertEquals(83.0, Elm.decode(0x05, bytes(0x7B)), 0);
        assertEquals(1726.0, Elm.decode(0x0C, bytes(0x1A, 0xF8)), 0);
        assertNull(Elm.decode(0x0C, bytes(0x1A)));
        assertEquals(12.6, Elm.decode(0x42, bytes(0x31, 0x10)), 0);
        assertEquals(10000.0, Elm.decode(0xA6, bytes(0x00, 0x01, 0x86, 0xA0)), 0);
        assertNull(Elm.decode(0xA6, bytes(0x00, 0x01, 0x86)));
        assertNull(Elm.decode(0x03, bytes(0x02)));
    }

    @Test
    public void supportBitsMarkPidsFromTheTopBit() {
        Elm.Reply r = Elm.parse("41 00 BE 1F A8 13", 0, false);
        assertTrue(Elm.hasPidSupportReply(r));
        assertFalse(Elm.hasPidSupportReply(Elm.parse("41 0D 32", 0, false)));
        Set<Integer> supported = new TreeSet<>();
        Elm.addSupported(r, 0x00, supported);
        assertEquals(Set.of(1, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 19, 21, 28, 31, 32), supported);

        supported.clear();
        Elm.addSupported(Elm.parse("41 A0 04 00 00 00", 0, false), 0xA0, supported);
        assertEquals(Set.of(0xA6), supported);
    }

    @Test
    public void monitorStatusGivesTheLampAndCount() {
        assertArrayEquals(new int[] {1, 3}, Elm.monitorStatus(Elm.parse("41 01 83 07 65 04", 0, false)));
        assertArrayEquals(new int[] {0, 0}, Elm.monitorStatus(Elm.parse("41 01 00 07 65 04", 0, false)));
        assertNull(Elm.monitorStatus(Elm.parse("NO DATA", 0, false)));
    }

    @Test
    public void dtcsTakeTheirLetterAndSkipTheCountAndPadding() {
        assertEquals(Arrays.asList("P0133", "C0100", "B0123", "U1123"),
                Elm.dtcs(Elm.parse("7E8 10 0A 43 04 01 33 41 00\r7E8 21 81 23 D1 23 AA AA AA", 6, true), 0x43, true));
        assertEquals(List.of("P0133"), Elm.dtcs(Elm.parse("43 01 33 00 00 00 00", 3, false), 0x43, false));
        // Without CAN there is no count byte: the odd length tells so.
        assertEquals(List.of("P0133"), Elm.dtcs(Elm.parse("43 01 33 00 00 00 00", 3, false), 0x43, true));
    }

    @Test
    public void voltageAndProtocolAreReadFromTheirReplies() {
        assertEquals(12.6, Elm.parseVoltage("12.6V\r\r>"), 0);
        assertNull(Elm.parseVoltage("?"));
        assertEquals(6, Elm.parseProtocolNumber("A6\r\r>"));
        assertEquals(0, Elm.parseProtocolNumber(""));
        assertEquals("ISO 15765-4 CAN (29 bit, 500 kbaud)", Elm.protocolName(7));
        assertEquals("غير معروف", Elm.protocolName(0));
        assertTrue(Elm.isCan(9) && Elm.is29bit(9) && !Elm.isCan(5) && !Elm.is29bit(8));
    }
}
