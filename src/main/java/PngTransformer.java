/**
 * A PNG image transformer for performing simple operations (flipping,
 * rotating, scaling and palette changes) over PNG data held in memory.
 * The pixel data is expected in an uncompressed (stored) IDAT block with
 * one byte per pixel.
 * <p>
 * 一个PNG图片变换器，对内存中的PNG数据进行翻转、旋转、缩放和调色板操作
 */
public class PngTransformer {

    private int fillValue;

    public static final int MODE_NONE              = 0;
    public static final int MODE_FLIP_HORIZONTAL   = 1;
    public static final int MODE_FLIP_VERTICAL     = 2;
    public static final int MODE_ROTATE_90         = 3;
    public static final int MODE_ROTATE_180        = 4;
    public static final int MODE_ROTATE_270        = 5;
    public static final int MODE_MAX_FILTER        = 6;
    public static final int MODE_SHIFT_COLORS      = 7;

    /**
     * Calculated CRC code table to do CRC32 check. Generated only when the
     * object is constructed.
     * <p>
     * 计算CRC校验的CRC编码表，每次创建对象时生成
     */
    private int[] crcTable;


    /**
     * Constructing a new instance will call the method buildCrcTable().
     * <p>
     * 创建对象都会调用该方法构建校验数据表
     */
    public PngTransformer() {
        buildCrcTable();
    }

