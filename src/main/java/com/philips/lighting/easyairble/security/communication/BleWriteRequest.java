package com.philips.lighting.easyairble.security.communication;

/**
 * POJO with all the information necessary to perform a GATT Write Operation, such as the message to be written, the GATT server UUIDs and timeout.
 * For a GATT Write with notification operation, information about the notification channel is necessary as well, such as notification service UUID, notification characteristic UUID and if received message is fragmented
 */
public class BleWriteRequest {

    /**
     * Only the caller's choice is recorded here; the writeMessage bytes are kept whole and not
     * split by this class.
     */
    private final boolean isWriteFragmented;
    private final byte[] writeMessage;
    private final String writeServiceUuid;
    private final String writeCharUuid;
    /**
     * Not final because only the notification constructor sets these three; after the
     * five-argument constructor they stay false and null.
     */
    private boolean isReceivedMessageFragmented;
    private String notificationServiceUuid;
    private String notificationCharUuid;
    private final int timeoutInSec;

    /**
     * Use when working with GATT Write which would be replied in a notification message (e.g. AKE or SPC messages handshake)
     *
     * @param isWriteFragmented             if message to be written is fragmented or not
     * @param writeMessage                  the bytes to be written to the GATT Server
     * @param writeServiceUuid              GATT Server's UUID to targeted GATT Client service
     * @param writeCharUuid                 GATT Server's UUID for targeted GATT Client service characteristic
     * @param isReceivedMessageFragmented   if the reply message is fragmented or not
     * @param notificationServiceUuid       GATT Server's UUID for targeted GATT Client service
     * @param notificationCharUuid          GATT Server's UUID for targeted GATT Client characteristic to receive reply messages
     * @param timeoutInSec                  time before a timeout will happen when waiting for reply from the GATT client
     */
    public BleWriteRequest(boolean isWriteFragmented, byte[] writeMessage, String writeServiceUuid, String writeCharUuid, boolean isReceivedMessageFragmented, String notificationServiceUuid, String notificationCharUuid, int timeoutInSec) {
        // Delegates first so the final write fields are assigned once; the notification fields are
        // filled in afterwards.
        this(isWriteFragmented, writeMessage,writeServiceUuid, writeCharUuid, timeoutInSec);
        this.isReceivedMessageFragmented = isReceivedMessageFragmented;
        this.notificationServiceUuid = notificationServiceUuid;
        this.notificationCharUuid = notificationCharUuid;
    }

    /**
     * Use when working with GATT Write which would not be replied in a notification message (e.g. fragmented messages)
     *
     * @param isWriteFragmented             if message to be written is fragmented or not
     * @param writeMessage                  the bytes to be written to the GATT Server
     * @param writeServiceUuid              GATT Server's UUID to targeted GATT Client service
     * @param writeCharUuid                 GATT Server's UUID for targeted GATT Client service characteristic
     * @param timeoutInSec                  time before a timeout will happen when waiting for reply from the GATT client
     */
    public BleWriteRequest(boolean isWriteFragmented, byte[] writeMessage, String writeServiceUuid, String writeCharUuid, int timeoutInSec) {
        this.isWriteFragmented = isWriteFragmented;
        this.writeMessage = writeMessage;
        this.writeServiceUuid = writeServiceUuid;
        this.writeCharUuid = writeCharUuid;
        // Seconds; stored without a range check.
        this.timeoutInSec = timeoutInSec;
    }

    public boolean isWriteFragmented() {
        return isWriteFragmented;
    }

    /**
     * Returns the same array the constructor received, so later changes to it by the caller show
     * up in the request.
     */
    public byte[] getWriteMessage() {
        return writeMessage;
    }

    public String getWriteServiceUuid() {
        return writeServiceUuid;
    }

    public String getWriteCharUuid() {
        return writeCharUuid;
    }

    /**
     * False when the request was built without notification details.
     */
    public boolean isReceivedMessageFragmented() {
        return isReceivedMessageFragmented;
    }

    /**
     * Null unless the notification constructor was used, as with getNotificationCharUuid.
     */
    public String getNotificationServiceUuid() {
        return notificationServiceUuid;
    }

    public String getNotificationCharUuid() {
        return notificationCharUuid;
    }

    public int getTimeoutInSec() {
        return timeoutInSec;
    }
}
