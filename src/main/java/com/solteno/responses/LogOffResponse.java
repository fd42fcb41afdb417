package com.solteno.responses;

/**
 * Log-off reply; only the outcome code is read.
 */
public class LogOffResponse extends LoginResponse
{

    public LogOffResponse() {
    }
}
