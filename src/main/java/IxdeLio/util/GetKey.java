/*
 * Reads a whole text file into a string and writes a trimmed string to a file. Failure comes back
 * as the marker "ER" or a false result rather than an exception. The read path is fixed at
 * construction, while writing takes its own target path.
 */
package IxdeLio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class GetKey {
    String fileName;
    File file;
    FileReader reader;
    /**
     * Reused on every read, so each read call returns at most 10 characters, which are appended to
     * the result.
     */
    char[] buffer = new char[10];
    int length = 0;

    public GetKey(String filename) {
        this.fileName = filename;
    }

    // Returns the file's contents, or "ER" if the file is missing or unreadable.
    public String getkeystr() {
        String ret = "";

        file = new File(fileName);

        try {
            if (file.exists()) {
                reader = new FileReader(file);
                while ((length = reader.read(buffer)) != -1) {
                    ret = ret + new String(buffer, 0, length);
                }
                reader.close();
            } else {
                ret = "ER";
            }
        } catch (Exception e) {
            ret = "ER";
        }

        return ret;
    }

    public boolean writefile(String input, String filename) {
        boolean isok = false;
        try {
            // Replaces any existing file at that path, and the content is trimmed before printing.
            PrintWriter pw = new PrintWriter(new FileOutputStream(filename));
            pw.print(input.trim());
            pw.close();
            isok = true;
        } catch (IOException e) {
            isok = false;
        }
        return isok;
    }
}
