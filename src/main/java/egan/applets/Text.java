/*
 * Animates random prose one character at a time, choosing word fragments (atoms) from a frequency
 * tree that TextFreqNode reads from TextStats.dat. A low-priority thread asks for a repaint every
 * 40 ms. update only steps when more than tStep ms have passed or the clock has gone backwards.
 * The first step builds the offscreen image, the tree, the starting context and the font metrics.
 * Each step then calls drawFrame, which draws the next buffered character; when the buffer is
 * spent, it builds the next word, adds random punctuation and wraps or scrolls the page through
 * newLine.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class Text extends Applet implements Runnable
{
	private static final long serialVersionUID = 1L;

	static final int maxchars = 100;

	TextFreqNode tfn;
	int nSeq;
	/**
	 * Recent atom indices: entries 0 to nSeq-2 choose the path through the tree, and the last
	 * entry is only used while shifting.
	 */
	int[] seq;
	boolean needCap = true;
	boolean inquotes = false;
	long wcount;

	long frameCount = 0; 
	long tStep = 100; //ms update interval
	long lastUpdate;
	
	private volatile Thread runner;

	Image image;
	Graphics offscreen;
	int leading;
	int ascent;
	int descent;
	int height;
	int penX;
	int penY;
	int charPos;
	StringBuffer buffer;
	boolean needSpace;
	boolean endParagraph;
	final int fontSize = 16;
	Font font;
	FontMetrics fontMetric;

	public void run()
	{
		Thread thisThread = Thread.currentThread();
		// Runs until stop() clears runner or start() installs a newer thread.
		while (runner == thisThread)
		{
			long t = System.currentTimeMillis();
			synchronized (this)
			{
				if ((t - lastUpdate > tStep) || (t < lastUpdate))
				{
					repaint(); // NOTE! rendering done in update() below
				}
			}
			try
			{
				Thread.sleep(40);
			}
			catch (Exception e)
			{
				break;
			}
		}
	}

	public void start()
	{
		runner = new Thread(this);
		runner.start();
		runner.setPriority(Thread.MIN_PRIORITY);
	}

	public void stop()
	{
		runner = null;
	}

	public void paint(Graphics g)
	{
		update(g);
	}

	public synchronized void update(Graphics g)
	{
		long now = System.currentTimeMillis();

		// on the first call for this frame, step the simulation

		if ((now - lastUpdate > tStep) || (now < lastUpdate))
		{
			lastUpdate = now;

			int w = getSize().width;
			int h = getSize().height;

			if (frameCount == 0)
			{
				image = createImage(w, h);
				offscreen = image.getGraphics();
				offscreen.setColor(Color.white);
				offscreen.fillRect(0, 0, w, h);
				GraphicsUtils.setAA(offscreen);

				// If the data cannot be loaded, tfn stays null and drawFrame draws nothing.
				try (InputStream stream = new GZIPInputStream(new URL(getCodeBase(), "egan/applets/TextStats.dat").openStream()))
				{ 
					tfn = (TextFreqNode) TextFreqNode.read(stream, 0);
				}
				catch (Exception e)
				{
					tfn = null;
				}
				nSeq = TextFreqNode.nSeq;
				seq = new int[nSeq];
				// Seeds the context with the first path in the tree: the first symbol at each
				// level, then the first atom of the leaf reached.
				Object cursor = tfn;

				for (int i = 0; i < nSeq && cursor != null; i++)
				{
					TextFreqNode node;
					if (cursor instanceof TextFreqNode)
					{
						node = (TextFreqNode) cursor;
						seq[i] = node.symbol;
						cursor = node.child;
					}
					else
					{
						byte[] bytes = (byte[]) cursor;
						seq[i] = bytes[0];
						break;
					}
				}

				wcount = 0;
				
				String fontName = GraphicsUtils.getNiceFont(this);
				font = new Font(fontName, Font.PLAIN, fontSize);
				fontMetric = getFontMetrics(font);
				offscreen.setFont(font);
				leading = fontMetric.getLeading();
				ascent = fontMetric.getAscent();
				descent = fontMetric.getDescent();
				height = fontMetric.getHeight();
				penX = 0;
				penY = ascent;
				buffer = new StringBuffer(maxchars);
				charPos = 0;
			}
 
			drawFrame(offscreen, w, h);
			g.drawImage(image, 0, 0, null);
			frameCount++;
		}
	}

	public void drawFrame(Graphics g, int w, int h)
	{
		if (tfn == null) return;

		// The current word has been fully drawn, so emit any paragraph indent or space and
		// generate the next word.
		if (charPos == buffer.length())
		{
			if (endParagraph)
			{
				newLine(w, h);
				g.drawString("   ", penX, penY);
				penX = fontMetric.stringWidth("   ");
			}

			if (needSpace)
			{
				g.drawString(" ", penX, penY);
				penX += fontMetric.charWidth(' ');
			}

			buffer.setLength(0);
			charPos = 0; 

			// The while re-tests the buffer each time atom 0 arrives, so a word that would be
			// empty is restarted; a word also ends after maxchars atoms.
			wordLoop:
			while (buffer.length() == 0)
			{
				// build up a string of atoms, then push into buffer
				for (int atomCount = 0; atomCount < maxchars;)
				{
					double drand = Math.random();
					// Random value in 1..127, compared against a leaf's cumulative thresholds.
					byte rand = (byte) (1 + (int) (127 * drand));

					TextFreqNode node = tfn;
					for (int level = 0;;)
					{
						int sym = seq[level];

						// If sym is not in this sibling list, the last sibling is used.
						while (node.symbol != sym && node.next != null)
						{
							node = node.next;
						}
						level++;

						if (level == nSeq - 1)
						{
							byte[] bytes = (byte[]) node.child;
							int i = 1;
							int len = bytes.length;
							// Pairs are (atom, threshold); stop at the first threshold not below
							// rand. With bytes {5, 40, 9, 127} and rand 60, 40 is skipped and atom
							// 9 is chosen.
							while (i < len && bytes[i] < rand)
								i += 2;
							int atomIndex = bytes[i - 1];
							char[] atom = TextFreqNode.atomList[atomIndex];

							// update the symbol buffer
							seq[nSeq - 1] = atomIndex;
							// After the shift, seq[nSeq-2] holds the new atom, the newest context
							// symbol for the next pick.
							for (i = 1; i < nSeq; i++)
								seq[i - 1] = seq[i];

							// atom 0 ends the current word
							if (atomIndex == 0) continue wordLoop;

							// append atom to the input buffer
							for (int ci = 0; atom[ci] != 0; ci++)
							{
								if (ci == 0 && needCap) buffer.append(Character.toUpperCase(atom[0]));
								else buffer.append(atom[ci]);
							}
							needCap = false;
							atomCount++;
							break;
						}
						node = (TextFreqNode) node.child;

					}
				}
			}

			// The very first word is not drawn: charPos is set to its end, so the next frame
			// generates a fresh, capitalised word.
			if (wcount++ == 0)
			{
				needCap = true;
				charPos = buffer.length();
				return;
			}

			endParagraph = false;

			// About 10% of words end a sentence, a fifth of those also ending the paragraph (2%
			// overall); about 9% get a comma.
			if (Math.random() < 0.1)
			{
				buffer.append('.');
				needCap = true;
				if (Math.random() < 0.2) endParagraph = true;
			}
			else if (Math.random() < 0.1) buffer.append(',');

			// No space after a paragraph break, since the next word starts on a new indented line.
			needSpace = !endParagraph;

			String text = buffer.toString();
			int textWidth = fontMetric.stringWidth(text);
			// Wrap before the word if it would run past the right edge; the space already drawn
			// stays at the end of the old line.
			if (penX + textWidth > w)
			{
				newLine(w, h);
				penX = 0;
			}
		}

		char c = buffer.charAt(charPos++);
		g.setColor(Color.black);
		g.drawString(String.valueOf(c), penX, penY);
		penX += fontMetric.charWidth(c);
	}

	void newLine(int w, int h)
	{
		penX = 0;
		penY += height;

		// When the new baseline's descent would reach the bottom, stay on the last line, scroll
		// everything up one line height and clear that line.
		if (penY + descent >= h)
		{
			penY -= height;

			offscreen.copyArea(0, 0, w, penY + descent, 0, -height);
			offscreen.setColor(Color.white);	
			offscreen.fillRect(0, penY - ascent, w, height);

		}

	}

}
