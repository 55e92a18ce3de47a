package com.belrinor.bluetoothmesh.adk_low;

public class ConfigurationClient {
    ConfigurationClient() {
    }
}
