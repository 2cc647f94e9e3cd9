package com.renvavik.stub;

import java.util.Map;

/** A group of stand-in server actions; StubServer finds each group by class name. */
public interface Actions {
    void register(Map<String, Handler> on);
}
