package be.brarivex.utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the answers typed on the console.
 */
public class Keyboard {

	private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Prints the prompt and returns the line typed, without its end of line.
	 * @throws EOFException when the input has ended
	 */
	public static String input(String prompt) throws IOException {
		System.out.print(prompt + " ");
		System.out.flush();
		String line = reader.readLine();
		if (line == null)
			throw new EOFException("end of input");
		return line;
	}
}
