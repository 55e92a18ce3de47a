package com.belrinor.bluetoothmesh.adk.internal.flow_control;

import android.os.Handler;
import android.os.Looper;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeJobStart;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.ConfigurationClient;
import com.belrinor.bluetoothmesh.adk_low.ConfigurationClientCallback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The queue of a network's jobs, run one at a time on the main thread, where the stack runs: each
 * job is visited to start it and ends with its answer, or with its timeout after JOB_TIMEOUT_MS.
 */
public class FlowControl implements FlowControlVisitor, ConfigurationClientCallback {
    static final long JOB_TIMEOUT_MS = 10_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deque<FlowControlVisitable> queue = new ArrayDeque<>();
    private FlowControlVisitable current;
    private final Runnable timeout = () -> {
        current.timeout();
        next();
    };

    public void enqueueJob(FlowControlVisitable job) {
        handler.post(() -> {
            queue.add(job);
            if (current == null) {
                next();
            }
        });
    }

    /**
     * Starts the next job, if any; the one running before has ended.
     */
    private void next() {
        handler.removeCallbacks(timeout);
        current = queue.poll();
        if (current != null) {
            handler.postDelayed(timeout, JOB_TIMEOUT_MS);
            current.accept(this);
        }
    }

    /**
     * No scene job reaches the flow control: nothing in the app sends scene messages.
     */
    @Override
    public SceneVisitor getFunctionalityControlSceneVisitor() {
        return null;
    }

    /**
     * The container's jobs run next, in their order; the container tells when all have ended.
     */
    @Override
    public void visit(CompositeJobStart<?, ?, ?> job) {
        List<? extends FlowControlVisitable> jobs = job.getJobsContainer().getJobs();
        for (int i = jobs.size() - 1; i >= 0; i--) {
            queue.addFirst(jobs.get(i));
        }
        next();
    }

    @Override
    public void visit(ConfigurationJob job) {
        if (job.getRequest() == null) {
            job.succeed();
            next();
            return;
        }
        ConfigurationClient client = BluetoothMeshImpl.getInstance().getMesh().getConfigurationClient();
        try {
            client.setCallback(this);
            client.mesh_config_client_send(job.getNetKeyIndex(), job.getNode().getPrimaryElementAddress(), job.getRequest());
        } catch (ApiException e) {
            job.fail(new ErrorType(e));
            next();
        }
    }

    @Override
    public void status(int source, byte[] message) {
        if (current instanceof ConfigurationJob && ((ConfigurationJob) current).answered(source, message)) {
            next();
        }
    }
}
