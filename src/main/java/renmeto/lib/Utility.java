/*
 * Realigns a stream pair on a marker. It sends ten zero bytes and then the bytes 0 to 9. It then
 * discards input until the last ten bytes read are 0 to 9 in order, and returns false on EOF or
 * IOException.
 */
package renmeto.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {
	public static boolean resync(InputStream is, OutputStream os) {
		try {
			Logger.log("Resync started!");
			
			for (int i = 0; i < 10; i++)
				os.write(0);
			os.write(0);
			os.write(1);
			os.write(2);
			os.write(3);
			os.write(4);
			os.write(5);
			os.write(6);
			os.write(7);
			os.write(8);
			os.write(9);
			os.flush();
			Logger.log("os resync sent!");
			int[] lastTen = new int[10];
			int total = 0;

			for (int i = 0; i < 10; i++) {
				lastTen[i] = is.read();
				if (lastTen[i] == -1) {
					Logger.log("connection return EOF during sync - abort");
					return false;
				}
			}
			total += 10;

			// Slides a ten-byte window: shift left, then put the new byte in the last slot; a
			// warning is logged every 10000 bytes read.
			while (!check(lastTen)) {
				lastTen = shiftOne(lastTen);
				lastTen[9] = is.read();
				total++;
				if (total % 10000 == 0) {
					Logger.log("WARN: read " + total + " [not sync'd]");
				}
				if (lastTen[9] == -1) {
					return false;
				}
			}

			Logger.log("resync is done!");

			return true;
		} catch (IOException ioe) {
			return false;
		}
	} 

	/**
	 * Requires at least ten elements; element i must equal i.
	 */
	public static boolean check(int[] lastTen) {
		for (int i = 0; i < 10; i++) {
			if (lastTen[i] != i) {
				return false;
			}
		}
		return true;
	} 

	public static int[] shiftOne(int[] lastTen) {
		// Shifts in place and returns the same array, leaving slot 9 for the caller to overwrite.
		for (int i = 0; i < 9; i++) {
			lastTen[i] = lastTen[i + 1];
		}
		return lastTen;
	}
}
