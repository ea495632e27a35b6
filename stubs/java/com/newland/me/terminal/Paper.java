/*
 * Stand-in terminal part: the printer and its paper. It keeps what is printed, text (GBK) and
 * bitmaps as images: in memory until the paper is torn off (for tests), and in files for a
 * person: paper.txt and image-N.png in the folder named by the system property
 * "terminal.paper.dir" (default target/terminal-paper).
 * Each text print ends its line. Raster bands printed one after another form one image.
 */
package com.newland.me.terminal;

import com.newland.mtype.module.common.printer.PrinterResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Paper {
    /** The print data kind of a raster band ('Z' text and 'J' scripts print as text). */
    private static final byte RASTER = 'M';

    private final File folder = new File(System.getProperty("terminal.paper.dir", "target/terminal-paper"));
    private final StringBuilder text = new StringBuilder();
    private final List<BufferedImage> images = new ArrayList<BufferedImage>();
    private BufferedImage openImage;
    private int imageCount;

    public synchronized PrinterResult print(byte kind, byte[] data) {
        try {
            if (kind == RASTER) {
                printRaster(data);
            } else {
                printText(new String(data, "GBK"));
            }
            return PrinterResult.SUCCESS;
        } catch (UnsupportedEncodingException e) {
            return PrinterResult.GENERAL_ERROR;
        }
    }

    /** Prints the image in the file at path (as the printer reads a bitmap file). */
    public synchronized PrinterResult printImageFile(String path) {
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return PrinterResult.GENERAL_ERROR;
            }
            openImage = null;
            addImage(image);
            return PrinterResult.SUCCESS;
        } catch (IOException e) {
            return PrinterResult.GENERAL_ERROR;
        }
    }

    /** The text printed since the paper was last torn off; the images go with it. */
    public synchronized String tearOff() {
        String torn = text.toString();
        text.setLength(0);
        images.clear();
        openImage = null;
        return torn;
    }

    /** The images printed since the paper was last torn off. */
    public synchronized List<BufferedImage> getImages() {
        return new ArrayList<BufferedImage>(images);
    }

    private void printText(String s) {
        openImage = null;
        String line = s.endsWith("\n") ? s : s + "\n";
        text.append(line);
        folder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, "paper.txt"), true);
            out.write(line.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A band is a 6-byte header (width, rows, left offset: 2 BCD bytes each) and its rows, one bit
     * a dot, first dot in the high bit, set bit black.
     */
    private void printRaster(byte[] band) {
        int width = bcd(band, 0);
        int rows = bcd(band, 2);
        int bytesPerRow = (width + 7) / 8;
        int top = 0;
        BufferedImage image;
        if (openImage != null && openImage.getWidth() == width) {
            top = openImage.getHeight();
            image = new BufferedImage(width, top + rows, BufferedImage.TYPE_BYTE_BINARY);
            image.getGraphics().drawImage(openImage, 0, 0, null);
            images.set(images.size() - 1, image);
        } else {
            image = new BufferedImage(width, Math.max(rows, 1), BufferedImage.TYPE_BYTE_BINARY);
            images.add(image);
            imageCount++;
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = (band[6 + y * bytesPerRow + x / 8] & (0x80 >> (x % 8))) != 0;
                image.setRGB(x, top + y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        openImage = image;
        writeImage(image);
    }

    private void addImage(BufferedImage image) {
        images.add(image);
        imageCount++;
        writeImage(image);
    }

    private void writeImage(BufferedImage image) {
        folder.mkdirs();
        try {
            ImageIO.write(image, "png", new File(folder, "image-" + imageCount + ".png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int bcd(byte[] b, int off) {
        return Integer.parseInt(String.format("%02X%02X", b[off], b[off + 1]));
    }
}
