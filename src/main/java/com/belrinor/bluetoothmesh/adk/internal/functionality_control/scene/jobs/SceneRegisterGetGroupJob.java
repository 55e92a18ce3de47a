/*
 * Handles replies to a Scene Register Get sent to a group address. Each reply, error or timeout
 * enters handleResult, which parses the response bytes into a register status, finds the replying
 * element in the group by source address, and reports to the handler. A SUCCESS status also
 * refreshes the network's stored scene list for that element's node. Flow control dispatches the
 * job through accept and can send it again through cloneVisitable.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.SceneStatusCode;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.request.SceneRegisterGet;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.response.SceneRegisterStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.scene.SceneClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.jobs.base.SceneGetGroupJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.response.SceneRegisterStatusImpl;

/**
* Job that delivers Scene Register Get messages to group destination.
*
* @exclude
*/
public class SceneRegisterGetGroupJob extends SceneGetGroupJobBase<SceneRegisterGet, SceneRegisterStatus> {

	/**
	 * A set error takes priority over any response. A null response with no error is reported as
	 * UNKNOWN, so each branch makes one handler call.
	 */
	@Override
	public void handleResult(SceneClientResponse response, ErrorType err) {
		if (err != null) {
			getHandler().error(getGroup(), err);
		} else if (response != null) {
			SceneRegisterStatus status = new SceneRegisterStatusImpl(response.getData());

			ElementImpl element = getGroup().findElementByAddress(response.getSrc());

			// Only a SUCCESS status updates the stored scenes, but the handler's success is called
			// for every parsed reply, so the status code must be checked by the receiver.
			if (status.getStatusCode() == SceneStatusCode.SUCCESS) {
				getGroup().getSubnetImpl().getNetworkImpl().updateScenes(element.getNodeImpl(), status.getScenes());
			} 

			getHandler().success(element, getGroup(), status);
		} else {
			getHandler().error(getGroup(), new ErrorType(ErrorType.TYPE.UNKNOWN));
		}
	}

	@Override
	public void accept(FlowControlVisitor visitor) {
		visitor.getFunctionalityControlSceneVisitor().visit(this);
	}

	@Override
	public void timeout() {
		// Timeout reuses handleResult with a TIMEOUT error, so it lands in the error branch and no
		// response is parsed.
		handleResult(null, new ErrorType(ErrorType.TYPE.TIMEOUT));
	}

	@Override
	public FlowControlVisitable cloneVisitable() {
		// The new job gets this job's group, handler and request, so a re-send targets the same
		// group and reports to the same handler.
		SceneRegisterGetGroupJob job = new SceneRegisterGetGroupJob();
		job.setGroup(this.getGroup());
		job.setHandler(this.getHandler());
		job.setRequest(getRequest());
		return job;
	}
}
