/*
 * Builds a PDS with a name, an age stored as a string and a decimal average, posts it through
 * NimPost with "JAVA", and prints the returned id.
 */
package com.mycompany;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimPost;
import com.brivedex.nimbus.PDS;

public class NimPostExample {

    public static void main(String[] args) throws NimException {
        PDS pds = new PDS();
        pds.put("name", "Donald Duck");
        pds.put("age", "60");
        pds.put("avg", 10.33);
        NimPost post = new NimPost("JAVA", pds);
        String id = post.send();
        System.out.println("ID=" + id);
    }
}
