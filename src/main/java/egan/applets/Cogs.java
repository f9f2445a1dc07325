/*
 * Draws an endlessly zooming field of nested cogs. Each frame recurses from level 0 and places
 * four cogs around every visible cog at the next level, each smaller by the factor scale. Radii
 * shrink by scale squared over one cycle, so the sizes at the end of a cycle equal those two
 * levels deeper at its start. Level 0 at frame 0 picks colours, spin direction and phase. Level 0
 * of every frame sets offsetX[0] and offsetY[0], and the recursion fills one further slot per
 * level.
 */
package egan.applets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class Cogs extends AnimatedApplet {

    private static final long serialVersionUID = 1L;
    /**
     * Frame count for one zoom cycle, set through setNFrames; drawFrame reads the cycle length
     * from nframes.
     */
    int framesPerCycle = setNFrames(35);
    final static BasicStroke stroke = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    final static RenderingHints antialiasHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    /**
     * Reused for every cog outline and its offset shadow; each is reset before a cog is traced.
     */
    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 50);
    GeneralPath shadowPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 50);
    Line2D.Double line = new Line2D.Double();
    Color mainColor;
    Color highlightColor;
    /**
     * Starting palette index, random in 0..3; each new cycle advances it and wraps through the
     * four base colours.
     */
    int colorIndex = (int)(Math.random()*4);
    int[] palette = { 0x999999, 0x990000, 0x006633, 0x999900 };
    int direction;
    /**
     * Each level's cog radius is the previous level's radius divided by this factor.
     */
    final static double scale = 2.8;
    /**
     * offsetX[level] and offsetY[level] hold the centre of the parent cog at that level; level 0
     * sets slot 0 and each child sets slot level+1 before recursing.
     */
    double[] offsetX = new double[20];
    double[] offsetY = new double[20];
    double phase;

    /**
     * Returns redraw unchanged and draws nothing when it is false; only drawn cogs recurse, so
     * recursion stops at cogs that are off screen or under a pixel in radius.
     */
    public boolean drawFrame (Graphics g, int width, int height, int x, int y, int frame, boolean redraw, boolean solid, int level, int turns) {
        if (redraw) {
            if (level == 0 && frame == 0) {
                int pc = palette[colorIndex++ % 4];
                mainColor = new Color( pc );
                // For example, 0x990000 becomes 0xFF6666; no palette channel exceeds 0x99, so no
                // channel carries into the next.
                highlightColor = new Color( pc + 0x666666 );
                direction = (Math.random() < 0.5 ? 1 : -1);
                double dx = x-width/2;
                double dy = y-height/2;
                // Subtracting pi/4 cancels the angle of the (a, b) = (1, 1) offset, so at phi =
                // phase that child lies in the direction from (x, y) towards the centre.
                phase = (dx==0&&dy==0)? 0.0 : Math.atan2(-dy, -dx) - Math.PI/4;
            }
            double ratio = (double)frame/nframes;
            // The exponent falls by 2 over a cycle; level 0 at frame 0 gives width*2.8^4, about
            // 61.5 widths, and level 4 gives exactly width.
            double r = width*Math.pow(scale, 2*(1-ratio)-level+2);
            double theta = 2*ratio*Math.PI;
            double phi = phase+turns*theta;
            double margin = 1.1*r;
            // -1 on even levels and +1 on odd ones; it flips spin and colour between levels.
            int sign = 2*(level&1)-1;
            int nPoints = 48;
            double delta=2*Math.PI/nPoints;
            // Halves the vertex count until rim vertices are about a pixel apart; r = 3 gives
            // margin 3.3, so 48 and 24 vertices are too many and 12 remain.
            while (delta*margin < 1) {
                nPoints /= 2;
                delta = 2*Math.PI/nPoints;
            }
            double eb = Math.cos(phi);
            double ec = Math.sin(phi);
            
            if (level == 0) {
                // Level 0 only sets up the base offset from which the deeper levels are placed.
                double cb = Math.cos(phase+(turns-1)*theta);
                double cc = Math.sin(phase+(turns-1)*theta);
                double dx = 0;
                double dy = 0;
                double rlevel = r;
                // Sums the offsets along the chain that takes (1, 1) at even levels and (-1, -1)
                // at odd ones, whose phases use turns and turns-1. The radius is divided by scale
                // at each step, so twenty terms put that chain's limit point near (x, y).
                for (int k=0; k<20; ++k) {
                    dx += rlevel * ( (k%2==0) ? eb-ec : -(cb-cc) );
                    dy += rlevel * ( (k%2==0) ? eb+ec : -(cb+cc) );
                    rlevel /= scale;
                }
                offsetX[0] = x-dx;
                offsetY[0] = y-dy;
            }
            int shadow = 0;

            Graphics2D g2 = (Graphics2D)g;
            g2.setStroke( stroke );
            g2.addRenderingHints( antialiasHints );
            // Visits the four diagonal positions (a, b), rotated by phi and scaled by r about the
            // parent centre.
            for (int b=-1; b<=1; b+=2)
            for (int a=-1; a<=1; a+=2) {
                offsetX[level+1] = offsetX[level] + r*(eb*a-ec*b);
                offsetY[level+1] = offsetY[level] + r*(ec*a+eb*b);
                double newx = offsetX[level+1];
                double newy = offsetY[level+1];
                // Skips a cog whose outer rim cannot reach the panel, together with its whole
                // subtree.
                if (newx+margin >= 0 && newx-margin < width && newy+margin >= 0 && newy-margin < height) {
                    // Diagonally opposite children spin the same way and the other pair spins the
                    // opposite way; sign reverses this at each level.
                    int dir = sign*a*b;

                    // Colour alternates with level parity; the random direction chooses which
                    // parity gets the palette colour and which gets black.
                    Color col = (direction*sign < 0) ? mainColor : Color.black;
                    g2.setPaint( col );
                    if (r<1) {
                        line.setLine( newx, newy, newx, newy );
                        g2.draw( line );
                    }
                    else {
                        path.reset();

                        boolean shade = (r>10);
                        if (shade) {
                            shadowPath.reset();
                            // The shadow shift grows with size and is capped at 3 pixels: r = 60
                            // gives 2, and r = 200 gives 5, which is capped to 3.
                            shadow = 1 + (int)(r/50);
                            if (shadow>3) shadow=3;
                        }

                        
                        // The start angle advances by dir*theta, so the teeth make one extra turn
                        // per cycle relative to phi, in dir's sense.
                        double adirection = phi+dir*theta;
                        double aplus = dir;
                        double xplus;
                        double yplus;
                        double r2plus;
                        for (int i2=0; i2<nPoints; ++i2) {
                            // Alternate vertices lie at 1.1r and 0.9r, which forms the teeth;
                            // aplus flips sign after each vertex.
                            r2plus = 1+aplus*0.1;
                            xplus = r*r2plus*Math.cos(adirection);
                            yplus = r*r2plus*Math.sin(adirection);
                            xplus += newx + 0.5;
                            yplus += newy + 0.5;
                            if (i2==0) path.moveTo( (float)xplus, (float)yplus );
                            else path.lineTo( (float)xplus, (float)yplus );
                            if (shade) {
                                // The shadow is the same outline moved right by shadow pixels and
                                // down by one.
                                xplus += shadow;
                                yplus += 1;
                                if (i2==0) shadowPath.moveTo( (float)xplus, (float)yplus );
                                else shadowPath.lineTo( (float)xplus, (float)yplus );
                            }

                            aplus = -aplus;
                            adirection += delta;
                        }
                        path.closePath();
                        // The shadow is filled first in the lighter colour, so the cog covers it
                        // except along its shifted edge.
                        if (shade) {
                            g2.setPaint( highlightColor );
                            shadowPath.closePath();
                            g2.fill( shadowPath );
                            g2.setPaint( col );
                        }
                        g2.fill( path );

                        // Children are drawn after their parent is filled, so they paint over it;
                        // this call reads offsetX[level+1] as its parent centre.
                        drawFrame( g, width, height, x, y, frame, redraw, solid, level+1, turns+dir );
                    }
                }
            }
        }
        return redraw;
    }
}
