/*
 * Loads one text table per language from resources and writes its texts, or numbers, into
 * StringBuffers where code 0 stands for a blank. findLanguages must run first: it counts the
 * tables, reads each table's name and loads the first table, so format has texts before any
 * language is picked. Writes either overwrite or insert into a buffer and leave their end in
 * position, so callers can chain them, as a setting toggle chains its name, colon and value.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Texts and languages. Each language has a table /t<n>, one text a line, UTF-8, its first
// line the language's name. Texts are StringBuffers of character codes, code 0 the blank.
public final class Progress
{
    public static int languageCount;
    public static Object[] languageNames;
    // [0] line height
    public static final int[] fontMetrics = {Display.font.getHeight()};
    // End of the last write.
    public static int position;

    private static String[] texts;
    /**
     * -1 means the first table is in use but no language was chosen.
     */
    private static int current = -1;

    // Find the languages; the first one's texts stand until one is picked.
    public static void findLanguages(int progress) throws IOException
    {
        int n = 0;
        // Counts tables from /t0 up to the first missing number, so a gap hides every later table.
        while (Progress.class.getResourceAsStream("/t" + n) != null) {
            n++;
        }
        languageCount = n;
        languageNames = new Object[n];
        for (int i = 0; i < n; i++) {
            // Each table is read in full only for its first line; with no /t0 at all, read(0)
            // throws.
            languageNames[i] = new StringBuffer(read(i)[0]);
        }
        texts = read(0);
        current = -1;
        Display.showProgress(progress);
    }

    // Take language 'lang' (the first when none).
    public static void useLanguage(int lang, int progress) throws IOException
    {
        // A negative value means none was chosen, and the first table is used.
        loadLanguage(lang < 0 ? 0 : lang, current);
        Display.showProgress(progress);
    }

    public static void loadLanguage(int lang, int previous) throws IOException
    {
        texts = read(lang);
        current = lang;
    }

    public static int currentLanguage()
    {
        return current;
    }

    private static String[] read(int lang) throws IOException
    {
        InputStream in = Progress.class.getResourceAsStream("/t" + lang);
        if (in == null) {
            throw new IOException("/t" + lang);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer all = new StringBuffer();
        int c;
        while ((c = reader.read()) >= 0) {
            // Spaces become code 0 while reading, so stored texts already use the blank code.
            all.append((char) (c == ' ' ? 0 : c));
        }
        reader.close();
        // The line count is the newline count plus one: "a\nb\n" gives "a", "b" and an empty third
        // entry.
        int lines = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                lines++;
            }
        }
        String[] table = new String[lines];
        String s = all.toString();
        for (int i = 0, start = 0; i < lines; i++) {
            int end = s.indexOf('\n', start);
            table[i] = s.substring(start, end < 0 ? s.length() : end);
            start = end + 1;
        }
        return table;
    }

    // The code of character ch.
    public static int findChar(char ch, int font)
    {
        // The same mapping as read: a space is code 0, and any other character keeps its own code.
        return ch == ' ' ? 0 : ch;
    }

    public static Object alloc(Object reuse, int length)
    {
        // A StringBuffer is emptied and reused; anything else gets a new buffer of that capacity.
        if (reuse instanceof StringBuffer) {
            ((StringBuffer) reuse).setLength(0);
            return reuse;
        }
        return new StringBuffer(length);
    }

    public static int sizeOf(int textId)
    {
        // Only the low 16 bits index the table, so 0x10005 reads entry 5.
        return texts[textId & 0xFFFF].length();
    }

    public static int itemAt(int textId, int i)
    {
        return texts[textId & 0xFFFF].charAt(i);
    }

    public static int lengthOf(Object text)
    {
        return ((StringBuffer) text).length();
    }

    public static Object insertAt(int ch, Object text, int pos)
    {
        ((StringBuffer) text).insert(pos, (char) ch);
        // The insert shifts later codes right, and position points just after the new one.
        position = pos + 1;
        return text;
    }

    public static void removeAt(Object text, int pos, int count)
    {
        ((StringBuffer) text).delete(pos, pos + count);
    }

    // Write text 'textId' at 'pos'.
    public static Object format(int textId, Object buf, int pos)
    {
        return put(texts[textId & 0xFFFF], buf, pos);
    }

    // Write 'value' at 'pos', its thousands grouped when 'group' is not 0.
    public static Object format(int value, int group, Object buf, int pos)
    {
        StringBuffer digits = new StringBuffer(Integer.toString(value));
        // Example: -1234567 first gets a comma at 5 and then at 2, giving -1,234,567. The bound
        // keeps a comma off the front and off the minus sign, so 123456 stops at 123,456.
        for (int i = digits.length() - 3; group != 0 && i > (value < 0 ? 1 : 0); i -= 3) {
            digits.insert(i, ',');
        }
        return put(digits.toString(), buf, pos);
    }

    // Write 's' from its index 'from' at 'pos'.
    public static Object format(String s, Object buf, int pos, int from)
    {
        // Spaces become code 0 to match the table texts.
        return put(s.substring(from).replace(' ', (char) 0), buf, pos);
    }

    private static Object put(String s, Object buf, int pos)
    {
        // Writes overwrite rather than insert, and a null buffer gets a new one.
        StringBuffer sb = buf == null ? new StringBuffer(s.length()) : (StringBuffer) buf;
        if (sb.length() < pos + s.length()) {
            // Growing with setLength fills any gap with code 0: writing "xy" at 5 into "abc"
            // leaves codes 3 and 4 blank.
            sb.setLength(pos + s.length());
        }
        for (int i = 0; i < s.length(); i++) {
            sb.setCharAt(pos + i, s.charAt(i));
        }
        position = pos + s.length();
        return sb;
    }
}
