/*
 * Parses the whole file once, in the constructor, so the code and the partition list are fixed
 * after construction. Each line is decoded from hex and checked for length and checksum. A data
 * record extends the current run when its address follows the previous record's end, and otherwise
 * opens a new run; extended-address records set a base added to later offsets. An end-of-file
 * record stops parsing, and the runs become partitions in the order they were opened.
 */
package com.galnodor.otalib.bean;

import com.galnodor.otalib.utils.HexString;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A firmware file in Intel HEX text (.hex, .hex16, .hexe, .res, .hexe16), parsed into partitions:
 * each run of contiguous data is one partition with its start address. Codes: 200 parsed, 400 bad
 * record, 401 bad checksum, 404 no file.
 */
public class FirmWareFile {
    private final List<Partition> mList = new ArrayList<>();
    private final int mCode;

    public FirmWareFile(String path) {
        mCode = parse(path);
    }

    public int getCode() {
        return mCode;
    }

    public List<Partition> getList() {
        return mList;
    }

    private int parse(String path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (Exception e) {
            return 404;
        }
        int base = 0;
        int start = 0;
        int end = -1;
        Map<Integer, ByteArrayOutputStream> runs = new LinkedHashMap<>();
        for (String line : lines) {
            // ':' count(1) offset(2) type(1) data(count) checksum(1)
            byte[] record = line.startsWith(":") ? HexString.hexToBytes(line.trim().substring(1)) : null;
            // The byte count must equal the count field plus five (count, two offset bytes, type,
            // checksum). For example, ":01000000" decodes to four bytes where count 1 needs six,
            // so it gives 400.
            if (record == null || record.length < 5 || record.length != (record[0] & 0xFF) + 5) {
                return 400;
            }
            int sum = 0;
            for (byte b : record) {
                sum += b;
            }
            if ((sum & 0xFF) != 0) {
                return 401;
            }
            int count = record[0] & 0xFF;
            int value = (record[1] & 0xFF) << 8 | (record[2] & 0xFF);
            if (record[3] == 0) {
                // A 16-byte record at 0x0000 leaves end at 0x10; a next record at 0x0010 extends
                // that run, and one at 0x2000 opens another. Reopening a used address replaces
                // that run's bytes but keeps its place in the map.
                if (base + value != end) {
                    start = base + value;
                    runs.put(start, new ByteArrayOutputStream());
                }
                runs.get(start).write(record, 4, count);
                end = base + value + count;
            } else if (record[3] == 1) {
                break;
            } else if (record[3] == 2 || record[3] == 4) {
                // Types 2 and 4 need exactly two data bytes. The value 0x1100 gives base
                // 0x11000000 in a type-4 record and 0x11000 in a type-2 record. Other record types
                // are passed over once checked.
                if (count != 2) {
                    return 400;
                }
                // Extended segment (× 16) or linear (× 65536) address
                base = ((record[4] & 0xFF) << 8 | (record[5] & 0xFF)) << (record[3] == 2 ? 4 : 16);
            }
        }
        runs.forEach((address, data) -> mList.add(new Partition(address, data.toByteArray())));
        // A file whose records are all valid but none are data, such as ":00000001FF" alone, still
        // gives 400.
        return mList.isEmpty() ? 400 : 200;
    }

    /** One run of firmware and the address it belongs at. */
    public static class Partition {
        private final int mAddress;
        private final byte[] mData;

        public Partition(int address, byte[] data) {
            mAddress = address;
            mData = data;
        }

        public int getAddress() {
            return mAddress;
        }

        public byte[] getData() {
            return mData;
        }
    }
}
