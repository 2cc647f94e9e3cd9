package com.renvavik.stub;

/** Stand-in server: thrown by a handler to answer {"ok":false,"error":...}. */
public class Fail extends Exception {
    public Fail(String error) {
        super(error);
    }
}
