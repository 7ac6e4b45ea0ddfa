/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject: a Python module (got from
 * Python.getModule, whose functions callAttr calls by name in the python3 child) or the str() of a
 * value a call returned. See Python.java.
 */
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final String text;

    PyObject(Python python, String module, String text) {
        this.python = python;
        this.module = module;
        this.text = text;
    }

    public PyObject callAttr(String name, Object... args) {
        if (module == null) throw new UnsupportedOperationException("this stand-in calls attributes of modules only");
        return python.call(module, name, args);
    }

    @Override
    public String toString() {
        return text;
    }
}
