/*
 * Checks the helpers in the util package one at a time: the MD5 and DES results for fixed inputs,
 * writing and reading a key file, loading properties from the classpath, the string check, and the
 * time stamps.
 */
package IxdeLio.util;

import static org.junit.Assert.*;

import IxdeLio.TelTran;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5AndDesGivePublishedVectors() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.toMD5("abc"));

        TelTran tel = new TelTran();
        // ascTObcd turns each pair of hex digits into one char, giving the 8-byte key and block
        // that Des expects.
        String key = tel.ascTObcd("133457799BBCDFF1");
        assertEquals("85E813540F0AB405", new Des().des(tel.ascTObcd("0123456789ABCDEF"), key, 1));
        // Decrypting the hex result gives back the 8 chars of the original block.
        assertEquals(tel.ascTObcd("0123456789ABCDEF").substring(0, 8), new Des().des(tel.ascTObcd("85E813540F0AB405"), key, 0));
    }

    @Test
    public void keyFileIsWrittenTrimmedAndReadBack() {
        String path = new File(tmp.getRoot(), "key.txt").getPath();
        GetKey getkey = new GetKey(path);
        // When the file does not exist, getkeystr returns "ER".
        assertEquals("ER", getkey.getkeystr());
        assertTrue(getkey.writefile("  ABCD\n", path));
        // The same object sees the new content with spaces and newline trimmed, so getkeystr reads
        // the file at each call.
        assertEquals("ABCD", getkey.getkeystr());
    }

    @Test
    public void propsAreReadFromTheClasspath() throws Exception {
        ReadProps reader = new ReadProps();
        Properties props = reader.getProps("test.properties");
        assertEquals("value", reader.getPropsValue(props, "name"));
        // A null key or a null file name gives null instead of throwing.
        assertNull(reader.getPropsValue(props, null));
        assertNull(reader.getProps(null));
    }

    @Test
    public void onlyLettersDigitsDotDashUnderscoreAreLegal() {
        StringCheck check = new StringCheck();
        assertTrue(check.islegal("term_01.a-b"));
        assertFalse(check.islegal("term 01"));
        // The empty string is refused, so a legal string needs at least one char.
        assertFalse(check.islegal(""));
    }

    @Test
    public void stampsAreTheMomentTheObjectWasMade() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String before = df.format(new Date());
        StringTime time = new StringTime();
        String after = df.format(new Date());
        String stamp = time.getDate() + time.getTime();
        // Both stamps use fixed-width digits, so comparing them as strings orders them by time,
        // and the object's stamp must fall between them.
        assertTrue(before.compareTo(stamp) <= 0 && stamp.compareTo(after) <= 0);
    }
}
