/*
 * Checks the tiled background that applets take from the tile, xoffset and yoffset parameters, and
 * BgFilter, which blends colours with that tile. tileFolder writes a small indexed GIF whose
 * colours are known exactly, so single pixels can be compared with A and B; a truecolour PNG
 * beside it checks that a tile without a palette is refused.
 */
package egan.applets;

import static org.junit.Assert.*;

import egan.graphics.BgFilter;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

public class BackgroundTest {
    /**
     * A and B are the tile's two palette entries; the tests compare exact RGB values, so they must
     * match the palette bytes in tileFolder.
     */
    static final Color A = new Color(200, 120, 40), B = new Color(40, 120, 200);

    /** A folder holding tile.gif, an 8 x 8 indexed image of A with a column of B at x = 5. */
    static File tileFolder() throws Exception {
        File dir = Files.createTempDirectory("tile").toFile();
        // Index 0 is A and index 1 is B; a new indexed raster starts at index 0, so only column 5,
        // set to 1, becomes B.
        IndexColorModel cm = new IndexColorModel(8, 2, new byte[] { (byte) 200, 40 }, new byte[] { 120, 120 },
                new byte[] { 40, (byte) 200 });
        BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED, cm);
        for (int y = 0; y < 8; y++)
            tile.getRaster().setSample(5, y, 0, 1);
        ImageIO.write(tile, "gif", new File(dir, "tile.gif"));
        // An all-black image with no palette, used only for the truecolour check at the end of
        // bgFilterDarkensChosenColoursAgainstTheTile.
        BufferedImage rgb = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(rgb, "png", new File(dir, "rgb.png"));
        return dir;
    }

    @Test
    public void theTileShowsUnderAnimatedFramesWithItsOffsetAndTeranesiaFreezesOneSwarm() throws Exception {
        File dir = tileFolder();
        Teranesia ter = new Teranesia();
        Host host = new Host(ter, 200, 150, dir.toURI().toURL(), "tile", "tile.gif", "xoffset", "3", "yoffset", "0");
        ter.lastPaint = 0;
        BufferedImage img = host.paint();
        // tile column 5 lands on x = 2, 10, 18, ...
        assertEquals(B.getRGB(), img.getRGB(2, 0));
        // With xoffset 3, x = 3 reads tile column (3 + 3) % 8 = 6, which is A.
        assertEquals(A.getRGB(), img.getRGB(3, 0));
        assertEquals(B.getRGB(), img.getRGB(10, 1));
        assertTrue("no sky or sea over the tile", Host.count(img, A) > 10000);
        // Pixels near neither A nor B belong to the swarm drawn over the tile.
        assertTrue("a swarm of butterflies", 200 * 150 - Host.count(img, A) - Host.count(img, B) > 200);
        // Seventeen more frames, eighteen in all, after which freeze must be set and drawing
        // stopped after a single swarm.
        for (int i = 1; i < 18; i++) {
            ter.lastPaint = 0;
            host.paint();
        }
        assertTrue(ter.freeze);
        assertFalse("one swarm only", ter.redraw);
        host.dispose();
    }

    @Test
    public void theTileShowsUnderLattice() throws Exception {
        Lattice lat = new Lattice();
        Host host = new Host(lat, 200, 150, tileFolder().toURI().toURL(), "tile", "tile.gif");
        BufferedImage img = host.paint();
        assertEquals(A.getRGB(), img.getRGB(0, 0));
        assertEquals(B.getRGB(), img.getRGB(5, 0));
        assertEquals(0, Host.count(img, Color.white));
        host.dispose();
    }

    /**
     * The timeout caps the wait on the missing file; without a tile Lattice must show white behind
     * its spheres.
     */
    @Test(timeout = 20000)
    public void aTileThatFailsToLoadLeavesLatticeItsOwnBackground() throws Exception {
        Host host = new Host(new Lattice(), 200, 150, tileFolder().toURI().toURL(), "tile", "missing.gif");
        assertTrue("white behind the spheres", Host.count(host.paint(), Color.white) > 10000);
        host.dispose();
    }

    @Test
    public void bgFilterDarkensChosenColoursAgainstTheTile() throws Exception {
        File dir = tileFolder();
        Host host = new Host(new Lattice(), 20, 20, dir.toURI().toURL(), "tile", "tile.gif", "xoffset", "1", "yoffset", "0");
        // The filter reads the hosted applet's tile parameters at 20 x 20, and ok reports whether
        // a usable tile was loaded.
        BgFilter filter = new BgFilter(host.applet, 20, 20);
        assertTrue(filter.ok());
        // white shows the tile; other colours lose what the tile colour lacks of white
        assertEquals(B.getRGB(), filter.filterRGB(4, 0, 0xffffffff));
        assertEquals(A.getRGB(), filter.filterRGB(5, 0, 0xffffffff));
        // tile A at x = 1 on grey 100: red 200 - 255 + 100, green and blue clamped at 0
        assertEquals(0xff2d0000, filter.filterRGB(0, 0, 0xff646464));
        filter.setTranslucentColours(1, new int[] { 0xffffffff });
        assertEquals("colours not chosen pass unchanged", 0xff646464, filter.filterRGB(0, 0, 0xff646464));

        BufferedImage white = new BufferedImage(16, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++)
            white.setRGB(x, 0, 0xffffffff);
        // A FilteredImageSource applies filterRGB pixel by pixel, and MediaTracker waits until the
        // image is produced before it is drawn.
        Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(white.getSource(), filter));
        BufferedImage out = new BufferedImage(16, 2, BufferedImage.TYPE_INT_ARGB);
        java.awt.MediaTracker mt = new java.awt.MediaTracker(host.applet);
        mt.addImage(filtered, 0);
        mt.waitForAll();
        out.getGraphics().drawImage(filtered, 0, 0, null);
        assertEquals(B.getRGB(), out.getRGB(4, 0));
        // x = 12 is x = 4 plus the 8-pixel tile width, so both show B.
        assertEquals(B.getRGB(), out.getRGB(12, 0));
        assertEquals(A.getRGB(), out.getRGB(5, 0));

        // a negative offset moves the tiling the other way: tile column 5 lands on x = 0
        BgFilter back = new BgFilter(new Host(new Lattice(), 20, 20, dir.toURI().toURL(), "tile", "tile.gif", "xoffset", "-3", "yoffset", "-1").applet, 20, 20);
        assertEquals(B.getRGB(), back.filterRGB(0, 0, 0xffffffff));
        assertEquals(A.getRGB(), back.filterRGB(1, 0, 0xffffffff));

        BgFilter truecolour = new BgFilter(new Host(new Lattice(), 20, 20, dir.toURI().toURL(), "tile", "rgb.png").applet, 20, 20);
        assertFalse("a tile without a palette is not used", truecolour.ok());
        host.dispose();
    }
}
