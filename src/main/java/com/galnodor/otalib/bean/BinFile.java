package com.galnodor.otalib.bean;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** An SLB image (.bin), sent as it is. */
public class BinFile {
    // Null when the file can't be read
    public static byte[] readFileToByteArray(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
