/*
 * Double dispatch for flow-control jobs: a job's accept picks the visit overload for its own type.
 * Scene jobs use the nested SceneVisitor, reached through getFunctionalityControlSceneVisitor.
 */
package com.belrinor.bluetoothmesh.adk.internal.flow_control;

import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeJobStart;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneRegisterGetGroupJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneStoreElementJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.SceneStoreGroupJob;

/**
 * Starts each kind of job.
 */
public interface FlowControlVisitor {
    /**
     * FlowControl returns null here, so scene jobs have no visitor there.
     */
    SceneVisitor getFunctionalityControlSceneVisitor();

    void visit(CompositeJobStart<?, ?, ?> job);

    void visit(ConfigurationJob job);

    interface SceneVisitor {
        void visit(SceneRegisterGetGroupJob job);

        void visit(SceneStoreElementJob job);

        void visit(SceneStoreGroupJob job);
    }
}
