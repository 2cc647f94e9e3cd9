package com.renvavik.stub;

/** Thrown by a handler to answer {"ok":false,"error":...}. */
public class Fail extends Exception {
    public Fail(String error) {
        super(error);
    }
}
