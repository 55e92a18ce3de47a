package com.belrinor.bluetoothmesh.adk.node_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;

public interface NodeControlCallback {
    void succeed();

    void error(ErrorType errorType);
}
