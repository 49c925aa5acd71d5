package com.garvevik.doorknocking;

// Where tracks are played from.
public enum SourceType {
    STREAM
}
