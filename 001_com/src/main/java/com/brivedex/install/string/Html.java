/*
 * Edits HTML files line by line. Each file-level method reads the whole file into lines, rewrites
 * them in memory and writes them back over the same file, and does nothing when the file does not
 * exist. One rewrite inserts a ServerTag param and the other replaces the Url param.
 */
package com.brivedex.install.string;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Html {

    public static void insertServerTagInFile(String fileName, String hubAddress, String guid) throws FileNotFoundException, IOException{
	File htmlFile = new File(fileName);
	if(htmlFile.exists()){
	    java.util.List<String> htmlLines = getFileAsLines(htmlFile);
	    List<String> updatedLines = insertServerTag(hubAddress, guid, htmlLines);
	    writeLinesToFile(htmlFile, updatedLines);
	}
    }

    public static List<String> insertServerTag(String hubAddress, String guid, List<String> lines){
	List<String> updatedLines = new ArrayList<String>();
	for(String line : lines){
	    updatedLines.add(line);
	    // Matching ignores case, and a line holding both params still gets a single tag. Example:
	    // hubAddress h and guid g give VALUE="h|g" on a new line after each matching line.
	    if(line.toLowerCase().contains("<param name=\"password\"") || line.toLowerCase().contains("<param name=\"url\"")){
		updatedLines.add( "<PARAM NAME=\"ServerTag\" VALUE=\"" +  hubAddress+ "|"+ guid + "\">");
	    }

	}
	return updatedLines;
    }

    public static void replaceURLInFile(String fileName, String newUrl) throws FileNotFoundException, IOException{
	File htmlFile = new File(fileName);
	if(htmlFile.exists()){
	    java.util.List<String> htmlLines = getFileAsLines(htmlFile);
	    List<String> updatedLines = replaceURLInLines(newUrl, htmlLines);
	    writeLinesToFile(htmlFile, updatedLines);
	}
    }

    public static List<String> replaceURLInLines(String newUrl, List<String> lines){
	List<String> updatedLines = new ArrayList<String>();
	for(String line : lines){
	    // The whole matching line is replaced, so anything else on it is lost, and the new line
	    // always starts with a tab.
	    if(line.toLowerCase().contains("<param name=\"url\"")){
		updatedLines.add("\t<PARAM NAME=\"Url\" VALUE=\"" +  newUrl + "\">");
	    }else{
		updatedLines.add(line);
	    }
	}
	return updatedLines;
    }

    public static void writeLinesToFile(File file, List<String> lines) throws IOException {
	BufferedWriter writer = null;
	try{
	    writer = new BufferedWriter(new FileWriter(file));
	    StringBuilder sb = new StringBuilder();
	    for(String line : lines){
		// Every line, the last included, ends with a plain \n, so a file with \r\n endings is
		// rewritten with \n.
		sb.append(line).append("\n");
	    }
	    writer.write(sb.toString());
	    // closed here so that a failed flush reaches the caller
	    writer.close();
	}finally{
	    // After a successful write this is a second close, which BufferedWriter ignores; on
	    // failure paths it closes the file, and its own errors are swallowed.
	    if(null != writer){ try{ writer.close();}catch(Exception ex){} }
	}
    }

    private static java.util.List<String> getFileAsLines(File f) throws FileNotFoundException, IOException{
	List<String> result = new ArrayList<String>();
	BufferedReader in = null;
	try {
	    in = new BufferedReader(new FileReader(f));
	    String line = null;
	    // readLine strips line terminators; writeLinesToFile adds them back.
	    while(null != (line = in.readLine())){
		result.add(line);
	    }
	} finally {
	    if(null != in){ try{ in.close();}catch(Exception ex){} }
	}
	return result;
    }

}
