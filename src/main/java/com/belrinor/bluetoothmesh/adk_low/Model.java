package com.belrinor.bluetoothmesh.adk_low;

/**
 * A model of an element of the local node, as the native calls name it.
 */
public class Model {
    private final int elementIndex;
    private final int vendorId;
    private final int modelId;

    public Model(int elementIndex, int vendorId, int modelId) {
        this.elementIndex = elementIndex;
        this.vendorId = vendorId;
        this.modelId = modelId;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getModelId() {
        return modelId;
    }
}
