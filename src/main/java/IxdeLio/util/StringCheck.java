/*
 * Checks that a string uses only ASCII letters, digits, dot, hyphen and underscore.
 */
package IxdeLio.util;

public class StringCheck {
    public boolean islegal(String input) {
        String source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-_";
        int i = 0;
        int temp = 0;
        int ch = 0;
        for (i = 0; i <= input.length() - 1; i++) {
            ch = input.charAt(i);
            temp = source.indexOf(ch);
            if (temp == -1) {
                return false;
            }

        }
        // For empty input ch stays 0, which source does not contain, so an empty string returns
        // false.
        if (source.indexOf(ch) != -1) {
            return true;
        }
        return false;

    }

}
