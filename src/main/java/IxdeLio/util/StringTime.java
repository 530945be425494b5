/*
 * Formats one fixed instant as compact date and time strings.
 */
package IxdeLio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringTime {
   /**
    * Set once at construction, so every call reports that same instant rather than the current
    * time.
    */
   private Date now = new Date();
   public StringTime() {

    }

    public String getDate() {
       SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
       String s = df.format(now);
     return s;
   }

    public String getTime() {
      SimpleDateFormat df = new SimpleDateFormat("HHmmss");
      String s = df.format(now);
    return s;
  }
}
