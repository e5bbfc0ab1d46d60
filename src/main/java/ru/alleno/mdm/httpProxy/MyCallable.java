package ru.alleno.mdm.httpProxy;

interface MyCallable<I, O> {
    O onResultReceived(I input);
}
