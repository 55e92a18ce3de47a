package com.belrinor.bluetoothmesh.adk_low;

/**
 * Proxy filter status of a proxy connection.
 */
public class FilterStatusResult {
}
