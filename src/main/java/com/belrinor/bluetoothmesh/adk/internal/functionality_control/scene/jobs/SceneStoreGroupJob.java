/*
 * Handles the outcome of a Scene Store sent to a group address, reporting through a group handler.
 * handleResult passes errors to the handler, and for unacknowledged stores it reports success with
 * neither an element nor a status. For acknowledged stores each reply is parsed and its sender is
 * looked up in the group by source address. The network's stored scenes for that sender's node are
 * refreshed when the status is SUCCESS, and the handler then gets the element and the status.
 * timeout and cloneVisitable route timeouts and re-sends through the same logic.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.SceneStatusCode;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.request.SceneStore;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.response.SceneRegisterStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.scene.SceneClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base.SceneControlGroupJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.response.SceneRegisterStatusImpl;

/**
* Job that delivers Scene Store messages to group destination.
*
* @exclude
*/
public class SceneStoreGroupJob extends SceneControlGroupJobBase<SceneStore, SceneRegisterStatus> {

	@Override
	public void handleResult(SceneClientResponse response, ErrorType err) {
		if (err != null) {
			getHandler().error(getGroup(), err);
		} else {
			if (getFlags().getAcknowledged()) {
				handleResultForAcknowledged(response);
			} else {
				// No reply is expected here, so there is no replying element to name; both element
				// and status are passed as null.
				getHandler().success(null, getGroup(), null);
			}
		}
	}

	private void handleResultForAcknowledged(SceneClientResponse response) {
		if (response != null) {
			SceneRegisterStatusImpl status = new SceneRegisterStatusImpl(response.getData());

			// Replies to a group can come from any member, so the source address decides which
			// element and node the status belongs to.
			ElementImpl element = getGroup().findElementByAddress(response.getSrc());

			if (status.getStatusCode() == SceneStatusCode.SUCCESS) {
				getGroup().getSubnetImpl().getNetworkImpl().updateScenes(element.getNodeImpl(), status.getScenes());
			}

			getHandler().success(element, getGroup(), status);
		} else {
			// A null response without an error is turned into an UNKNOWN error instead of a
			// success.
			getHandler().error(getGroup(), new ErrorType(ErrorType.TYPE.UNKNOWN));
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
		SceneStoreGroupJob job = new SceneStoreGroupJob();
		job.setGroup(this.getGroup());
		job.setHandler(this.getHandler());
		job.setRequest(getRequest());
		// Flags are carried over so the clone takes the same acknowledged or unacknowledged
		// branch.
		job.setFlags(this.getFlags());
		return job;
	}
}
