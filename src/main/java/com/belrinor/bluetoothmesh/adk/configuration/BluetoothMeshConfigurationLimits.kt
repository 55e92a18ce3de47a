package com.belrinor.bluetoothmesh.adk.configuration

/**
 * Sizes of the stack's tables: networks is the number of network keys (subnets), groups the
 * number of application keys, rplSize the replay protection list.
 */
class BluetoothMeshConfigurationLimits {
    var networks = 4
    var nodeNetworks = 4
    var nodeGroups = 8
    var groups = 8
    var nodes = 255
    var rplSize = 32
    var segmentedMessagesSent = 4
    var segmentedMessagesReceived = 4
    var gattConnections = 1
}
