// Stand-in for the maker's licence issuer, which we do not have. It refuses every request: it
// issues no licence and makes no key, so each licence check of the actions stays in force.
package com.brivedex.install.license;

public class Otp {

    /**
     * Refuses the request: always returns null (no licence).
     */
    public static String generateLicense(String product, String info, String ipList, int number, int days) {
        System.out.println("Licence issuer stand-in: refused " + product + " for " + ipList);
        return null;
    }
}
