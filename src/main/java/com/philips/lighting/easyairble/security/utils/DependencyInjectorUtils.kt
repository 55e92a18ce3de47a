/*
 * Hands out new objects on each call: an AkeMessageUtility, a ProvisioningCommand bound to the
 * given certificate store, or a BluetoothManager, with nothing cached or shared.
 */
package com.philips.lighting.easyairble.security.utils

import com.philips.lighting.easyairble.communication.bluetooth.BluetoothManager
import com.philips.lighting.easyairble.security.model.OperationalCertificateStore
import com.philips.lighting.easyairble.security.model.ProvisioningCommand

object DependencyInjectorUtils {

    fun getAkeMessageUtility() = AkeMessageUtility()

    fun getProvisioningCommand(operationalCertificateStore: OperationalCertificateStore) =
        ProvisioningCommand(operationalCertificateStore)

    fun getBluetoothManager() = BluetoothManager()
}
