package com.rensabex.ble_mesh_plugin.manager.export.model

/**
 * A network as exportNetwork gives it and importNetwork takes it. Keys and UUIDs are hex; groups
 * name their subnet by network key index and their key by application key index; nodes name
 * their subnets by network key index and their groups by address.
 */
class JsonMesh(
    val meshUUID: String?,
    val meshName: String?,
    val sequenceNumber: Int,
    val netKeys: List<JsonNetKey>?,
    val appKeys: List<JsonAppKey>?,
    val groups: List<JsonGroup>?,
    val nodes: List<JsonNode>?
) {
    class JsonNetKey(val name: String?, val index: Int, val key: String?)

    class JsonAppKey(val index: Int, val key: String?)

    class JsonGroup(val name: String?, val address: Int, val netKeyIndex: Int, val appKeyIndex: Int)

    class JsonNode(
        val uuid: String?,
        val name: String?,
        val unicastAddress: Int,
        val deviceKey: String?,
        val features: Int?,
        val configComplete: Boolean,
        val netKeys: List<Int>?,
        val groups: List<Int>?,
        val elements: List<JsonElement>?
    )

    class JsonElement(val index: Int, val address: Int, val models: List<JsonModel>?)

    /**
     * A vendor model: the groups it is bound to, the group it publishes to (0 for none) and the
     * addresses it subscribes to.
     */
    class JsonModel(
        val companyId: Int,
        val modelId: Int,
        val bind: List<Int>?,
        val publish: Int,
        val subscribe: List<Int>?
    )
}
