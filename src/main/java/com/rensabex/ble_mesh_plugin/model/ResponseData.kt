/*
 * Wraps one value of any type in a mutable data field.
 */
package com.rensabex.ble_mesh_plugin.model

class ResponseData<T>(var data: T)
