package com.rensabex.ble_mesh_plugin.model

import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetVendorModel

/**
 * Each getter returns its constructor value as given, so later edits to the contents of data1 show
 * through getData.
 */
class CompanyControlSetVendorModel(
    private val localVendorModel1: LocalVendorModel,
    private val data1: ByteArray,
    private val flags1: ControlValueSetVendorModel.FLAGS
) : ControlValueSetVendorModel {

    override fun getLocalVendorModel(): LocalVendorModel = localVendorModel1

    override fun getData(): ByteArray = data1

    override fun getFlags(): ControlValueSetVendorModel.FLAGS = flags1
}
