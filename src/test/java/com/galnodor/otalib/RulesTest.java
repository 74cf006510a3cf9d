/*
 * Calls the parsers and converters directly, with no device or looper: FirmWareFile's partitions
 * and each error code, AESTool against a known answer, hex conversion and the OTA address rule.
 */
package com.galnodor.otalib;

import static org.junit.Assert.*;

import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.ble.BleHelper;
import com.galnodor.otalib.utils.*;

import org.junit.Test;

import java.nio.file.Files;

// The rules in bean/, ble/ and utils/ that the jobs rest on
public class RulesTest {
    /**
     * Writes the text to a new temp .hex file and returns the code FirmWareFile gives it.
     */
    private static int parse(String text) throws Exception {
        return new FirmWareFile(Files.writeString(Files.createTempFile("fw", ".hex"), text).toString()).getCode();
    }

    @Test
    public void firmWareFileSplitsPartitionsAndRejectsBrokenFiles() throws Exception {
        FirmWareFile file = new FirmWareFile(PhyCoreTest.HEX);
        assertEquals(200, file.getCode());
        assertEquals(0x11000000, file.getList().get(0).getAddress());
        assertEquals(80, file.getList().get(0).getData().length);
        assertEquals(0x11002000, file.getList().get(1).getAddress());
        assertEquals(32, file.getList().get(1).getData().length);
        assertEquals(404, new FirmWareFile("missing.hex").getCode());
        // The four cases, in order: bytes summing to FF, a record four bytes long where count 1
        // needs six, a line without the colon, and a file holding only an end record.
        assertEquals(401, parse(":0100000000FE"));
        assertEquals(400, parse(":01000000"));
        assertEquals(400, parse("01000000FF"));
        assertEquals(400, parse(":00000001FF"));
    }

    @Test
    public void aesToolMatchesFips197() {
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A",
                AESTool.encrypt("00112233445566778899AABBCCDDEEFF", "00CF3BA3E3CC6CC2887CA4115725F521"));
    }

    @Test
    public void hexAndAddressRules() {
        assertEquals("03", HexString.int2ByteString(3));
        assertNull(HexString.hexToBytes("0G"));
        assertEquals("00:11:22:33:44:56", BleHelper.getOTAMac("00:11:22:33:44:55"));
        // 55 + 1 gives 56, while FF + 1 is 0x100, of which int2ByteString keeps the low byte 00.
        assertEquals("00:11:22:33:44:00", BleHelper.getOTAMac("00:11:22:33:44:FF"));
    }
}
