package com.belrinor.bluetoothmesh.adk.data_model.dcd;

/**
 * Page 0 of a node's composition data, as far as it is kept: the feature bits.
 */
public class DeviceCompositionData {
    private static final int FEATURE_PROXY = 0x02;

    private final int features;

    public DeviceCompositionData(int features) {
        this.features = features;
    }

    public int getFeatures() {
        return features;
    }

    public boolean supportsProxy() {
        return (features & FEATURE_PROXY) != 0;
    }
}
