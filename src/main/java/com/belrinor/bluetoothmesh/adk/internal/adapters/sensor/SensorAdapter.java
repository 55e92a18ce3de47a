/*
 * Sends sensor client requests from higher layers through one lazily created low-level sensor
 * client, and routes the messages it delivers back to registered callbacks. Each outgoing get or
 * acknowledged set is registered in a unicast or multicast list before sending. If sending throws,
 * the entry is removed and the ApiException is passed to the callback. Every incoming message
 * becomes a response offered to all four lists: a unicast entry is answered once and dropped,
 * while multicast, element and group notification entries stay registered until a handler is
 * removed. Notifications subscribe the model first and unsubscribe once no notification entry uses
 * that model.
 */
package com.belrinor.bluetoothmesh.adk.internal.adapters.sensor;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorElementPublicationHandler;
import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorGroupPublicationHandler;
import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorMessageFlags;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlGroupHandlerPrivate;
import com.belrinor.bluetoothmesh.adk.internal.util.ApiExceptionThrowingRunnable;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk.internal.util.MainThreadRunner;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.Model;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;
import com.belrinor.bluetoothmesh.adk_low.SensorClient;
import com.belrinor.bluetoothmesh.adk_low.Stack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is adapter class for SensorClient class.
 */
public class SensorAdapter implements SensorCallback {

    private static String TAG = "SensorAdapter";

    /**
     * Created eagerly when the class loads; setInstance can replace it, and every caller of
     * getInstance then sees the replacement.
     */
    private static SensorAdapter sensorAdapter = new SensorAdapter();
    /**
     * Static, so it is shared by every adapter instance. It is set only after initialisation
     * succeeds, and getSensorClient creates it on first use.
     */
    private static SensorClient sensorClient = null;

    /**
     * collection for single request callbacks (messages where only single response is expected)
     */
    final List<SensorAdapterValue> unicastCallbacks = Collections.synchronizedList(new ArrayList<SensorAdapterValue>());
    /**
     * collection for multicast request callbacks (messages where multiple responses are expected (group request))
     */
    final List<SensorAdapterValue> multicastCallbacks = Collections.synchronizedList(new ArrayList<SensorAdapterValue>());
    /**
     * collection for element notification callbacks. One model can receive many notifications from multiple different devices. This list is checked when need to unsubcribe
     * from the model. Unsubscribe cannot be performed if there are any listeners.
     */
    final List<SensorAdapterValue> elementNotificationCallbacks = Collections.synchronizedList(new ArrayList<SensorAdapterValue>());
    /**
     * collection for group notification callbacks. Every time group is assigned to the model one subscription in mesh sdk is created. When group is not needed anymore (group
     * removed) the assigned model should be unsubscribed from it.
     */
    final List<SensorAdapterValue> groupNotificationCallbacks = Collections.synchronizedList(new ArrayList<SensorAdapterValue>());

    private SensorAdapter(){
    }

    public static SensorAdapter getInstance() {
        return sensorAdapter;
    }

    public static void setInstance(SensorAdapter sensorAdapter) {
        SensorAdapter.sensorAdapter = sensorAdapter;
    }

    /**
     * Returns a new runner on every call; no runner is cached between subscribe and unsubscribe
     * calls.
     */
    MainThreadRunner getMainThreadRunner() {
        return new MainThreadRunner();
    }

    /**
     * Looks the stack up through the mesh singleton on each call rather than holding it, so
     * subscription calls use whatever mesh is current at that moment.
     */
    Stack getStack(){
        return BluetoothMeshImpl.getInstance().getMesh().getStack();
    }

    /**
     * Synchronized so that two threads arriving while the field is null cannot both create and
     * initialise a client. An ApiException from initialisation propagates to the sender, which
     * reports it as a send failure.
     */
    synchronized SensorClient getSensorClient() throws ApiException {
        if ( sensorClient == null ){
            initSensorClient();
        }
        return sensorClient;
    }

