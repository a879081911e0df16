// Replacement of the maker's framework, written for this project.
package image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image of the application. The named icons are blank transparent placeholders of their size.
 */
public class VBIImage
        extends ImageIcon {

    private static final long serialVersionUID = 1L;

    public static final VBIImage v$pague_red_16x16 = new VBIImage(16, 16);
    public static final VBIImage dialog_information_48x48 = new VBIImage(48, 48);
    public static final VBIImage dialog_error_48x48 = new VBIImage(48, 48);

    public VBIImage(Image ao_image) {
        super(ao_image);
    }

    private VBIImage(int an_width, int an_height) {
        this(new BufferedImage(an_width, an_height, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * Builds an image from encoded bytes (PNG, JPEG, GIF, BMP) scaled to the size given; null if the bytes are no image.
     */
    public static VBIImage ImageCreate(byte[] ah_image, int an_width, int an_height) {
        try {
            final BufferedImage lo_image = ImageIO.read(new ByteArrayInputStream(ah_image));
            if (lo_image == null) {
                return null;
            }
            final BufferedImage lo_scaled = new BufferedImage(an_width, an_height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D lo_g = lo_scaled.createGraphics();
            lo_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            lo_g.drawImage(lo_image, 0, 0, an_width, an_height, null);
            lo_g.dispose();
            return new VBIImage(lo_scaled);
        } catch (Exception ex) {
            return null;
        }
    }
}
