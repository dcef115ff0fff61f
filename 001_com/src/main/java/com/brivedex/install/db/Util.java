package com.brivedex.install.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class Util {

	public static String readFile(String file) {
		StringBuilder builder = new StringBuilder();
		File queryFile = new File(file);
		// A missing file is only reported here; opening it below then fails, that error is printed
		// too, and an empty string is returned.
		if (!queryFile.exists()) {
			System.out.println("File does not exist: " + file);
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(queryFile));
			String current = in.readLine();
			while (current != null) {
				if ("".equals(current)) {
					current = in.readLine();
					continue;
				}
				builder.append(" " + current);
				current = in.readLine();

			}

		} catch (Exception e) {
			System.out.println("file: " + file);
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (Exception ex) {
			System.out.println("file: " + file);
			ex.printStackTrace();
		}
		return builder.toString();
	}

	public static Vector<String> readFileSplit(String file, String delim) {
		Vector<String> statements = new Vector<String>();
		StringBuilder builder = new StringBuilder();
		boolean append;
		boolean resetStringBuilder;
		String curDelim = delim;
		boolean inComment = false;
		boolean startComment = false;
		File queryFile = new File(file);
		if (!queryFile.exists()) {
			System.out.println("File does not exist: " + file);
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(queryFile));
			String current = in.readLine().trim();
			while (current != null) {
				append = false;
				resetStringBuilder = false;
				if ("".equals(current)) {
					current = in.readLine();
					if(current != null){
						current = current.trim();
					}
					continue;
				}
				// Check for comment ending
				if (inComment) {
					if (current.contains("*/")) {
						current = current.substring(current.lastIndexOf("*/") + 2, current.length()).trim();
						inComment = false;
					}
				} else { // check for start of comment
					if (current.contains("/*")) {
						int idx = current.indexOf("/*");

						String lineToCommentStart = current.substring(0, idx);
						String restOfLine = current.substring(current.indexOf("/*"), current.length());
						String lineFromCommentEnd = "";
						startComment = true;

						// A comment closed on the same line is cut out, joining the text around it
						// with a space.
						if (restOfLine.contains("*/")) {
							lineFromCommentEnd = restOfLine.substring(restOfLine.indexOf("*/") + 2, restOfLine.length());
							inComment = false;
							startComment = false;
						}
						current = lineToCommentStart + " " + lineFromCommentEnd;
						current = current.trim();

					}
				}

				if (!inComment) {
					// check for new delimiter
					if (current.toUpperCase().startsWith("DELIMITER")) {
						String delims = "[ ]+";
						String[] tokens = current.split(delims);
						// The second word becomes the delimiter, so "DELIMITER $$" makes "$$" end
						// statements; the DELIMITER line itself is not appended.
						curDelim = tokens[1];
						System.out.println("Delimiter: " + curDelim);
					} else if (current.equalsIgnoreCase(curDelim)) {
						resetStringBuilder = true;
					} else if (current.endsWith(curDelim)) {
						current = current.substring(0, current.lastIndexOf(curDelim));
						append = true;
						resetStringBuilder = true;
					} else if (current.contains(curDelim)) {
						// Quoting makes the delimiter literal. With ";", the line "a; b" stores
						// the buffered text plus " a" as one statement and then "b" alone, so text
						// after the last delimiter is not carried into the next statement.
						String[] tokens = current.split(java.util.regex.Pattern.quote(curDelim));
						boolean firstItem = true;
						for (String s : tokens) {
							s = s.trim();
							if (firstItem) {
								builder.append(" " + s + "\n");
								firstItem = false;
							} else {
								builder.append(s);
							}
							statements.add(builder.toString());
							builder.delete(0, builder.length());
						}
						append = false;
						resetStringBuilder = false;
					} else {
						if (!current.startsWith("--") && (!current.isEmpty())) {
							append = true;
						}
					}
				}
				if (append) {
				builder.append(" " + current + "\n");
				}

				if (resetStringBuilder) {
					statements.add(builder.toString());
					builder.delete(0, builder.length());
					resetStringBuilder = false;
				}
				if (startComment) {
					inComment = true;
					startComment = false;
				}

				current = in.readLine();
				if(current != null){
					current = current.trim();
				}

			}
			// Text still buffered at end of file becomes a final statement unless it is blank.
			String last = builder.toString().trim();
			if (last != null && !"".equals(last)) {
				statements.add(builder.toString());
			}

		} catch (Exception e) {
			System.out.println("file: " + file);
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (Exception ex) {
			System.out.println("file: " + file);
			ex.printStackTrace();
		}
		return statements;
	}
}
