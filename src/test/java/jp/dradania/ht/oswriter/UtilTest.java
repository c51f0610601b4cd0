/*
 * Tests Util's static helpers: the version taken from a build name, checks on number and date
 * strings, the mapping of internal storage to the path recovery reads, and file copying. The
 * TemporaryFolder rule gives each test a fresh directory and removes it afterwards.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The rules under listing and installing packages. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theVersionFollowsTheFirstTagOrIsTheLastFiveCharacters() {
        // Here the tag and the last five characters agree; the next case tells them apart, since
        // "CR_01.23" is eight characters long.
        assertEquals("EN_52", Util.getVersion("ETL10_EN_52"));
        assertEquals("CR_01.23", Util.getVersion("ETL10A11_CR_01.23"));
        // The earlier "_CN_1" segment is not taken; only the later "EN_2" is expected.
        assertEquals("EN_2", Util.getVersion("X_CN_1_EN_2"));
        // With no underscore before "ER", the result falls back to the last five characters of the
        // nine.
        assertEquals("ER_52", Util.getVersion("V200ER_52"));
    }

    @Test
    public void numbersAndStrictDates() {
        assertTrue(Util.isNumber("0123", false));
        // With the flag false a leading '+' fails; with it true "-12" passes but "1a" still fails.
        assertFalse(Util.isNumber("+12", false));
        assertTrue(Util.isNumber("-12", true));
        assertFalse(Util.isNumber("1a", true));
        assertFalse(Util.isNumber("", false));

        assertTrue(Util.isDate("20240229"));
        // 2024 is a leap year and 2023 is not, so the date is checked against the calendar, not
        // just digit ranges.
        assertFalse(Util.isDate("20230229"));
        assertFalse(Util.isDate("2024022"));
        assertFalse(Util.isDate("2024-229"));
    }

    @Test
    public void recoveryReadsInternalStorageUnderDataMedia() {
        assertEquals("/data/media/0/a.ota", Util.convertToRecoveryStoragePath("/storage/emulated/0/a.ota"));
        // A removable volume keeps its path; only /storage/emulated/0 is rewritten.
        assertEquals("/storage/1234-ABCD/a.ota", Util.convertToRecoveryStoragePath("/storage/1234-ABCD/a.ota"));
    }

    @Test
    public void aCopyKeepsTheSourceTimeAndAFailedCopyLeavesNoFile() throws Exception {
        File source = folder.newFile("a.ota");
        Files.write(source.toPath(), new byte[70000]);
        source.setLastModified(1_500_000_000_000L);
        File copy = new File(folder.getRoot(), "b.ota");
        assertTrue(Util.copyFile(source.getPath(), copy.getPath()));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(1_500_000_000_000L, copy.lastModified());

        File missing = new File(folder.getRoot(), "c.ota");
        assertFalse(Util.copyFile(new File(folder.getRoot(), "none.ota").getPath(), missing.getPath()));
        assertFalse(Util.copyFile(source.getPath(), new File(folder.getRoot(), "no/dir/c.ota").getPath()));
        // The copy that failed on a missing source must not have created its destination.
        assertFalse(missing.exists());
    }
}
