/*
 * Handles the outcome of a Scene Store sent to one element. handleResult checks for an error
 * first, then the job's flags. An unacknowledged store reports success with no status, and an
 * acknowledged one parses the reply into a register status in handleResultForAcknowledged. A
 * SUCCESS status also refreshes the network's stored scenes for the element's node. timeout feeds
 * a TIMEOUT error into the same path, and cloneVisitable builds a new job with the same element,
 * group, callback, request and flags.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.SceneStatusCode;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.request.SceneStore;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.response.SceneRegisterStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.scene.SceneClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base.SceneControlElementJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.response.SceneRegisterStatusImpl;

/**
* Job that delivers Scene Store messages to element destination.
*
* @exclude
*/
public class SceneStoreElementJob extends SceneControlElementJobBase<SceneStore, SceneRegisterStatus> {

	@Override
	public void handleResult(SceneClientResponse response, ErrorType err) {
		if (err != null) {
			getCallback().error(getElement(), getGroup(), err);
		} else {
			// The flags decide whether a reply is awaited; with acknowledged off, the response
			// argument is not examined at all.
			if (getFlags().getAcknowledged()) {
				handleResultForAcknowledged(response);
			} else {
				getCallback().success(getElement(), getGroup(), null);
			}
		}
	}

	/**
	 * Reached only with no error and acknowledged flags set; a missing reply here is reported as
	 * an UNKNOWN error rather than as success.
	 */
	private void handleResultForAcknowledged(SceneClientResponse response) {
		if (response != null) {
			SceneRegisterStatusImpl status = new SceneRegisterStatusImpl(response.getData());

			// The scene cache changes only on SUCCESS, while the callback still receives
			// non-success statuses so their code can be inspected.
			if (status.getStatusCode() == SceneStatusCode.SUCCESS) {
				getGroup().getSubnetImpl().getNetworkImpl().updateScenes(getElement().getNodeImpl(), status.getScenes());
			}

			getCallback().success(getElement(), getGroup(), status);
		} else {
			getCallback().error(getElement(), getGroup(), new ErrorType(ErrorType.TYPE.UNKNOWN));
		}
	}

	@Override
	public void accept(FlowControlVisitor visitor) {
		visitor.getFunctionalityControlSceneVisitor().visit(this);
	}

	@Override
	public void timeout() {
		handleResult(null, new ErrorType(ErrorType.TYPE.TIMEOUT));
	}

	@Override
	public FlowControlVisitable cloneVisitable() {
		SceneStoreElementJob job = new SceneStoreElementJob();
		job.setElement(this.getElement());
		job.setGroup(this.getGroup());
		job.setCallback(this.getCallback());
		job.setRequest(this.getRequest());
		// Copying the flags keeps the clone on the same acknowledged or unacknowledged branch of
		// handleResult as this job.
		job.setFlags(this.getFlags());
		return job;
	}
}
