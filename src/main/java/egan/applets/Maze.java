/*
 * Draws a random, maze-like path over a 16 by 16 grid of raised grey cells by walking a turtle
 * through an L-system. Each letter listed in key expands to one rule picked at random from its
 * range, up to three levels deep, with stack and stackCursor saving each enclosing string and its
 * read position. The walk runs three times, offset by r = 2, 6 and 10 pixels, each in its own
 * random colour.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

public class Maze extends PatternApplet
{
   private static final long serialVersionUID = 1L;

public void drawPattern(Graphics g, int w, int h, int ox, int oy, Random ran, int frame)
   {
      String stack[] = new String[3];
      // A symbol's first and last index in key bound the rule entries it may expand to: 'X' picks
      // from rule[0..7] and 'Y' from rule[9..16], while 'x', 'y' and 'Z' each map to one entry (8,
      // 17 and 18).
      String key =     "XXXXXXXXxYYYYYYYYyZ";
      String rule[] =
      {
         "+YF-XFX-FY+","+YF-XFX-FY+","+yF-XFX-FY+","+YF-XFX-Fy+","+ZF-XFX-FY+","+YF-ZFX-FY+","+YF-XFZ-FY+","+YF-XFX-FZ+","+YFYF-ZFZ-FYFY+",
         "-XF+YFY+FX-","-XF+YFY+FX-","-xF+YFY+FX-","-XF+YFY+Fx-","-ZF+YFY+FX-","-XF+ZFY+FX-","-XF+YFZ+FX-","-XF+YFY+FZ-","-XFXF+ZFZ+FXFX-",
         "ZFZ",
      };
      int[] stackCursor = new int[3];
      g.setColor(Color.black);
      g.fill3DRect(0,0,w,h,false);
      int cellW = w/16;
      int cellH = h/16;
      g.setColor(Color.gray);
      // Cell i lies in column i/16 and row i%16, inset by one pixel on every side.
      for (int i = 0; i < 16*16; i++)
         g.fill3DRect(i/16*cellW+1,i%16*cellH+1,cellW-2,cellH-2,true);

      for (int r = 2; r <= 10; r += 4)
      {
         g.setColor(GraphicsUtils.randomHTMLcolour(ran));
         int
            x = 0,y = 0,
            dir = 0, up = 0;
         String
            s = "+YF-XFX-FY+";
         char t;
         int cursor = 0;
         while (true)
         {
            // Once a string is used up, the enclosing string resumes at its saved cursor; the walk
            // ends when level 0 is exhausted.
            if (cursor >= s.length())
            {
               if (--up >= 0)
               {
                  cursor = stackCursor[up];
                  s = stack[up];
               }
               else break;
            }
            else switch (s.charAt(cursor++))
            {
               case 'f':
               case 'F':
                  // The low two bits of dir give the heading, also for negative dir in two's
                  // complement: 0 right, 1 down, 2 left, 3 up. For example, dir = -1 gives dx 0
                  // and dy -cellH, the same as 3. 'F' draws the step as a sunken bar 3 pixels
                  // thick, shifted by r.
                  int xx = x+cellW*(1-(dir&2))*(dir+1&1);
                  int yy = y+cellH*(1-(dir&2))*(dir&1);
                  // lower-case 'f' moves without drawing
                  if (s.charAt(cursor-1) == 'F') g.fill3DRect(Math.min(x,xx)+r,Math.min(y,yy)+r,Math.abs(x-xx)+3,Math.abs(y-yy)+3,false);
                  x = xx;
                  y = yy;
                  break;
               case '+': dir++; break;
               case '-': dir--; break;
               default:
                  int i;
                  // At depth 3, letters are no longer expanded, so the deepest strings produce
                  // only their own turns and steps.
                  if (up < 3 && (i = key.indexOf(t = s.charAt(cursor-1))) >= 0)
                  {
                     stackCursor[up] = cursor;
                     stack[up++] = s;
                     s = rule[i+(int)Math.floor(ran.nextFloat()*(key.lastIndexOf(t)-i+1))];
                     cursor = 0;
                  }
                  break;
            }
         }
      }
   }


}
