/*
 * Fills numbered placeholders such as {0} in resource strings with the given arguments.
 */
package com.zenrivio.vsmandroid;

public final class StringFormatter {
    
    private StringFormatter() {
    }
    
    /**
     * Replaces each '{' followed by a digit d with args[d]; only that one digit is read, and the
     * next two characters are skipped without checking for '}'. For example, "Got {0} of {1}" with
     * {"3","5"} gives "Got 3 of 5". An index past args keeps up to three characters of the
     * placeholder as written. A non-digit after '{' keeps the brace as text and the search moves
     * on.
     */
    public static String format(String src, String[] args) {
        if (args == null) {
            return src;
        } else {
            StringBuffer sb = new StringBuffer(100);
            int fsPos = src.indexOf('{');
            int srcPos = 0;
            while (fsPos != -1) {
                sb.append(src.substring(srcPos, fsPos));
                try {
                    sb.append(args[Integer.parseInt(src.substring(fsPos + 1, fsPos + 2))]);
                } catch (IndexOutOfBoundsException e) {
                    sb.append(src.substring(fsPos, Math.min(fsPos + 3, src.length())));
                } catch (NumberFormatException e) {
                    srcPos = fsPos;
                    fsPos = src.indexOf('{', fsPos + 1);
                    continue;
                }
                srcPos = Math.min(fsPos + 3, src.length());
                fsPos = src.indexOf('{', srcPos);
            }
            sb.append(src.substring(srcPos, src.length()));
            return sb.toString();
        }
    }
   
}
