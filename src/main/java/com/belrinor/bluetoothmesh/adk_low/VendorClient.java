package com.belrinor.bluetoothmesh.adk_low;

public class VendorClient {
    VendorClient() {
    }
}
