/*
 * Native buffer-pool functions behind Pool; the three init functions report failure by
 * ApiException, while the three queries return an int.
 */
package com.belrinor.bluetoothmesh.adk_low;

class PoolNative {
    static native int bg_pool_object_max();

    static native void bg_pool_init(int objects) throws ApiException;

    static native int bg_pool_object_bgbuf();

    static native int bg_pool_bgbuf_sz();

    static native void bg_pool_init_pool(int object, int size, int count, int flags) throws ApiException;

    static native void bgbuf_init() throws ApiException;
}
