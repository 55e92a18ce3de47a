package com.belrinor.bluetoothmesh.adk.internal.flow_control;

import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneRegisterGetGroupJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneStoreElementJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneStoreGroupJob;

/**
 * Starts each kind of job.
 */
public interface FlowControlVisitor {
    SceneVisitor getFunctionalityControlSceneVisitor();

    interface SceneVisitor {
        void visit(SceneRegisterGetGroupJob job);

        void visit(SceneStoreElementJob job);

        void visit(SceneStoreGroupJob job);
    }
}
