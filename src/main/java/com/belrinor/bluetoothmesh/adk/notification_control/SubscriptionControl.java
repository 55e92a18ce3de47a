package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl;
import com.belrinor.bluetoothmesh.adk.internal.notifications_control.jobs.mappers.PublicationSettingsMapper;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings;
import com.belrinor.bluetoothmesh.adk_low.PublishParameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Sets where a node's model publishes and what it subscribes to (Config Model Publication Set,
 * Model Subscription Add, Delete and Delete All); the model's settings follow the node's answer.
 */
public class SubscriptionControl {
    private final VendorModelImpl model;

    public SubscriptionControl(Model model) {
        this.model = (VendorModelImpl) model;
    }

    /**
     * The settings the node reports back are the model's publication from then on.
     */
    public void setPublicationSettings(PublicationSettings settings, PublicationSettingsCallback callback) {
        byte[] parameters = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort((short) settings.getAddress().getValue())
                .putShort((short) (settings.getAppKeyIndex() | (settings.getFriendshipCredential() ? 1 << 12 : 0)))
                .put((byte) settings.getTtl()).put((byte) settings.getPeriod())
                .put(Utils.convertTransmitToByte(settings.getRetransmitCount(), settings.getRetransmitIntervalSteps())).array();
        send(ConfigurationJob.modelMessage(0x03, model, parameters), 0x8019, s -> {
            PublishParameters published = new PublishParameters();
            published.setAddress(s.getShort(2) & 0xFFFF);
            published.setAppKeyIndex(s.getShort(4) & 0xFFF);
            published.setFriendshipCredentials(s.getShort(4) >> 12 & 1);
            published.setTtl(s.get(6) & 0xFF);
            published.setPeriod(s.get(7) & 0xFF);
            published.setRetransmissionCountAndInterval(s.get(8) & 0xFF);
            PublicationSettings publication = PublicationSettingsMapper.INSTANCE.map(published);
            model.getModelSettings().setPublish(publication);
            saved();
            callback.success(model, publication);
        }, e -> callback.error(model, e));
    }

    /**
     * Publication to the unassigned address: the model publishes no more.
     */
    public void clearPublicationSettings(PublicationSettingsCallback callback) {
        setPublicationSettings(new PublicationSettings(), callback);
    }

    public void addSubscriptionSettings(SubscriptionSettings settings, SubscriptionSettingsCallback callback) {
        send(ConfigurationJob.modelMessage(0x801B, model, Utils.convertIntToInt16(settings.getAddress().getValue())), 0x801F, s -> {
            model.getModelSettings().getSubscriptions().add(settings.getAddress());
            saved();
            callback.success(model, settings);
        }, e -> callback.error(model, e));
    }

    public void removeSubscriptionSettings(SubscriptionSettings settings, SubscriptionSettingsCallback callback) {
        send(ConfigurationJob.modelMessage(0x801C, model, Utils.convertIntToInt16(settings.getAddress().getValue())), 0x801F, s -> {
            model.getModelSettings().getSubscriptions().remove(settings.getAddress());
            saved();
            callback.success(model, settings);
        }, e -> callback.error(model, e));
    }

    /**
     * The callback gets the subscriptions left: none.
     */
    public void clearSubscriptionSettings(SubscriptionSettingsSetCallback callback) {
        send(ConfigurationJob.modelMessage(0x801D, model), 0x801F, s -> {
            model.getModelSettings().getSubscriptions().clear();
            saved();
            callback.success(model, Collections.emptySet());
        }, e -> callback.error(model, e));
    }

    private void send(byte[] request, int statusOpcode, Consumer<ByteBuffer> onStatus, Consumer<ErrorType> onError) {
        new ConfigurationJob(((ElementImpl) model.getMeshElement()).getNodeImpl(), request, statusOpcode, onStatus, onError).enqueue();
    }

    private static void saved() {
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }
}
