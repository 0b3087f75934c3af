package com.lorsalix.myreader.support;

/**
 * A thread that carries a name, for the app's background jobs.
 */
public class NamedThread extends Thread {
    public NamedThread(String name) {
        super(name);
    }
}
