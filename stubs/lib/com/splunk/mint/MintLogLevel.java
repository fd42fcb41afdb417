package com.splunk.mint;

/**
 * Stand-in for Splunk Mint (not served here): the level of a logged event.
 */
public enum MintLogLevel {
    Debug, Error, Info, Verbose, Warning
}
