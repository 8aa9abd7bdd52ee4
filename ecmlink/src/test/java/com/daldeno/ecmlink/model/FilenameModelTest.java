/*
 * Sets FilenameModel's base directory, sub-directory switch and SimpleDateFormat-style patterns
 * with quoted literal text, then checks the File that createNewAutoDatalogFile returns. A
 * two-digit counter goes before the extension. The second test uses a pattern that cannot be
 * parsed and a base path that cannot be a directory.
 */
package com.daldeno.ecmlink.model;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The next capture file's name: base directory + dated sub-directory + dated name + "-NN". */
public class FilenameModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void autoDatalogNameFollowsThePatternsAndCountsUp() throws Exception {
        FilenameModel m = new FilenameModel();
        m.setDatalogBaseDirectory(tmp.getRoot().getPath());
        m.setDatalogCreateDirectory(true);
        m.setDatalogCreateDirectorySpec("'logs.'yyyy");
        m.setDatalogSaveAsFileSpec("'run.'yyyy");
        // The year is formatted the same way the patterns format it, so the expected names match
        // the model's output.
        String year = new SimpleDateFormat("yyyy").format(new Date());

        // Worked example: root plus "logs.<year>" gives the sub-directory, and "run.<year>" plus
        // "-01" plus ".elg" gives the name.
        File first = m.createNewAutoDatalogFile(true, "elg");
        assertEquals(new File(tmp.getRoot(), "logs." + year + File.separator + "run." + year + "-01.elg"), first);
        // With setDatalogCreateDirectory(true) the dated sub-directory already exists after the
        // call.
        assertTrue(first.getParentFile().isDirectory());
        // Once -01 exists on disk, the next name counts up to -02.
        assertTrue(first.createNewFile());
        assertEquals("run." + year + "-02.elg", m.createNewAutoDatalogFile(true, "elg").getName());
    }

    @Test
    public void badPatternIsUsedLiterallyAndAnUnusableBaseFallsBackToAnExistingParent() throws Exception {
        // This is a regular file, so "plain/sub" cannot become a directory.
        File plainFile = tmp.newFile("plain");
        FilenameModel m = new FilenameModel();
        m.setDatalogBaseDirectory(new File(plainFile, "sub").getPath());
        m.setDatalogCreateDirectory(false);
        // The letter b is not a SimpleDateFormat pattern letter, so the spec is taken as text,
        // quotes included.
        m.setDatalogSaveAsFileSpec("'run'.bad");

        File f = m.createNewAutoDatalogFile(true, "elg");
        // The expected file sits in the temporary root, the existing parent of "plain". Both sides
        // are made canonical so that path spelling does not matter.
        assertEquals(new File(tmp.getRoot(), "'run'.bad-01.elg").getCanonicalFile(), f.getCanonicalFile());
    }
}
