package com.nortebex.util;

// Marks errors raised by the client itself, which need no resynchronisation with the server
public interface ClientException {
}
