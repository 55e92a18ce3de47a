/*
 * Thin wrapper over PoolNative in which each method passes its arguments straight through and
 * returns the native result. Call order and value ranges are therefore whatever the native stack
 * requires, and the three init methods report failure as ApiException.
 */
package com.belrinor.bluetoothmesh.adk_low;

/**
 * Buffer pools of the native stack.
 */
public class Pool {
    Pool() {
    }

    public int bg_pool_object_max() {
        return PoolNative.bg_pool_object_max();
    }

    public void bg_pool_init(int objects) throws ApiException {
        PoolNative.bg_pool_init(objects);
    }

    public int bg_pool_object_bgbuf() {
        return PoolNative.bg_pool_object_bgbuf();
    }

    public int bg_pool_bgbuf_sz() {
        return PoolNative.bg_pool_bgbuf_sz();
    }

    public void bg_pool_init_pool(int object, int size, int count, int flags) throws ApiException {
        PoolNative.bg_pool_init_pool(object, size, count, flags);
    }

    public void bgbuf_init() throws ApiException {
        PoolNative.bgbuf_init();
    }
}
