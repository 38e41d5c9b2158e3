package com.symeren.squatsscales;

class Config {
    // Turns on the catch blocks' exception logging.
    static boolean logging = true;
}
