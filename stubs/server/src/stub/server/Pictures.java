/*
 * Part of the backend stand-in (see Backend): the pictures it serves. Covers, heads, logos and gift icons are
 * solid PNGs whose colour comes from their name; image codes are PNGs of digits drawn as seven segments, so no
 * font is needed.
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Renders PNG bytes: solid images are cached per name, 160x90 for names starting "cover_" and
 * 64x64 otherwise, with a hue from the name's hash. The digits method draws each character of code
 * from SEGMENTS, with random noise lines, offsets and colours, so code must hold only 0-9.
 */
final class Pictures {
    static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    /** Segments a-g of each digit: top, top right, bottom right, bottom, bottom left, top left, middle. */
    static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static byte[] solid(String name) {
        return CACHE.computeIfAbsent(name, n -> {
            boolean wide = n.startsWith("cover_");
            BufferedImage img = new BufferedImage(wide ? 160 : 64, wide ? 90 : 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((n.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.85f)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            return png(img);
        });
    }

    static byte[] digits(String code, Random random) {
        BufferedImage img = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(0xA0A0A0 + random.nextInt(0x404040)));
            g.drawLine(random.nextInt(img.getWidth()), random.nextInt(40), random.nextInt(img.getWidth()), random.nextInt(40));
        }
        for (int i = 0; i < code.length(); i++) {
            int s = SEGMENTS[code.charAt(i) - '0'];
            int x = 6 + i * 24, y = 6 + random.nextInt(4);
            g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
            if ((s & 1) != 0) g.fillRect(x, y, 14, 3);
            if ((s & 2) != 0) g.fillRect(x + 12, y, 3, 14);
            if ((s & 4) != 0) g.fillRect(x + 12, y + 13, 3, 14);
            if ((s & 8) != 0) g.fillRect(x, y + 24, 14, 3);
            if ((s & 16) != 0) g.fillRect(x, y + 13, 3, 14);
            if ((s & 32) != 0) g.fillRect(x, y, 3, 14);
            if ((s & 64) != 0) g.fillRect(x, y + 12, 14, 3);
        }
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
