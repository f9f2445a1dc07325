/*
 * Reads the frequency tree recursively. At level 0, a header of nSeq, nAtoms and maxAtomSize is
 * followed by nAtoms zero-terminated atom strings. Each level then holds a sibling list of
 * symbols, each followed by its subtree, ended by the value nAtoms.
 */
package egan.applets;

import java.io.IOException;
import java.io.InputStream;

public class TextFreqNode
{
	byte symbol;
	byte cf;
	TextFreqNode next;
	Object child;

	static byte[] buffer;
	static int nSeq;
	static int nAtoms;
	static int maxAtomSize;
	static char[][] atomList;
	
	public static Object read(InputStream in, int level) throws IOException
	{
		if (level == 0)
		{
			nSeq = in.read();
			nAtoms = in.read();
			maxAtomSize = in.read();
			atomList = new char[nAtoms][maxAtomSize + 1];
			for (int i = 0; i < nAtoms; i++)
			{
				for (int j = 0, c;;)
				{
					c = in.read();
					atomList[i][j++] = (char) c;
					if (c == 0) break;
				}
			}
			// Scratch for one leaf's pairs, room for nAtoms pairs.
			buffer = new byte[2 * nAtoms];
		}

		int atom; 

		// Leaves at level nSeq-1 are byte arrays of (atom, threshold) pairs, not nodes.
		if (level == nSeq - 1)
		{
			int count = 0;

			while ((atom = in.read()) != nAtoms)
			{
				buffer[count++] = (byte) atom;
				buffer[count++] = (byte) in.read(); // threshold frequency
			}

			byte[] bytes = new byte[count];
			System.arraycopy(buffer, 0, bytes, 0, count);
			return bytes;
		}

		TextFreqNode first = null;
		TextFreqNode prev = null;

		while ((atom = in.read()) != nAtoms)
		{
			TextFreqNode node = new TextFreqNode();
			node.symbol = (byte) atom;
			node.child = read(in, level + 1);
			if (first == null) first = node;
			else prev.next = node;
			prev = node;
		}

		return first;

	}
}