    /**
     * Builds up a CRC-32 resolving table for quick-using.
     * <p>
     * 构建CRC-32校验表
     */
    private void buildCrcTable() {
        // 构建CRC校验表
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    // Reflected CRC-32 step: the right shift goes LSB-first and the low bit picks
                    // whether the polynomial is XORed in; masking after the unsigned shift changes
                    // nothing but keeps the sign bit clear.
                    c = 0xEDB88320 ^ ((c >>> 1) & 0x7fffffff);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Fast implementation of CRC-32 algorithm based on the 32-bit CRC pregenerated table.
     * <p>
     * 快速实现了32位基于预生成表的CRC32算法
     *
     * @param buffer    the buffer which stores the data
     * @param start     the start position of the buffer
     * @param length    the length that should be operated CRC32
     * @return the 32-bit CRC32 code, with 4 bytes raw
     */
    private int crc32(byte[] buffer, int start, int length) {
        // 快速实现了基于预生成表的CRC32算法
        int crc = 0xFFFFFFFF;
        for (int n = 0; n < length; n++) {
            // The table index is the low byte of crc XOR the next data byte; the mask also drops
            // the sign extension of the signed byte.
            crc = crcTable[(crc ^ buffer[n + start]) & 0xFF] ^ ((crc >>> 8) & 0x7fffffff);
        }
        // The final XOR is the standard CRC-32 output inversion that matches the all-ones start
        // value.
        return crc ^ 0xFFFFFFFF;
    }

    /**
     * Gets the CRC32 of a specific length of memory data.
     * <p>
     * 得到某一段内存区域的CRC32值，以4字节的数组格式返回
     *
     * @param data   the specific data object which stores the data
     * @param offset the offset of the data
     * @param len    the length of the data
     * @return the result CRC code
     */
    public byte[] crcOf(byte[] data, int offset, int len) {
        return intToBytes(crc32(data, offset, len));
    }

    /**
     * Changes an integer to an array of 4 8-bit bytes.
     * <p>
     * 将一个整数转为8位的四个字节并返回
     */
    private byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >> 24);
        bytes[1] = (byte) (i >> 16);
        bytes[2] = (byte) (i >> 8);
        bytes[3] = (byte) (i);
        return bytes;
    }

    /**
     * Changes an array of 4 bytes into an integer.
     */
    private int bytesToInt(byte[] data) {
        // Each byte is masked after the shift, because a negative Java byte sign-extends and would
        // otherwise set every higher bit.
        return  ((data[0] << 24) & 0xff000000)  |
                ((data[1] << 16) & 0x00ff0000)  |
                ((data[2] << 8 ) & 0x0000ff00)  |
                ((data[3] << 0 ) & 0x000000ff);
    }

    /**
     * Reads an int32-value from the specific data directly when you need.
     * <p>
     * 从数据中某个位置直接读取一个4字节的int变量
     */
    private int readIntAt(byte[] data, int position) {
        return  ((data[position + 0] << 24) & 0xff000000) |
                ((data[position + 1] << 16) & 0x00ff0000) |
                ((data[position + 2] << 8 ) & 0x0000ff00) |
                ((data[position + 3] << 0 ) & 0x000000ff);
    }

    /**
     *  Returns an image data that is transformed in a specific operation mode of
     *  the up-mentioned.
     * <p>
     * 在一个特殊的模式的操作下返回一个新的图像数据内存块（如上述模式）
     *
     * @param data  the original PNG data
     * @param mode  the mode to be operated
     * @return      the result data
     */
    public byte[] applyMode(byte[] data, int mode) {
        switch (mode) {
            case MODE_NONE: {
                return data;
            }
            case MODE_FLIP_HORIZONTAL:
            case MODE_FLIP_VERTICAL: {
                return flipPixels(data, mode);
            }
            case MODE_ROTATE_90:
            case MODE_ROTATE_180:
            case MODE_ROTATE_270: {
                return rotate(data, mode);
            }
            case MODE_MAX_FILTER: {
                return applyMaxFilterToPalette(data);
            }
            case MODE_SHIFT_COLORS: {
                return fillPalette(data);
            }
            default:
                return null;
        }
    }

    /**
     * Simple scaling of a PNG image by the ratio, based on the data.
     * <p>
     * 简单的PNG图片比例缩放
     *
     * @param data      the original PNG data
     * @param ratioX    the ratio to scale on width
     * @param ratioY    the ratio to scale on height
     * @return the new scaled PNG image data
     */
    public byte[] scaleByPercent(byte[] data, int ratioX, int ratioY) {
        int[] image = readImageInfo(data);
        int width   = Math.max(1, image[DIM_WIDTH] * ratioX / 100);
        int height  = Math.max(1, image[DIM_HEIGHT] * ratioY / 100);
        return buildImage(image, data, width, height);
    }

    /**
     * Simple scaling of a PNG image safely, return null if failed to do that.
     * <p>
     * 简单的PNG长宽进行图片比例缩放
     *
     * @param width     the expected width of the image
     * @param height    the expected height of the image
     * @return the new scaled PNG image data
     */
    public byte[] resize(byte[] data, int width, int height) {
        return buildImage(readImageInfo(data), data, width, height);
    }

    /**
     * Indices of the width and the height in the image info and dimension arrays.
     * <p>
     * 图片信息和尺寸数组中长宽数据的下标
     */
    private static final int
            DIM_WIDTH   = 0,
            DIM_HEIGHT  = 1;

    /**
     * A method that builds a new PNG image as the bytes table.
     * <p>
     * 构建一个新的图片内存块并返回
     *
     * @param image     original image info pool
     * @param data      original PNG data
     * @param width     expected width
     * @param height    expected height
     * @return the image data
     */
    private byte[] buildImage(int[] image, byte[] data, int width, int height) {
        // 复制图片头部数据到新图片之中
        if (width > 0 && height > 0) {
            int[] dim = new int[] {width, height};
            // The IDAT length is one filter byte plus width bytes per row, plus 23 bytes of
            // framing. Example: a 10x4 image gives 23 + 11*4 = 67.
            int length = 23 + (dim[DIM_WIDTH] + 1) * dim[DIM_HEIGHT];
            // The buffer holds everything before IDAT (image[2]), the IDAT itself, and the 12-byte
            // trailing chunk copied by finishChunks.
            byte[] pixels = new byte[image[2] + length + 12];
            // Copies the PNG file header and heading data
            writeHeader(data, pixels, image, dim, length);
            // Writes re-sampled pixel data into a new array
            resamplePixels(data, pixels, image[4], image, dim);
            // Completes out the rest of the PNG arrays
            finishChunks(data, pixels, image, dim, length);
            return pixels;
        }
        return null;
    }

    private void resamplePixels(byte[] origin, byte[] dest, int offset, int[] image, int[] dim) {
        // Writes re-sampled pixel data into a new array
        for (int i = 0, r1 = 0, r2; i < dim[DIM_HEIGHT]; i++) {
            // r1 is the start of output row i, and r2 is the start of the nearest source row
            // picked by integer scaling; the +1 skips each row's filter byte.
            r1 = offset + (dim[DIM_WIDTH] + 1) * i;
            r2 = offset + (image[DIM_WIDTH] + 1) * (i * image[DIM_HEIGHT] / dim[DIM_HEIGHT]);
            for (int h = 0; h < dim[DIM_WIDTH]; h++) {
                // Dealing with the position of the pixels
                dest[1 + r1 + h] = origin[1 + r2 + (h * image[DIM_WIDTH] / dim[DIM_WIDTH])];
            }
        }
    }

    /**
     * Rotates the image by 90/180/270 degrees.
     * <p>
     * 将图片旋转90/180/270度
     *
     * @param data  original PNG data
     * @param mode  the mode to be operated
     * @return the new PNG image data
     */
    private byte[] rotate(byte[] data, int mode) {
        int[] image = readImageInfo(data);
        int[] dim;
        switch (mode) {
            case MODE_ROTATE_90:
            case MODE_ROTATE_270:
                // A 90 or 270 degree turn swaps width and height, while 180 keeps them as they
                // are.
                dim = new int[] {image[DIM_HEIGHT], image[DIM_WIDTH]};
                break;
            default:
                dim = new int[] {image[DIM_WIDTH], image[DIM_HEIGHT]};
                break;
        }

        // Creates new arrays and copies the head
        int length = 23 + (dim[DIM_WIDTH] + 1) * dim[DIM_HEIGHT];
        byte[] pixels = new byte[image[2] + length + 12];
        writeHeader(data, pixels, image, dim, length);
        // When rotating, it should not only exchange the width/height information
        // in the image area, but also rotate the pixels' position.
        rotatePixels(data, pixels, image[4], image, dim, mode);
        finishChunks(data, pixels, image, dim, length);

        return pixels;
    }

    private void rotatePixels(byte[] origin, byte[] dest, int offset, int[] image, int[] dim, int mode) {
        int size = (image[DIM_WIDTH] + 1) * image[DIM_HEIGHT];
        switch (mode) {
            case MODE_ROTATE_90:
            case MODE_ROTATE_270: {
                int operate, position = 0;
                if (mode == MODE_ROTATE_90) {
                    operate = offset + size - image[DIM_WIDTH];
                } else {
                    operate = offset + image[DIM_WIDTH];
                }

                // The loop starts at image[DIM_HEIGHT], so the continue below never fires and x
                // starts at 0.
                for (int i = image[DIM_HEIGHT]; i < size; i++) {
                    if (i < image[DIM_HEIGHT]) continue;
                    // i is split into x = i / height - 1 and y = i % height; the shape of the
                    // result depends on these formulas and on operate.
                    int x = i / image[DIM_HEIGHT] - 1, y = i % image[DIM_HEIGHT];
                    position = x - y * (image[DIM_WIDTH] + 1);

                    if (mode == MODE_ROTATE_90) {
                        dest[offset + y + 1 + (x * (dim[DIM_WIDTH] + 1))] =
                                origin[operate + position];
                    } else {
                        dest[offset + y + 1 + (x * (dim[DIM_WIDTH] + 1))] =
                                origin[operate - position];
                    }
                }
                break;
            }
            case MODE_ROTATE_180: {
                // For rotating 180 degree, there 'simply' changes the order of
                // the original ones, from back to front.
                for (int i = 0; i < size - 1; i++) {
                    // Bytes are copied in reverse order, so the filter bytes move together with
                    // the pixels.
                    dest[offset + size - 1 - i] = origin[offset + 1 + i];
                }
                break;
            }
            default:
        }
    }

    private byte[] flipPixels(byte[] data, int mode) {
        if (mode != MODE_FLIP_HORIZONTAL && mode != MODE_FLIP_VERTICAL)
            return null;
        int[] image = readImageInfo(data);
        byte[] pixels = new byte[data.length];
        // The prefix is copied up to the first pixel row's filter byte, which is image[4]:
        // image[2] + 15.
        System.arraycopy(data, 0, pixels, 0, image[2] + 15);

        // Only bit tests are used here; the guard above limits mode to 1 or 2, so exactly one
        // branch runs.
        if ((mode & MODE_FLIP_HORIZONTAL) == MODE_FLIP_HORIZONTAL) {
            for (int x = 0; x < image[DIM_HEIGHT]; x++) {
                int position = image[4] + 1 + (x * (image[DIM_WIDTH] + 1));
                for (int y = 0; y < image[DIM_WIDTH]; y++) {
                    // Only the pixel bytes of each row are mirrored, while position already skips
                    // the filter byte. That byte is never written in pixels and stays zero.
                    pixels[position + y] = data[position + image[DIM_WIDTH] - y - 1];
                }
            }
        } else if ((mode & MODE_FLIP_VERTICAL) == MODE_FLIP_VERTICAL) {
            for (int i = 0, end = (image[DIM_HEIGHT] - 1) * (image[DIM_WIDTH] + 1); i < image[DIM_HEIGHT]; i++) {
                // Whole rows, filter byte included, are copied into the mirrored row slot.
                System.arraycopy(
                        data, image[4] + (i * (image[DIM_WIDTH] + 1)),
                        pixels, image[4] + end - (i * (image[DIM_WIDTH] + 1)),
                        image[DIM_WIDTH] + 1);
            }
        }
        // The size is unchanged, so image serves as dim and the original IDAT length plus 12 is
        // passed as pixelLength.
        finishChunks(data, pixels, image, image, image[3] + 12);

        return pixels;
    }

    /**
     * Writes PNG header to a new image.
     */
    private void writeHeader(byte[] origin, byte[] dest, int[] image, int[] dim, int pixelLength) {
        System.arraycopy(origin, 0, dest, 0, image[2] + 15); // 源数据复制
        System.arraycopy(intToBytes(dim[DIM_WIDTH]), 0, dest, 16, 4); // 重写长宽
        System.arraycopy(intToBytes(dim[DIM_HEIGHT]), 0, dest, 20, 4);
        // The CRC covers the 17 bytes from offset 12, which are the IHDR type and data. It must be
        // recomputed after the new width and height are written.
        System.arraycopy(crcOf(dest, 12, 17), 0, dest, 29, 4); // 重计算CRC

        // 重写IDAT头数据的块大小
        System.arraycopy(intToBytes(pixelLength - 12), 0, dest, image[4] - 15, 4);
    }

    /**
     * Writes remaining chunks to the PNG.
     */
    private void finishChunks(byte[] origin, byte[] dest, int[] image, int[] dim, int pixelLength) {
        // The stored-block length must be written before the Adler and CRC values, because both of
        // those checksums cover these bytes.
        writeStoredBlockLength(dest, image[2], pixelLength - 12);
        writeAdler32(dest, image[2], pixelLength - 12);

        // 重计算IDAT块的CRC
        System.arraycopy(crcOf(dest, image[4] - 15 + 4, pixelLength - 8), 0,
                dest, image[4] - 15 + pixelLength - 4, 4);
        // 复制原数据末尾的12字节
        System.arraycopy(origin, origin.length - 12, dest,
                image[4] - 15 + pixelLength, 12);
    }

    private int[] readImageInfo(byte[] data) {
        int[] pool = new int[6];
        pool[DIM_WIDTH]     = readIntAt(data, 4 + 8 + 4);
        pool[DIM_HEIGHT]    = readIntAt(data, 4 + 8 + 8);
        // If IDAT is missing this is -1, and every offset derived from it below is then invalid.
        pool[2]             = findIdatOffset(data);
        pool[3]             = readIntAt(data, pool[2]); // Length of IDAT chunk
        pool[4]             = pool[2] + 15; // Offset of the pixel data in IDAT chunk
        // 11 is the 2-byte zlib header, the 5-byte stored-block header and the 4-byte Adler-32, so
        // this is the raw row-data length.
        pool[5]             = pool[3] - 11; // Length of IDAT chunk content
        return pool;
    }

    private void writeStoredBlockLength(byte[] data, int offset, int length) {
        // 重写IDAT的首个Stored Block的长度部分
        data[offset + 15 - 4] = (byte)((length - 11) & 255);
        data[offset + 15 - 3] = (byte)((length - 11) >> 8 & 255);
        data[offset + 15 - 2] = (byte)(255 - ((length - 11) & 255));
        data[offset + 15 - 1] = (byte)(255 - ((length - 11) >> 8 & 255));
    }

    private void writeAdler32(byte[] data, int offset, int length) {
        // 重新计算Adler值，将其写入IDAT
        int adlerA = 1, adlerB = 0;
        for (int i = offset + 15; i < offset + 15 + length - 11; i++) {
            adlerA += data[i] & 0xff;
            adlerB += adlerA;
            // Reducing modulo 65521 on every byte keeps both sums well inside int range.
            adlerA %= 65521;
            adlerB %= 65521;
        }
        // This is Adler-32 packed as B high and A low, written right after the raw data and before
        // the CRC.
        System.arraycopy(intToBytes(adlerA | (adlerB << 16)), 0, data,
                offset + length + 4, 4);
    }

    private int findIdatOffset(byte[] data) {
        // The search starts at 48, past the signature and IHDR. A match within 3 bytes of the end
        // would read past the array.
        for (int i = 48;
             i < data.length; i++) {
            if (data[i] == 'I' && data[i + 1] == 'D'
             && data[i + 2] == 'A' && data[i + 3] == 'T') {
                return i - 4;
            }
        }
        return -1;
    }

    public void setFillValue(int fillValue) {
        this.fillValue = fillValue;
    }

    /**
     * Fill up the palette of a PNG file data with a specific value.
     * <p>
     * 填充整个调色板为一个特定的值
     */
    public byte[] fillPalette(byte[] data) {
        int[] colors = readPalette(data);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = fillValue;
        }
        byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, newData.length);
        return writePalette(newData, colors);
    }

    /**
     * Palette behaves like an array of an int-three structure struct.
     * In each of the three elements, it predefines red, green and blue
     * 8bit values in a 24bit long word as below:
     * <p>
     * [R0] [G0] [B0] [R1] [G1] [B1] [R2] ...
     * 00 [R0] [G0] [B0]
     * ----------------------------------------
     *  0    1    2    3    4    5    6   ...
     *
     * 调色板的数据是一个int-3的结构体数组形式，每个数组元素均为24位：
     * RGB三个8位的元素值分别为：
     * [O1] [O2] [O3] [O4] [O5] [O6] [O7] ...
     * 00 [O1] [O2] [O3]
     */

    /**
     * Gets palette colour count.
     * <p>
     * 获取索引调色板的颜色个数
     */
    public int getPaletteCount(byte[] pngData) {
        // The PLTE length is read from a fixed position, which assumes PLTE directly follows IHDR,
        // and only the low 16 bits are used.
        int raw = pngData[35] * 256 + ((pngData[36] + 256) % 256);
        return raw / 3;
    }

    /**
     * Gets palette byte array data.
     * <p>
     * 得到PLTE块的字节格式数据
     */
    public byte[] getPaletteBytes(byte[] pngData) {
        byte[] palette = new byte[3 * getPaletteCount(pngData)];
        // Offset 41 is the start of the PLTE data: 33 bytes of signature and IHDR, then 8 bytes of
        // PLTE length and type.
        System.arraycopy(pngData, 41, palette, 0, palette.length);
        return palette;
    }

    /**
     * Gets all RGB values by reading bytes from the PNG data
     * and put the full color 24bit values into an array.
     * <p>
     * 将字节格式数据读取成int整型数打包的24位RGB数据
     */
    public int[] readPalette(byte[] pngData) {
        int colorCount = getPaletteCount(pngData);
        int[] rgbData = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Reads the RGB value from bytes
            rgbData[i] = bytesToInt(new byte[] {
                    0,
                    pngData[41 + (3 * i)],     // R
                    pngData[41 + (3 * i) + 1], // G
                    pngData[41 + (3 * i) + 2]  // B
            });
        }
        // Returns an int array for the RGB values
        return rgbData;
    }

    /**
     * Writes a list of int32-bit values as the RGB values into
     * the palette of the image.
     * <p>
     * 将一个整型数组格式的RGB数据写入到PNG字节数据的调色板中
     *
     * @param pngData   the PNG data
     * @param rgbData   the RGB value (24 bits long)
     * @return the new data object.
     */
    public byte[] writePalette(byte[] pngData, int[] rgbData) {
        // This writes into pngData in place and returns null if the number of colours differs from
        // the palette.
        if (getPaletteCount(pngData) == rgbData.length) {
            // Writes RGB values to the PNG.
            for (int i = 0; i < rgbData.length; i++) {
                System.arraycopy(intToBytes(rgbData[i]), 1, pngData, 41 + (i * 3), 3);
            }
            // Updates CRC32
            return updatePaletteCrc(pngData);
        }
        return null;
    }

    /**
     * Simply write a byte array, pre-dealed with RGB values, into
     * the PNG data and recalculate the CRC of palette block.
     * <p>
     * 简单的将一个预处理好RGB数据的字节直接写入图片，并且更新调色板校验
     *
     * @param pngData    the target PNG image data
     * @param rgbBytes   the RGB values in the palette (3 * n bytes)
     * @return the updated data object
     */
    public byte[] writePaletteBytes(byte[] pngData, byte[] rgbBytes) {
        if (getPaletteCount(pngData) == rgbBytes.length / 3) {
            System.arraycopy(rgbBytes, 0, pngData, 41, rgbBytes.length);
            return updatePaletteCrc(pngData);
        }
        return null;
    }

    /**
     * Recalculate the CRC code of the PLTE block.
     * <p>
     * 重新计算PNG图片中PLTE块的CRC校验
     */
    private byte[] updatePaletteCrc(byte[] pngData) {
        int colorCount  = getPaletteCount(pngData);
        int length      = 4 + (3 * colorCount);
        // The CRC covers the PLTE type (offset 37) plus 3 bytes per colour, and is stored right
        // after the palette data.
        System.arraycopy(crcOf(pngData, 37, length), 0,
                pngData, 41 + (3 * colorCount), 4);
        return pngData;
    }

    /**
     * Adjusts the brightness of the palette by a level.
     *
     * @param pngData        the target PNG image data
     * @param level         level (-10~10)
     * @return the new PNG image data
     */
    public byte[] adjustPaletteBrightness(byte[] pngData, int level) {
        byte[] raw = getPaletteBytes(pngData);
        // This modifies raw in place, which is fine because getPaletteBytes returns a fresh copy.
        byte[] adjusted = adjustBrightness(raw, level);
        byte[] newData = new byte[pngData.length];
        System.arraycopy(pngData, 0, newData, 0, newData.length);
        return writePaletteBytes(newData, adjusted);
    }

    private byte[] adjustBrightness(byte[] rawData, int level) {
        if (level > 10) {
            level = 10;
        }
        if (level < -10) {
            level = -10;
        }

        // Moves each value towards 255 or 0 by tenths of the remaining range
        for (int i = 0; i < rawData.length; i++) {
            int value = (rawData[i] + 256) % 256;
            if (level > 0) {
                // Each step is a tenth of the remaining headroom, rounded down. Example: value 200
                // at level 3 gives 200 + 5*3 = 215.
                rawData[i] += ((255 - value) / 10) * level;
            } else if (level < 0) {
                rawData[i] -= (value / 10) * (-level);
            }
        }
        return rawData;
    }

    /**
     * Use a Max filter to remove the difference between the colors.
     * <p>
     * 使用一个Max滤镜用于去除不同颜色间的色差
     */
    private byte[] applyMaxFilterToPalette(byte[] pngData) {
        byte[] values = applyMaxFilter(getPaletteBytes(pngData));
        byte[] newData = new byte[pngData.length];
        System.arraycopy(pngData, 0, newData, 0, newData.length);
        return writePaletteBytes(newData, values);
    }

    /**
     * Applies the Max filter to the 3-byte-triggered RGB values.
     * <p>
     * 对每3个字节的RGB值使用Max滤镜
     *
     * @param rawValue  the original value table.
     * @return the new byte array data
     */
    private byte[] applyMaxFilter(byte[] rawValue) {
        for (int i = 0; i < rawValue.length / 3; i++) {
            int
                    maxRG = Math.max(rawValue[(i * 3)] & 0xff, rawValue[(i * 3) + 1] & 0xff),
                    maxGB = Math.max(rawValue[(i * 3) + 1] & 0xff, rawValue[(i * 3) + 2] & 0xff),
                    max   = Math.max(maxRG, maxGB);
            rawValue[(i * 3)] =
                    rawValue[(i * 3) + 1] =
                            rawValue[(i * 3) + 2] = (byte) max;
        }
        return rawValue;
    }
}
