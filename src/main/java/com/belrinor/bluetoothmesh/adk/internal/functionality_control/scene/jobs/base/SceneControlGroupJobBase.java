/*
 * Adds acknowledgement flags to the group scene job; they stay null until setFlags runs.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base;

/**
 * A scene message that changes state, acknowledged or not.
 */
public abstract class SceneControlGroupJobBase<Req, Resp> extends SceneGetGroupJobBase<Req, Resp> {
    private Flags flags;

    public Flags getFlags() {
        return flags;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    /**
     * Immutable: acknowledged is fixed when the flags are built.
     */
    public static class Flags {
        private final boolean acknowledged;

        public Flags(boolean acknowledged) {
            this.acknowledged = acknowledged;
        }

        public boolean getAcknowledged() {
            return acknowledged;
        }
    }
}