    /**
     * Creates the client with this adapter as its callback and initialises it. Each call that
     * initialises replaces the client shared by all instances, because the field is static; a
     * client whose init throws is not kept.
     */
    public synchronized void initSensorClient () throws ApiException {
        SensorClient client = BluetoothMeshImpl.getInstance().getMesh().createSensorClient(this);
        client.mesh_sensor_client_init();
        sensorClient = client;
    }

    /**
     * Cancels only the first element notification entry registered with this exact handler
     * instance (reference comparison). The callback gets a TASK_CANCELED error and a null
     * response.
     */
    public synchronized void removeHandler(SensorElementPublicationHandler handler){
        for (SensorAdapterValue val : elementNotificationCallbacks) {
            if ( val.request.getElementPublicationHandler() == handler ){
                val.callback.result(val.getRequest(), null, new ErrorType(ErrorType.TYPE.TASK_CANCELED) );
                // Removal must come before isModelNotUsed, otherwise the entry being removed would
                // still count as a user of the model and the unsubscribe would never happen.
                elementNotificationCallbacks.remove(val);

                if ( isModelNotUsed(val.request.getModel()) ){
                    // unsubscribe from model only when there is no other listener attached to this model (one model can have many notifications from multiple different nodes)
                    unsubscribe(val.request.getModel(), val.request.getServerAddress(), null);
                }
                // Returning straight after the removal means the loop never advances over the list
                // it has just changed.
                return;
            }
        }
    }

    /**
     * Same flow as the element variant, but it scans group notification entries. Unsubscribing
     * here likewise needs both notification lists to be free of the model.
     */
    public synchronized void removeHandler(SensorGroupPublicationHandler handler){
        for (SensorAdapterValue val : groupNotificationCallbacks) {
            if ( val.request.getGroupPublicationHandler() == handler ){
                val.callback.result(val.getRequest(), null, new ErrorType(ErrorType.TYPE.TASK_CANCELED) );
                groupNotificationCallbacks.remove(val);

                if ( isModelNotUsed(val.request.getModel()) ){

                    // unsubscribe from model only when there is no other listener attached to this model (one model can have many notifications from multiple different nodes)
                    unsubscribe(val.request.getModel(), val.request.getServerAddress(), null);
                }
                return;
            }
        }
    }

    /**
     * Cancels the first pending multicast request whose private handler is this instance. No
     * unsubscribe is done, because multicast requests never subscribed.
     */
    public synchronized void removeHandler(ControlGroupHandlerPrivate handler){
        for (SensorAdapterValue val : multicastCallbacks) {
            if ( val.request.getHandlerPrivate() == handler ){
                val.callback.result(val.getRequest(), null, new ErrorType(ErrorType.TYPE.TASK_CANCELED) );
                multicastCallbacks.remove(val);
                return;
            }
        }
    }

