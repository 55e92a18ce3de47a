package com.rensabex.ble_mesh_plugin.model

import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetVendorModel

/**
 * Each getter returns its constructor value as given, so later edits to the contents of data show
 * through getData.
 */
class CompanyControlSetVendorModel(
    private val localVendorModel: LocalVendorModel,
    private val data: ByteArray,
    private val flags: ControlValueSetVendorModel.FLAGS
) : ControlValueSetVendorModel {

    override fun getLocalVendorModel(): LocalVendorModel = localVendorModel

    override fun getData(): ByteArray = data

    override fun getFlags(): ControlValueSetVendorModel.FLAGS = flags
}
