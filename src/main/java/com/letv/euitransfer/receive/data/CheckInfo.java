/*
 * Pairs an integer state with a path; both fields are public and mutable.
 */
package com.letv.euitransfer.receive.data;

public class CheckInfo {
    public int state;
    public String path;
    public CheckInfo(int s, String p) {
        state = s;
        path = p;
    }
}
