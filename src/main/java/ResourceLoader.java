/*
 * Reads bundled resources into byte arrays and parses them into number tables in braces, CR-LF
 * separated lines and big-endian int arrays. loadText finds a text by id in an index of id and
 * offset pairs, and cuts its bytes from a text blob; both files load on the first call and stay
 * cached in static fields. splitText wraps strings into display lines with a byte budget taken
 * from a measured character width. All state is static, so every caller shares the caches.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class ResourceLoader
{
    /**
     * The instance serves only to obtain a Class for getResourceAsStream.
     */
    private static ResourceLoader instance;
    private static int fontWidth;
    public static int[] offsetTable;
    private static byte[] textData;

    private ResourceLoader()
    {
    }

    private static ResourceLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceLoader();
        }

        return instance;
    }

    /**
     * Reads a whole resource, sized by available(); on failure it logs the path and returns null.
     */
    public static byte[] loadFile(String path)
    {
        byte[] data = null;
        InputStream stream = null;

        try
        {
            try
            {
                stream = getInstance().getClass().getResourceAsStream(path);
                int available = stream.available();
                data = new byte[available];
                // readFully fills the whole array, unlike a single read, which may return fewer
                // bytes.
                new DataInputStream(stream).readFully(data, 0, available);
                stream.close();
            }
            catch (Exception e)
            {
                System.out.println("file load fail=" + path);
            }
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Example: "{1, 2}{3}" gives {{1, 2}, {3}}; a cell that is not an integer throws
     * NumberFormatException, which is not caught here.
     */
    public static int[][] parseIntMatrix(byte[] data)
    {
        String[][] cells = parseStringMatrix(data);
        int[][] result = new int[cells.length][];

        for (int row = 0; row < cells.length; ++row)
        {
            result[row] = new int[cells[row].length];

            for (int col = 0; col < cells[row].length; ++col)
            {
                result[row][col] = Integer.parseInt(cells[row][col]);
            }
        }

        return result;
    }

    public static byte[][] parseByteMatrix(byte[] data)
    {
        String[][] cells = parseStringMatrix(data);
        byte[][] result = new byte[cells.length][];

        for (int row = 0; row < cells.length; ++row)
        {
            result[row] = new byte[cells[row].length];

            for (int col = 0; col < cells[row].length; ++col)
            {
                // The cast keeps the low 8 bits, so 200 becomes -56.
                result[row][col] = (byte) Integer.parseInt(cells[row][col]);
            }
        }

        return result;
    }

    // Parses "{a,b,c}{d,e}" style data into rows of trimmed strings
    public static String[][] parseStringMatrix(byte[] data)
    {
        Vector rows = new Vector();
        Vector cells = new Vector();

        try
        {
            int start = 0;
            int cellCount = 0;
            int rowCount = 0;
            boolean inRow = false;

            for (int pos = 0; pos < data.length; ++pos)
            {
                switch (data[pos])
                {
                    case ',':
                        // Commas outside braces are ignored, and any text between '}' and the next
                        // '{' is dropped.
                        if (!inRow)
                        {
                            break;
                        }
                        else
                        {
                            cells.addElement(new String(data, start, pos - start));
                            ++cellCount;
                            start = pos + 1;
                            break;
                        }
                    case '{':
                        inRow = true;
                        start = pos + 1;
                        cellCount = 0;
                        cells = new Vector();
                        break;
                    case '}':
                        // The last cell is added at '}', so "{}" gives a row holding one empty
                        // string.
                        cells.addElement(new String(data, start, pos - start));
                        rows.addElement(cells);
                        inRow = false;
                        ++rowCount;
                        break;
                    default:
                        break;
                }
            }

            String[][] result = new String[rows.size()][];

            for (int row = 0; row < rows.size(); ++row)
            {
                Vector rowCells = (Vector)rows.elementAt(row);
                result[row] = new String[rowCells.size()];

                for (int col = 0; col < rowCells.size(); ++col)
                {
                    result[row][col] = ((String)rowCells.elementAt(col)).trim();
                }
            }

            return result;
        }
        catch (Exception e)
        {
            // Any exception, such as null data, ends the parse with null.
            System.out.println("get_ArrayInt error");
            return null;
        }
    }

    /**
     * Splits on CR and skips the byte after it as LF. Text after the last CR is not returned, so
     * "a\r\nb\r\n" gives {"a", "b"} but "a\r\nb" gives {"a"}.
     */
    public static String[] parseLines(byte[] data)
    {
        int start = 0;
        Vector lines = new Vector();

        for (int pos = 0; pos < data.length; ++pos)
        {
            if (data[pos] == '\r')
            {
                lines.addElement(new String(data, start, pos - start));
                start = pos + 2;
                ++pos;
            }
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < result.length; ++i)
        {
            result[i] = (String)lines.elementAt(i);
        }

        return result;
    }

    public static int[] parseIntLines(byte[] data)
    {
        String[] lines = parseLines(data);
        int[] result = new int[lines.length];

        for (int i = 0; i < lines.length; ++i)
        {
            result[i] = Integer.parseInt(lines[i].trim());
        }

        return result;
    }

    /**
     * A width of zero or less falls back to the default font's width for one fixed character.
     */
    public static void setFontWidth(int width)
    {
        if (width > 0)
        {
            fontWidth = width;
        }
        else
        {
            fontWidth = Font.getDefaultFont().charWidth('\u56fd');
        }
    }

    // Splits text at '|' or '$' and wherever a line reaches the width limit
    public static String[] splitText(int width, String text)
    {
        if (fontWidth == 0)
        {
            setFontWidth(-1);
        }

        String[] result = null;
        Vector lines = new Vector();
        int start = 0;
        // The budget is the number of characters that fit, times 2 bytes, e.g. width 185 with
        // fontWidth 12 gives 15 * 2 = 30 bytes. A width of zero or less effectively removes the
        // limit.
        int maxBytes = width > 0 ? width / fontWidth * 2 : 9999999;

        // The loop reaches pos == length so the remaining text is emitted as the last line.
        for (int pos = 0; pos <= text.length(); ++pos)
        {
            boolean split = false;

            if (pos == text.length())
            {
                split = true;
            }
            else if (text.charAt(pos) == '|' || text.charAt(pos) == '$')
            {
                split = true;
            }
            else if (text.substring(start, pos).getBytes().length >= maxBytes)
            {
                split = true;
            }

            if (split)
            {
                // A separator stays at the start of the next chunk because start = pos; it is
                // dropped here, so "ab|cd" gives "ab" and "cd", and "a||b" gives an empty middle
                // line.
                if (start < pos && (text.charAt(start) == '|' || text.charAt(start) == '$'))
                {
                    ++start;
                }

                lines.addElement(text.substring(start, pos).trim());
                start = pos;
            }
        }

        result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i)
        {
            result[i] = new String("" + lines.elementAt(i));
        }

        return result;
    }

    public static byte[] intToBytes(int value)
    {
        // Big-endian order, e.g. 258 becomes {0, 0, 1, 2}.
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    public static int bytesToInt(byte[] bytes)
    {
        // The masks undo sign extension of each byte, so {0, 0, 1, 2} gives 258 and a byte of -1
        // contributes 0xff.
        return bytes[3] & 0xff | bytes[2] << 8 & 0xff00 | bytes[1] << 16 & 0xff0000 | bytes[0] << 24 & 0xff000000;
    }

    public static int bytesToIntAt(byte[] bytes, int offset)
    {
        return bytes[offset + 3] & 0xff | bytes[offset + 2] << 8 & 0xff00 | bytes[offset + 1] << 16 & 0xff0000 | bytes[offset] << 24 & 0xff000000;
    }

    public static int[] bytesToIntArray(byte[] bytes)
    {
        // Trailing bytes beyond a multiple of 4 are ignored.
        int[] values = new int[bytes.length / 4];

        for (int i = 0; i < values.length; ++i)
        {
            values[i] = bytesToIntAt(bytes, i * 4);
        }

        return values;
    }

    public static byte[] intArrayToBytes(int[] values)
    {
        byte[] bytes = new byte[values.length * 4];

        for (int i = 0; i < values.length; ++i)
        {
            System.arraycopy(intToBytes(values[i]), 0, bytes, i * 4, 4);
        }

        return bytes;
    }

    /**
     * The index is read as ints in (id, offset) pairs. A text runs from its pair's offset to the
     * next pair's offset, so the table needs a pair after the last real entry. Returns null for an
     * unknown id or on any error.
     */
    public static byte[] loadText(int id)
    {
        try
        {
            if (offsetTable == null)
            {
                offsetTable = bytesToIntArray(loadFile("/m_txt.inf"));
            }

            if (textData == null)
            {
                textData = loadFile("/res/a.txt");
            }

            int index = binarySearch(offsetTable, id);

            if (index < 0)
            {
                return null;
            }
            else
            {
                // index * 2 + 1 is this pair's offset and index * 2 + 3 the next pair's, e.g.
                // offsets 40 and 52 give 12 bytes.
                byte[] text = new byte[offsetTable[index * 2 + 3] - offsetTable[index * 2 + 1]];
                System.arraycopy(textData, offsetTable[index * 2 + 1], text, 0, text.length);
                return text;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // The table holds (id, offset) pairs sorted by id; returns the pair index
    private static int binarySearch(int[] table, int id)
    {
        // Searches pair indices, with high set to the pair count; low and high move to mid until
        // they are adjacent. Example with ids 10, 20, 30, 40: id 30 is found at mid 2, while id 25
        // narrows to low 1 and high 2 and returns -1.
        int low = 0;
        int high = table.length / 2;

        if (id == table[low])
        {
            return low;
        }

        do
        {
            int mid = (low + high) / 2;
            int key = table[mid * 2];

            if (id == key)
            {
                return mid;
            }

            if (id > key)
            {
                low = mid;
            }
            else if (id < key)
            {
                high = mid;
            }
        }
        while (low + 1 != high);

        return -1;
    }

    /**
     * Leaves all caches empty, so the font width is measured and the text files are loaded on
     * first use.
     */
    static
    {
        fontWidth = 0;
        offsetTable = null;
        textData = null;
    }
}
