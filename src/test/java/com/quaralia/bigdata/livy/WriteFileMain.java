package com.quaralia.bigdata.livy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The main of the small jar that Livy batches run: writes its second argument into the file named
 * by the first; "fail" as first argument ends with an error.
 */
public class WriteFileMain
{
    public static void main(String[] args) throws Exception {
        if ("fail".equals(args[0])) {
            System.exit(3);
        }
        Files.write(Paths.get(args[0]), args[1].getBytes(StandardCharsets.UTF_8));
    }
}
