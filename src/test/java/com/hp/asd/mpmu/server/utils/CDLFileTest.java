/*
 * Checks that CDLFile stamps an entry with a UTC offset that includes daylight saving. The default
 * zone is set to one that is on summer time now, and one entry is committed to an empty temp path.
 * The entry's stamp is then parsed back with its written offset and must fall within ten minutes
 * of the current instant.
 */
package com.hp.asd.mpmu.server.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CDLFileTest {

    @Test
    public void entryTimeCarriesDaylightSavingOffset() throws Exception {
        TimeZone old = TimeZone.getDefault();
        // one of the two is on summer time at any date
        TimeZone zone = TimeZone.getTimeZone("Europe/Paris");
        if (!zone.inDaylightTime(new Date()))
            zone = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(zone);
        try {
            File file = File.createTempFile("cdl", ".log");
            // Deleting the new temp file keeps only its unique path, so CDLFile has to create the
            // file itself.
            file.delete();
            file.deleteOnExit();
            CDLFile.getFile(file.getPath()).createEntry("host", 1, "text").commit();
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("(\\d{14}),\\d\\d([+-]\\d{4})").matcher(content);
            assertTrue(m.find());
            // The Z pattern reads the written offset, so the stamp becomes an absolute instant. An
            // offset that left out the summer hour would put it an hour off and fail the
            // ten-minute check.
            long written = new SimpleDateFormat("yyyyMMddHHmmssZ").parse(m.group(1) + m.group(2)).getTime();
            assertTrue(Math.abs(written - System.currentTimeMillis()) < 10 * 60 * 1000);
        } finally {
            // Restoring the zone keeps later tests in the same JVM from running under the
            // summer-time zone.
            TimeZone.setDefault(old);
        }
    }
}
