/*
 * IOException subclass thrown for closed streams, bad frame headers and interrupted waits.
 */
package renmeto.lib;

import java.io.IOException;

public class StreamClosedException extends IOException {

	public StreamClosedException(String msg) {
		super(msg);
	}

}