    /**
     * make send "get"
     */
    public void get ( final SensorClientRequest request, final SensorClientCallback callback) {
        // The callback is registered before sending so that a response arriving during the send
        // call still finds an entry to match.
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId() );
        } catch (ApiException e) {
            Logger.e(TAG, "get error: " + e.toString());

            // The entry was added under the same request object, so the identity lookup finds it.
            // Without this removal the stale entry could later consume an unrelated response.
            removeCallback(request);
            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "getDescriptor"
     */
    public void getDescriptor ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get_descriptor( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId() );
        } catch (ApiException e) {
            Logger.e(TAG, "getDescriptor error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "getColumn" message
     */
    public void getColumn ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get_column( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId(), request.getData() );
        } catch (ApiException e) {
            Logger.e(TAG, "getColumn error: " + e.toString());
            removeCallback(request);
            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send getSeries" message
     */
    public void getSeries ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get_series( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId(), request.getData());
        } catch (ApiException e) {
            Logger.e(TAG, "getSeries error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "getCadence" message
     */
    public void getCadence ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get_cadence( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId() );
        } catch (ApiException e) {
            Logger.e(TAG, "getCadence error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "getSettings" message
     */
    public void getSettings ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {
            getSensorClient().mesh_sensor_client_get_settings( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId() );
        } catch (ApiException e) {
            Logger.e(TAG, "getSettings error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "getSetting" message
     */
    public void getSetting ( final SensorClientRequest request, final SensorClientCallback callback) {
        addCallback(request, callback);
        try {

            getSensorClient().mesh_sensor_client_get_setting( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), request.getPropertyId(),request.getSettingPropertyId());
        } catch (ApiException e) {
            Logger.e(TAG, "getSetting error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
        }
    }

    /**
     * make send "setCadence" message
     */
    public void setCadence ( final SensorClientRequest request, final SensorClientCallback callback) {
        // Only the acknowledge flag decides whether a status is awaited. The same flag is also
        // encoded into the flags argument sent to the client.
        boolean isAck = request.getFlags().getAcknowledgeRequired();

        if ( isAck ) {
            // when ack (ie. status) response is required only then add callback
            addCallback(request, callback);
        }
        try {
            // If this throws in the unacknowledged case, removeCallback finds nothing to remove,
            // and the error is still reported to the callback.
            getSensorClient().mesh_sensor_client_set_cadence( request.getModel() , request.getServerAddress(), request.getAppKeyIndex(), parseFlags(request.getFlags()), request.getPropertyId(), request.getData());
        } catch (ApiException e) {
            Logger.e(TAG, "setCadence error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
            return;
        }

        // This runs only after a successful send, so an unacknowledged set reports exactly one
        // result to its callback: either the error or a success with a null response.
        if ( ! isAck ) {
            // when ack (ie. status) is not required, then send success to callback directly (because no response will be received)
            callback.result(request, null, null);
        }
    }

    /**
     * make send "setSetting" message
     */
    public void setSetting ( final SensorClientRequest request, final SensorClientCallback callback) {
        // Mirrors setCadence: the callback is registered only when a status reply is expected, and
        // an unacknowledged send reports success immediately.
        boolean isAck = request.getFlags().getAcknowledgeRequired();

        if ( isAck ) {
            // when ack (ie. status) response is required only then add callback
            addCallback(request, callback);
        }
        try {
            getSensorClient().mesh_sensor_client_set_setting( request.getModel() ,request.getServerAddress(), request.getAppKeyIndex(), parseFlags(request.getFlags()), request.getPropertyId(), request.getSettingPropertyId(), request.getData());
        } catch (ApiException e) {
            Logger.e(TAG, "setSetting error: " + e.toString());

            removeCallback(request);

            callback.result(request, null, new ErrorType(e) );
            return;
        }

        if ( ! isAck ) {
            // when ack (ie. status) is not required, then send success to callback directly (because no response will be received)
            callback.result(request, null, null);
        }
    }

    /**
     * parse message flags to match lowsdk expectations
     */
    private int parseFlags(SensorMessageFlags flags){
        // Maps the acknowledge flag to the integer the low-level client takes: 2 when
        // acknowledgement is required and 0 otherwise. No other flag is encoded.
        return (flags.getAcknowledgeRequired() ? 2 : 0);
    }

    /**
     * Group requests go to the multicast list, where matching responses do not remove them. All
     * other requests go to the unicast list, which is answered once.
     */
    private void addCallback(SensorClientRequest request, SensorClientCallback callback){
        SensorAdapterValue v = new SensorAdapterValue(request, callback);
        if ( request.isGroupRequest() ){
            multicastCallbacks.add(v);
        }
        else{
            unicastCallbacks.add(v);
        }
    }

    /**
     * Looks the entry up by request identity in the same list that addCallback chose. A request
     * that was never registered, such as an unacknowledged set, is ignored.
     */
    private void removeCallback(SensorClientRequest request){
        SensorAdapterValue requestValue;
        if ( request.isGroupRequest() ){
            requestValue = findUnicastValue(multicastCallbacks, request);
            if ( requestValue != null ) {
                multicastCallbacks.remove(requestValue);
            }
        }
        else{
            requestValue = findUnicastValue(unicastCallbacks, request);
            if ( requestValue != null ) {
                unicastCallbacks.remove(requestValue);
            }
        }
    }

    /**
     * callback triggered by sdk. It's the entry point of all sensor responses
     */
    @Override
    public void message(Model model, int src, int dst, int appKeyIndex, int flags, SENSOR_EVENT_TYPE eventType, int propertyId, byte[] data) {

        // Copies every field the SDK passed into a response object, so matchesResponse can compare
        // requests against one value.
        SensorClientResponse response = new SensorClientResponse();
        response.setModel(model);
        response.setAppKeyIndex(appKeyIndex);
        response.setSrc(src);
        response.setDst(dst);
        response.setMessageFlags(flags);
        response.setMeshSensorEventType(eventType);
        response.setPropertyId(propertyId);
        response.setData(data);

        processResponse(response);
    }


    /**
     * A single response is offered to all four lists in this order, so one message can answer a
     * pending unicast request and also feed multicast and notification handlers.
     */
    void processResponse ( SensorClientResponse response ) {
        processResponseForUnicast(response);
        processResponseForMulticast(response);

        processResponseForElementNotifications(response);
        processResponseForGroupNotifications(response);
    }

    /**
     * Each pass calls and removes the first matching pending request, then searches again. Every
     * unicast request that matches is therefore answered by this one response. For example, two
     * pending get requests to the same server, app key, event type and model id are both completed
     * by a single status.
     */
    private void processResponseForUnicast(SensorClientResponse response){
        SensorAdapterValue value = findUnicastValue(unicastCallbacks, response);
        while (value != null ){
            value.callback.result(value.getRequest(), response, null);

            unicastCallbacks.remove(value);

            // The search restarts after each removal rather than continuing the earlier loop, so
            // the list is never iterated while an entry is being removed.
            value = findUnicastValue(unicastCallbacks, response);
        }
    }

    private void processResponseForMulticast(SensorClientResponse response){
        processMulticastResponse(multicastCallbacks, response);
    }

    private void processResponseForElementNotifications(SensorClientResponse response){
        processMulticastResponse(elementNotificationCallbacks, response);
    }

    private void processResponseForGroupNotifications(SensorClientResponse response){
        processMulticastResponse(groupNotificationCallbacks, response);
    }

    /**
     * Matches are gathered into a separate list before any callback runs, and nothing is removed
     * here, so these entries keep receiving later matching responses.
     */
    private void processMulticastResponse(List<SensorAdapterValue> valueList, SensorClientResponse response){
        // can have more than one registration for the same request -> many handlers for the same group
        // therefore need to process all responses
        List<SensorAdapterValue> list = findMulticastValue(valueList, response);

        for (SensorAdapterValue v : list) {
            v.callback.result(v.getRequest(), response, null);
        }
    }

    /**
     * The stack call runs through the main-thread runner's run method, and an ApiException is
     * passed on to addNotification.
     */
    void subscribe ( final Model model, final int address, final byte[] labelUuid ) throws ApiException {
        getMainThreadRunner().run(new ApiExceptionThrowingRunnable() {
            @Override
            public void run() throws ApiException {
                getStack().mesh_stack_model_subscription_add(model, address, labelUuid);
            }
        });
    }

    /**
     * Unlike subscribe, this never throws. A BluetoothMeshException rethrown by the runner is only
     * logged, so handler removal always completes.
     */
    void unsubscribe ( final Model model, final int address, final byte[] labelUuid ){
        try {
            getMainThreadRunner().runRethrowing(new ApiExceptionThrowingRunnable() {
                @Override
                public void run() throws ApiException {
                    getStack().mesh_stack_model_subscription_del(model, address, labelUuid);
                }
            });
        } catch (BluetoothMeshException e) {
            Logger.d(TAG, e.toString());
        }
    }

    public void addNotification ( SensorClientRequest request, SensorClientCallback callback ) {

        try {
            // Subscribes to the request's server address. If that fails, the error goes to the
            // callback and nothing is registered, so no entry is left for a failed subscription.
            subscribe(request.getModel(), request.getServerAddress(), null);
        } catch (ApiException e) {
            callback.result(request, null, new ErrorType(e));
            return;
        }

        // The group flag chooses which notification list holds the entry, which decides which
        // removeHandler overload can later cancel it.
        if ( request.isGroupRequest() ){
            groupNotificationCallbacks.add(new SensorAdapterValue(request, callback));
        }
        else{
            elementNotificationCallbacks.add(new SensorAdapterValue(request, callback));
        }
    }

    /**
     * return if the model is not used in any presently active notifications
     */
    private boolean isModelNotUsed(Model model){
        // Compares models by reference, while matchesResponse compares model ids. A different
        // Model object with the same id therefore still counts as unused here.
        for (SensorAdapterValue val : elementNotificationCallbacks) {
            if ( val.getRequest().getModel() == model ){
                return false;
            }
        }

        for (SensorAdapterValue val : groupNotificationCallbacks) {
            if ( val.getRequest().getModel() == model ){
                return false;
            }
        }
        return true;
    }

    /**
     * Matches by request object identity, not by field values, so only the exact object passed to
     * addCallback is found. Returns null when nothing matches.
     */
    SensorAdapterValue findUnicastValue(List<SensorAdapterValue> list, SensorClientRequest request){
        SensorAdapterValue v = null;

        for (SensorAdapterValue val : list) {
            if ( val.request == request ){
                v = val;
                break;
            }
        }
        return v;
    }

    /**
     * Returns the first entry in list order whose request matches the response, or null when none
     * does.
     */
    private SensorAdapterValue findUnicastValue(List<SensorAdapterValue> list, SensorClientResponse response){
        SensorAdapterValue v = null;

        for (SensorAdapterValue val : list) {
            if ( val.matchesResponse(response) ){
                v = val;
                break;
            }
        }
        return v;
    }

    /**
     * Returns every entry that matches, possibly none. An empty list simply means no callback is
     * invoked.
     */
    private List<SensorAdapterValue> findMulticastValue(List<SensorAdapterValue> list, SensorClientResponse response){
        // look for all requests that match response; need to send response to all matched callbacks
        List<SensorAdapterValue> valuesList = new ArrayList<>();

        for (SensorAdapterValue val : list) {
            if ( val.matchesResponse(response) ){
                valuesList.add(val);
            }
        }
        return valuesList;
    }

    /**
     * Pairs a request with the callback that receives its responses, errors or cancellation. The
     * inner class is non-static, so each value is tied to the adapter instance that created it.
     */
    class SensorAdapterValue {
        private final SensorClientRequest request;
        private final SensorClientCallback callback;

        SensorAdapterValue(SensorClientRequest request , SensorClientCallback callback ) {
            this.request = request;
            this.callback = callback;
        }


        public boolean matchesResponse(SensorClientResponse response){
            // The source matches when it equals the request's server address or appears in its
            // optional source address list. For example, a request for server 5 with source
            // addresses {7, 9} accepts responses from 5, 7 and 9, but not from 8.
            boolean matchesSrc =
                    request.getServerAddress() == response.getSrc() ||
                            (request.getSourceAddresses()!=null && request.getSourceAddresses().contains(response.getSrc()));
            boolean matchesAppKey = request.getAppKeyIndex() == response.getAppKeyIndex();
            boolean matchesSensorType = request.getSensorEventType() == response.getMeshSensorEventType();
            boolean matchesModel = request.getModel().getModelId() == response.getModel().getModelId();

            // Destination address and property id are not compared, so responses for different
            // properties from the same source, app key, event type and model id all match the same
            // request.
            return (matchesSrc && matchesAppKey && matchesSensorType && matchesModel);
        }

        public SensorClientRequest getRequest() {
            return request;
        }

        public SensorClientCallback getCallback() {
            return callback;
        }
    }

    /**
     * Called once per result. The response is null on failure, on cancellation and on an
     * unacknowledged set, and the error type is null on success.
     */
    public interface SensorClientCallback {
        void result ( SensorClientRequest request, SensorClientResponse response, ErrorType errorType ) ;
    }
}
