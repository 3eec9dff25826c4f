/*
 * Collects formatted console pieces in one shared static buffer and prints them as a single line
 * when a newline message arrives.
 */
package org.zeroturnaround.jrebel.vaadin;

public class LogOutputFixer {

	private static final StringBuilder BUFFER = new StringBuilder();

	public static void finish() {
		String finalOutput = BUFFER.toString();
		if (finalOutput.length() > 0) {
			System.out.println(finalOutput);
		}
	}

	public static void print(String format, Object message) {
		if ("\n".equals(message)) {
			System.out.println(BUFFER.toString());
			BUFFER.setLength(0);
		} else {
			BUFFER.append(String.format(format, message));
		}
	}

}
