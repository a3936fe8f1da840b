// Photos of the stand-in for the taxi company's server: a small PNG, base64, filled with a colour made from its subject.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

class Images {

    static String png(int width, int height, String subject) {
        int rgb = colour(subject);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static int colour(String subject) {
        switch (subject) {
            case "white": return 0xF5F5F5;
            case "black": return 0x202020;
            case "silver": return 0xC0C0C0;
            case "grey": return 0x808080;
            case "blue": return 0x2050C0;
            default: return subject.hashCode() & 0xFFFFFF;
        }
    }
}
