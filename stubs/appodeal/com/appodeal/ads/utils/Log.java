// Stand-in for the Appodeal ad SDK (an ad service, not rebuilt here): the SDK's log levels.
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel {
        none, debug, verbose
    }
}
