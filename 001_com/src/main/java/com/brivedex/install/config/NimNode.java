/*
 * Models one configuration section: a name, ordered key/value attributes, child sections and an
 * operation, linked to its parent so a slash-separated path can be built. Static helpers split,
 * join, compare and subtract such paths, and lookups walk children by path elements. A node tree
 * loaded from an update file is applied to a target tree with updateNode, whose operation decides
 * whether attributes are inserted, overwritten, deleted or replaced, or a whole section is
 * removed. Only insert recurses into the update node's children, creating missing target sections
 * on the way.
 */
package com.brivedex.install.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NimNode {
    /**
     * Insertion order is kept, so attributes are written back in the order they were read.
     */
    private LinkedHashMap<String,String> attributes;
    private List<NimNode> childNodes;
    /**
     * Cached result of getPath; the empty string means it has not been computed yet.
     */
    private String path;
    public enum Operation {
       insert, overwrite, delete, clear, edit
    }
    /**
     * Default when no operation word follows a section's tag.
     */
    private Operation operation =Operation.insert;
    private NimNode parent;
    private String name;

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Built once from the parent chain and cached: a node "db" under "app" under root "cfg" gets
     * "cfg/app/db".
     */
    public String getPath(){
        if (!path.equals("")) return path;
        if (parent!=null) {
           path = parent.getPath() + "/"+ name;
            return path;
        }
        path = name;
        return path;
    }
     public String getName(){
        return name;
    }

    /**
     * Joins with the separator between elements only: {"a","b"} and "/" give "a/b".
     */
    public static String join(String[] strings, String separator) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < strings.length; i++) {
          if(i != 0) sb.append(separator);
          sb.append(strings[i]);
        }
        return sb.toString();
      }


    // gets the node of the path, except of the last element
    public NimNode getNodeParent(String nodePath){

        // Drops the last element and looks up the rest, so "cfg/app/db" searches for "cfg/app".
        String[] pathStrings = nodePath.split("/");
        String[] parentPathStrings = new String[pathStrings.length-1];
        for (int i=0;i < parentPathStrings.length;i++){
            parentPathStrings[i] = pathStrings[i];
        }
        return getFirstNode(join(parentPathStrings, "/"));
    }
    /**
     * The first element is compared with this node's name only when it is the sole element;
     * otherwise matching starts with the children against the second element.
     */
    public NimNode getFirstNode(String path){
        String[] pathStrings = path.split("/");
        if ((pathStrings.length==1 ) && (name.equals(pathStrings[0]))) {
           return this;
        }
        else{
             List<NimNode> nList = getNodes(pathStrings);
            if (nList.size()>0) return nList.get(0);
        }
        return null;
    }
    public NimNode getFirstNode(String[] pathStrings){
        if ((pathStrings.length==1 ) && (name.equals(pathStrings[0]))) {
           return this;
        }
        else {
            List<NimNode> nList = getNodes(pathStrings);
            if (nList.size() > 0) return nList.get(0);
        }
        return null;
    }
    public NimNode getNode(String[] pathStrings){
        if ((pathStrings.length==1 ) && (name.equals(pathStrings[0]))) {
           return this;
        }
         else {
            List<NimNode> nList = getNodes(pathStrings);
            if (nList.size() > 0) return nList.get(0);
        }
        return null;
    }

    /**
     * "a/b/c" gives "a/b"; a path with one element is returned unchanged, which is what ends the
     * loop in addNode.
     */
    public static String removeLast(String path){
        String result = "" ;
        String[] pathStrings = path.split("/");
        if (pathStrings.length >1){
            String[] resultStrings = new String[pathStrings.length-1];
            for (int i=0;i<resultStrings.length;i++){
                resultStrings[i] = pathStrings[i];
            }
            result = join(resultStrings, "/");
        }
        else result = pathStrings[0];
        return result;
    }
    
    /**
     * Trims trailing elements until an existing node is found, then creates each missing level
     * beneath it; with only "cfg/app" present, "cfg/app/db/pool" creates db and pool and returns
     * pool. A fully existing path creates nothing and returns that node, and no match at all
     * returns null.
     */
    public NimNode addNode(String path) throws Exception{
        String p = path;
        NimNode nodeToInsertInto = getFirstNode(p);
        while ((nodeToInsertInto==null) && (p.contains("/"))){
            p= removeLast(p);
            nodeToInsertInto=getFirstNode(p);
        }
        if (nodeToInsertInto!=null){
            String[] newPathStrings = subtractPath(path, nodeToInsertInto.getPath());
            for (String newNodeName : newPathStrings ){
                NimNode newNode = new NimNode(nodeToInsertInto, newNodeName);
                nodeToInsertInto.addNode(newNode);
                nodeToInsertInto = newNode;
            }
            return nodeToInsertInto;
        }
        else return null;
    }

    public NimNode(NimNode parent, String name){
        this.parent = parent;
        this.name = name;
        this.attributes = new LinkedHashMap<>();
        this.childNodes = new ArrayList<>();
        path = "";
    }

    /**
     * Appends without checking for a same-named child; the child's parent link is the one given to
     * its constructor, and getPath follows that link.
     */
    public void addNode(NimNode value){
        this.childNodes.add(value);
    }
    public List<NimNode> getChildren(){
        // Returns a copy, so adding to or removing from the list does not change this node.
        return new ArrayList<>(childNodes);
    }
    public void getAttributesKeyValueStrings(StringBuilder sb, String indentation){
        for (Map.Entry<String, String> attribute : attributes.entrySet()){
            sb.append(indentation + attribute.getKey() + " = " + attribute.getValue()+"\n");
        }
    }

    public void addAttribute(String key, String value){
        attributes.put(key, value);
    }

    /**
     * Keeps an existing value, unlike addAttribute, which replaces it.
     */
    public void addNewAttribute(String key, String value){
        if (!attributes.containsKey(key)) attributes.put(key, value);
    }

    /**
     * Splits at the first '=', so "url = a=b" gives key "url" and value "a=b".
     */
    public void addAttribute(String keyvalue) throws Exception{
        int position = keyvalue.indexOf("=");
        if (position==-1) throw new Exception("Config error: " + keyvalue +"; missing '='");
        else attributes.put(keyvalue.substring(0,position).trim(), keyvalue.substring(position+1).trim());
    }

    public Map<String, String> getAttributes(){
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * valueOf needs the exact lower-case constant name, so "Overwrite" or null leaves the current
     * operation in place.
     */
    public void setOperation(String operationString) {
        try {
            this.operation = Operation.valueOf(operationString);
        }
        catch(IllegalArgumentException ex){

        }
        catch(NullPointerException npe){

        }
    }

    public void deleteAttributes(Set<String> keysToDelete) {
        for (String key :keysToDelete) {
            if (attributes.containsKey(key))
                attributes.remove(key);
        }
    }

    public void insertAttributes(Map<String, String> itemsToInsert){
        for (Map.Entry<String, String> item :itemsToInsert.entrySet()) {
            if (!attributes.containsKey(item.getKey()))
                attributes.put(item.getKey(), item.getValue());
        }
    }

    public void deleteAttributes() {
        attributes.clear();
    }

    /**
     * Replaces only keys already present; the private overwrite used by updateNode also adds new
     * ones.
     */
    public void overwriteAttributes(Map<String, String> itemsToOverwrite){
        for (Map.Entry<String, String> item :itemsToOverwrite.entrySet()) {
            if (attributes.containsKey(item.getKey()))
                attributes.put(item.getKey(), item.getValue());
        }

    }

    /**
     * This node describes a change and topNode is the tree it changes. The path comparison also
     * requires the root names to agree, which lookups of multi-element paths skip. The edit
     * operation has no case here, so it changes nothing.
     */
    public void updateNode(NimNode topNode) throws IllegalArgumentException {
        NimNode target = getTarget(topNode);
        NimNode targetParent=null;
        if (target!=null) targetParent = target.parent;
            if ((target!=null) && (getPath().equals(target.getPath()))) {
            switch (operation) {
                case delete:
                    delete(target, targetParent);
                    break;
                case clear:
                    clear(target, targetParent);
                    break;
                case insert:
                    insert(topNode, target);
                    break;
                case overwrite:
                    overwrite(target);
                    break;
            }
        } else throw new IllegalArgumentException("paths do not match");
    }

    private NimNode getTarget(NimNode topNode) {
        NimNode target = topNode.getFirstNode(getPath());
        // A missing target is created unless the operation is clear with no attributes, which
        // would remove the section; only one level is created, so without an existing parent
        // target stays null and updateNode throws.
        if ((target==null) &&(((operation!=Operation.clear)) || ((operation==Operation.clear) &&(attributes.size()>0)))) {
            // create target with parent as target's parent
            NimNode parent = topNode.getNodeParent(getPath());
            if (parent!=null) {
                target = new NimNode(parent, name);
                parent.addNode(target);
            }
        }
        return target;
    }

    private void overwrite(NimNode target) {
        // overwrites all existing values and adds all new values
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
                target.attributes.put(entry.getKey(),entry.getValue());
        }
    }

    /**
     * No attributes means remove the whole section from its parent; otherwise the target keeps
     * exactly this node's attributes.
     */
    private void clear(NimNode target, NimNode targetParent) {
        if (attributes.size()==0) {
            // clears the entire node
            targetParent.remove(target);
        } else {
            // adds all new values and clears all others
            target.attributes.clear();
            Iterator itSourceAttributes = attributes.entrySet().iterator();
            while (itSourceAttributes.hasNext()) {
                Map.Entry s = (Map.Entry) itSourceAttributes.next();
                String key = (String) s.getKey();
                String value = (String) s.getValue();
                target.addNewAttribute(key, value);
            }
        }
    }

    /**
     * Only keys are used; the values given in the update are ignored.
     */
    private void delete(NimNode target, NimNode targetParent) {
        boolean result = false;
        for (String key : attributes.keySet()){
            target.attributes.remove(key);
        }
    }

    private boolean remove( NimNode target) {
        return this.childNodes.remove(target);
    }

    /**
     * Existing values in the target win. Each child update gets a matching target section created
     * if absent and is then applied through updateNode, using that child's own operation.
     */
    private void insert(NimNode topNode, NimNode target) {
        // add missing keys and values

        Iterator itSourceAttributes = attributes.entrySet().iterator();
        while (itSourceAttributes.hasNext()) {
            Map.Entry s = (Map.Entry) itSourceAttributes.next();
            String key = (String) s.getKey();
            String value = (String) s.getValue();
            target.addNewAttribute(key, value);
        }

        // recurse through the sectionUpdater nodes
        for (NimNode sectionUpdaterNode : childNodes) {
            String childNodeName = sectionUpdaterNode.name;
            NimNode childNode = target.getChild(childNodeName);
            if (childNode==null ) {
                childNode = new NimNode(target, childNodeName);
                target.addNode(childNode);
            }
            sectionUpdaterNode.updateNode(topNode);
        }
    }
    public boolean hasChild (String name){
        for (NimNode node : childNodes) {
            if (node.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
    public NimNode getChild (String name){
        for (NimNode node : childNodes) {
            if (node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Collects matches under every child with the wanted name in child order, so getFirstNode
     * returns the first one found depth-first.
     */
    public List<NimNode> getNodes(String[] pathStrings){
        List<NimNode> result = new ArrayList<>();
        if ((pathStrings.length>1)) {
            for (NimNode node : childNodes) {
                if (node.getName().equals(pathStrings[1])){
                    String[] newPathStrings = new String[pathStrings.length -1];
                    for (int i=1;i<pathStrings.length;i++){
                        newPathStrings[i-1] =pathStrings[i];
                    }
                    NimNode matchingNode = node.getNode(newPathStrings);
                    if (matchingNode!=null)
                        result.add(matchingNode);
                }
            }
        }
        return result;
    }
     public List<NimNode> getNodes(String path){
        String[] pathStrings = path.split("/");
        return getNodes(pathStrings);
   }
    /**
     * Returns the longer path's elements after the shared prefix, with "longer" judged by
     * character count: "cfg/app/db/pool" and "cfg/app" give {"db","pool"}; no shared first element
     * gives an empty array.
     */
    public static String[] subtractPath(String path1,String path2){

        String[] shorterPathStrings = path1.length()<path2.length()?path1.split("/"): path2.split("/");
        String[] longerPathStrings = path1.length()<path2.length()?path2.split("/"): path1.split("/");

        int commonLength = getCommonLength(shorterPathStrings, longerPathStrings);
        if (commonLength!= 0) {
            String[] result = new String[longerPathStrings.length - commonLength];
            int j=0;
            for (int i=commonLength; i<longerPathStrings.length;i++){
              result[j++] =longerPathStrings[i];
            }
            return result;
        }
        return new String[0];
    }
    public static int getCommonLength(String path1, String path2){
        return getCommonLength(path1.split("/"), path2.split("/"));
    }
     /**
      * Shared leading elements: "cfg/app/db" and "cfg/app/log" give {"cfg","app"}.
      */
     public static String[] intersectPath(String path1,String path2){

        String[] path1Strings = path1.split("/");
        String[] path2Strings = path2.split("/");

        int commonLength = getCommonLength(path1Strings, path2Strings);
        if (commonLength < 0)
            commonLength = 0;
        
        String[] result = new String[commonLength];
        if (commonLength > 0) {
            for (int i=0; i < commonLength;i++){
                result[i] =path1Strings[i];
            }
        }
        return result;
    }
     /* returns the number of leading path elements both paths share */
    public static int getCommonLength(String[] path1Strings, String[] path2Strings){
        int i=0;
        String[] shorterPathStrings = path1Strings.length<path2Strings.length?path1Strings: path2Strings;
        String[] longerPathStrings = path1Strings.length<path2Strings.length?path2Strings: path1Strings;

        for (String s :shorterPathStrings) {
            if (s.equals(longerPathStrings[i]))
                i++;
            else break;
        }
        return i;
    }
    /* returns existing node with the longest mapping to path*/
    public NimNode getTopExistingNode(String path){
        return getTopExistingNode(path.split("/"));
    }

    /**
     * Drops trailing elements until a node is found, giving the deepest existing node on the path,
     * or null when not even the first element matches.
     */
    private NimNode getTopExistingNode(String[] pathArray) {
        NimNode result = getFirstNode(pathArray);
        if (result==null && pathArray.length>1){
           String[] newPathArray = new String[pathArray.length-1];
           for (int i=0;i<newPathArray.length;i++){
               newPathArray[i] = pathArray[i];
           }
           result = getTopExistingNode(newPathArray);
        }
        return result;
    }

}
