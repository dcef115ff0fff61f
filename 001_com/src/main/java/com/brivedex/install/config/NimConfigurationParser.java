/*
 * Turns an indented, tag-delimited text format into a tree of NimNode sections, and writes such a
 * tree back out as text. loadNimConfigurationString reads every top-level section into the given
 * parent, and parseNimConfigurationString recurses once per nested section. The methods share one
 * cursor (content, offset, currentLine) that getTag and getOperationString also advance, so each
 * call consumes text for the next. getNimConfiguration uses none of that state and only walks the
 * tree.
 */
package com.brivedex.install.config;

import java.util.List;

public class NimConfigurationParser {
    /**
     * Input text being parsed; offset is the index of the next unread character and currentLine
     * counts newlines consumed so far, used only in error messages.
     */
    private String content = "";
    private int offset;
    private int currentLine;
    private static String indentationOffset = "    ";

    public String getNimConfiguration(NimNode parentNode) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The given root's own name is never written, only its attributes and the sections beneath
        // it, starting with no indentation.
        toNimConfigString(parentNode, sb, "");
        return sb.toString();
    }

    public void loadNimConfigurationString(NimNode parentNode, String configurationString) throws Exception {
        offset = 0;
        currentLine = 0;

        content = configurationString;
        // Carriage returns and tabs become spaces, so a CRLF line end acts as a space before the
        // newline and only '\n' ends an attribute line.
        content = content.replaceAll("(\r)|(\t)", " ");

        int position = -1;
        // Text outside any section is skipped; each '<' found here opens a top-level section, and
        // the nested parse leaves offset just past its closing tag.
        while ((position = content.indexOf('<', offset)) >= 0) {
            offset = position + 1;
            parseNimConfigurationString(parentNode, getTag());
        }

        if (parentNode==null) {
            throw new Exception ("No < in the config file");
        }
    }

    private void toNimConfigString(NimNode node, StringBuilder sb, String indentation) throws Exception {
        // Attributes come before child sections, and the node's operation is not written; a child
        // "db" holding "host = x" yields "<db>", then "    host = x", then "</db>".
        node.getAttributesKeyValueStrings(sb, indentation);
        List<NimNode> children = node.getChildren();
        for (NimNode child : children) {
            String tagString = child.getName()+">\n";
            sb.append(indentation + "<" + tagString) ;
            toNimConfigString(child, sb, indentation + indentationOffset);
            sb.append(indentation +"</" + tagString) ;
        }
    }

    private NimNode parseNimConfigurationString(NimNode parentNode, String sectionName) throws Exception {
        boolean insideAttributeString = false;
        String keyvalue = "";

        // The rest of the opening tag's line is the operation, e.g. "<db> overwrite" gives
        // "overwrite"; a word that is not an Operation name leaves insert.
        String operationString = getOperationString();
        NimNode result = null;
        boolean keyValueStringBeingParsed = false;


        NimNode node = new NimNode(parentNode, sectionName) ;
        node.setOperation(operationString);

        // insideAttributeString is set by any non-space character and cleared only by a newline,
        // so '<' is read as a tag only when nothing but spaces precede it on its line; in
        // "a=b</x>" the "</x>" stays part of the value.
        while (offset < content.length()) {
            char c = content.charAt(offset++);
            if (c=='\n') currentLine++;

            switch (c){
                case '\n':
                    // A newline commits the pending pair, which addAttribute splits at '='; lines
                    // holding only spaces add nothing.
                    if (keyValueStringBeingParsed) {
                        node.addAttribute(keyvalue);
                        keyValueStringBeingParsed = false;
                        keyvalue = "";
                    }
                    insideAttributeString = false;
                    break;
                case ' ':
                    // Spaces before a line's first other character are dropped; inner spaces are
                    // kept, and addAttribute trims the key and value.
                    if (insideAttributeString) {
                        keyvalue = keyvalue + c;
                    }
                    break;
                case '<':
                    if (insideAttributeString) {
                        keyvalue = keyvalue + '<';
                    }
                    else {
                        String tag = getTag();
                        if (tag.startsWith("/")) {
                            tag = tag.substring(1);
                            // A section is attached to its parent only when its matching closing
                            // tag is read. A section still open at the end of input is an error.
                            if (tag.equals(sectionName)) {
                                parentNode.addNode(node);
                                result = parentNode;
                                return result;
                            } else {
                                throw new Exception("Config error at line " + currentLine + "</" + tag);
                            }
                        } else {
                        // The nested call returns only after that section's closing tag, having
                        // attached the child to node, so this loop resumes after it.
                        parseNimConfigurationString(node, tag);
                        }
                    }
                    break;
                default:
                    insideAttributeString=true;
                    if (!keyValueStringBeingParsed) {
                        keyvalue="";
                        keyValueStringBeingParsed = true;
                    }
                    keyvalue = keyvalue + c;
            }

        }
        // result is set only just before returning at the matching closing tag, so reaching here
        // means input ended with the section open.
        if (result == null) {
            throw new Exception("Config error at line " + currentLine + " <" + sectionName + "> not closed");
        }
        return result;
    }

    private String getTag() throws Exception {
        String tag = "";
        // Determine closing tag location.
        int position = content.indexOf('>', offset);
        // With no '>' left the tag is empty and offset does not move.
        if (position >= 0) {
            tag = content.substring(offset, position);
            offset = position + 1;
        }
        return tag;
    }
    private String getOperationString() throws Exception {
        String operation = "";
        // Determine end of line location.
        int position = content.indexOf('\n', offset);
        // If no newline follows, the operation is empty and offset does not move.
        if (position >= 0) {
            operation = content.substring(offset, position);
            offset = position + 1;
            currentLine++;
        }
        return operation.trim();
    }

}
