/*
 * Splits an address string shaped like "user@host#port,host#port" into two parallel lists, one of
 * hosts and one of ports, with matching indexes. The parse method fills the lists and only appends
 * to them, so calling it again adds to the earlier results.
 */
package com.valrinex.util;

import java.util.ArrayList;

public class AddressListParser {
    private String addr;
    private ArrayList<String> hostArray = new ArrayList<String>();
    private ArrayList<String> portArray = new ArrayList<String>();

    public AddressListParser(String addr) {
        this.addr = addr;
    }

    public String getAddr() {
        return addr;
    }

    public ArrayList<String> getHostArray() {
        return hostArray;
    }

    public ArrayList<String> getPortArray() {
        return portArray;
    }

    public void parse() {
        // With no '@' the method returns at once and both lists stay as they were.
        int atIndex = addr.indexOf('@');
        if (atIndex < 0) {
            return;
        }
        // remove 'user@'
        String addrs = addr.substring(atIndex + 1);
        String[] addrArray = addrs.split(",");
        for (String ad : addrArray) {
            String[] pairs = ad.split("#");
            // Keeps only entries that split into exactly two parts, so for "u@h1#80,bad,h2#81" the
            // hosts are [h1, h2] and the ports are [80, 81]. Ports stay unvalidated strings.
            if (pairs.length == 2) {
                hostArray.add(pairs[0]);
                portArray.add(pairs[1]);
            }
        }
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setHostArray(ArrayList<String> hostArray) {
        this.hostArray = hostArray;
    }

    public void setPortArray(ArrayList<String> portArray) {
        this.portArray = portArray;
    }

}
