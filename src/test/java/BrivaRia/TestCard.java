package BrivaRia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Cards for the virtual reader: copies of the sample card with files of a test's own. */
public class TestCard {

    public static final File SAMPLE = new File("stubs/card");

    /** Copies the sample card into a new folder, puts it in the reader and returns it. */
    public static File insertCopy() throws IOException {
        // Each call gets a fresh temp folder, so a test can change files without touching
        // stubs/card.
        File folder = Files.createTempDirectory("card").toFile();
        for (File f : SAMPLE.listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        insert(folder);
        return folder;
    }

    public static void insert(File folder) {
        // A system property is global to the JVM, so tests put the sample back after each test.
        System.setProperty("virtualcard.folder", folder.getPath());
    }

    public static void insertSample() {
        insert(SAMPLE);
    }

    /** Writes a card file holding the values as tags 1, 2, ... */
    public static void writeTLV(File folder, String file, String... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            byte[] v = values[i].getBytes(StandardCharsets.UTF_8);
            // Tag and length are written as one byte each. A value over 255 UTF-8 bytes, or more
            // than 255 values, would wrap.
            out.write(i + 1);
            out.write(v.length);
            out.write(v);
        }
        Files.write(new File(folder, file).toPath(), out.toByteArray());
    }

    /** The identity of a card of the given type, without tags 18 to 20. */
    public static String[] identity(String docType) {
        // Seventeen values fill tags 1 to 17. Tag 14 is empty and tag 15 is the card type.
        return new String[]{"591000000077", "CHIP", "05.03.2022", "05.03.2032", "Antwerpen", "90030512345",
            "Janssens", "Marie", "L", "Nederlandse", "Utrecht", "5.MAAR.1990", "V", "", docType, "0", "hash"};
    }
}
