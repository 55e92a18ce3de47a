/*
 * Runs the mesh SDK under Robolectric to pin down the rules of its data model. Group addresses and
 * key indexes are handed out lowest-free, and creation is refused past the stack's limits. The
 * stack's key tables follow whichever network was initialised last, and the model survives a
 * restart through the SDK's database with its links intact. Each test starts the SDK through start
 * and reads the stack's key counts through keys. The last test compares a text dump of the whole
 * model, made by describe, before and after a second start.
 */
package com.belrinor.bluetoothmesh.adk

import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfiguration
import com.belrinor.bluetoothmesh.adk.configuration.BluetoothMeshConfigurationLimits
import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel
import com.belrinor.bluetoothmesh.adk.configuration_control.iv_index.IvIndexControl
import com.belrinor.bluetoothmesh.adk.data_model.group.Group
import com.belrinor.bluetoothmesh.adk.data_model.group.GroupRemovalCallback
import com.belrinor.bluetoothmesh.adk.data_model.network.NetworkInitializeException
import com.belrinor.bluetoothmesh.adk.data_model.subnet.GroupCreationException
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetCreationException
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupRemovalErrorResult
import com.belrinor.bluetoothmesh.adk_low.Stack.MESH_CRYPTO_KEY_TYPE
import com.google.gson.Gson
import com.rensabex.ble_mesh_plugin.BleMeshPluginTest
import com.rensabex.ble_mesh_plugin.manager.export.JsonImporter
import com.rensabex.ble_mesh_plugin.manager.export.model.JsonMesh
import com.rensabex.ble_mesh_plugin.util.Converter.getHexValueNoSpace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules of the SDK's data model: address and key index allocation, the stack's keys, and the
 * database round trip.
 */
@RunWith(RobolectricTestRunner::class)
class MeshDataModelTest {

    /** Starts the SDK as the app does, which loads the database of the app's files folder. */
    private fun start(maxAppKeys: Int = 8): BluetoothMeshImpl {
        val configuration = BluetoothMeshConfiguration(listOf(LocalVendorModel(1551, 0x22221111)))
        // groups caps the application keys the stack holds. In the key test, subnet creation also
        // stops at three net keys, the value given to networks.
        configuration.limits = BluetoothMeshConfigurationLimits().apply { networks = 3; groups = maxAppKeys }
        // Calling start a second time in one test is how the last test reloads the saved model.
        BluetoothMesh.initialize(RuntimeEnvironment.getApplication(), configuration)
        return BluetoothMeshImpl.getInstance()
    }

    private fun keys(type: MESH_CRYPTO_KEY_TYPE) = StackKeys.getInstance().getNumberOfKeys(type)

    private fun remove(group: Group) = group.removeGroup(object : GroupRemovalCallback {
        override fun success(group: Group?) {}
        override fun error(group: Group?, errorResult: GroupRemovalErrorResult?, errorType: ErrorType?) = error("${errorType?.type}")
    })

    @Test
    fun groupAddressesAreTheLowestFreeFromC000() {
        val subnet = start().createNetwork("Home").createSubnet("Floor")
        val a = subnet.createGroup("a", null, null)
        val b = subnet.createGroup("b", a.appKey, null)
        // The first group gets 0xC000, the start of the group address range, and the next group
        // gets the lowest free address after it.
        assertEquals(listOf(0xC000, 0xC001), listOf(a.address, b.address))
        assertThrows(GroupCreationException::class.java) { subnet.createGroup("taken", a.appKey, 0xC001) }
        // 0x0005 lies below 0xC000, in the unicast range, so it is refused just like an address
        // already in use.
        assertThrows(GroupCreationException::class.java) { subnet.createGroup("unicast", a.appKey, 0x0005) }
        assertEquals(0xC123, subnet.createGroup("given", a.appKey, 0xC123).address)
        remove(a)
        // With a removed, 0xC000 is free again and is taken before any higher address. 0xC001 and
        // 0xC123 are then in use, so d gets 0xC002.
        assertEquals(0xC000, subnet.createGroup("c", b.appKey, null).address)
        assertEquals(0xC002, subnet.createGroup("d", b.appKey, null).address)
    }

    @Test
    fun keyIndexesAreTheLowestFreeAndTheStackHoldsTheInitializedNetworksKeys() {
        val mesh = start(maxAppKeys = 2)
        val home = mesh.createNetwork("Home")
        val floor0 = home.createSubnet("0")
        val floor1 = home.createSubnet("1")
        // Net key indexes start at 0, and the first subnet of a network is the primary one.
        assertEquals(listOf(0, 1, true, false), listOf(floor0.netKey.keyIndex, floor1.netKey.keyIndex, floor0.isPrimary, floor1.isPrimary))
        val g0 = floor0.createGroup("g0", null, null)
        val g1 = floor1.createGroup("g1", null, null)
        assertEquals(listOf(0, 1), listOf(g0.appKey.keyIndex, g1.appKey.keyIndex))
        // Two subnets and two groups, each with its own key, give two net keys and two application
        // keys in the stack.
        assertEquals(listOf(2L, 2L), listOf(keys(MESH_CRYPTO_KEY_TYPE.NET), keys(MESH_CRYPTO_KEY_TYPE.APP)))
        // the stack has room for two application keys; a shared key needs none
        assertFalse(floor0.canCreateGroup())
        assertThrows(GroupCreationException::class.java) { floor0.createGroup("g2", null, null) }
        floor0.createGroup("g3", g0.appKey, null)
        remove(g1)
        assertEquals(1L, keys(MESH_CRYPTO_KEY_TYPE.APP))
        // Removing g1 freed index 1, so g4's new key takes 1 again rather than 2.
        assertEquals(1, floor1.createGroup("g4", null, null).appKey.keyIndex)
        floor1.removeOnlyFromLocalStructure()
        // Dropping floor1 from the local structure takes its net key and g4's application key with
        // it. That leaves floor0's key and the key shared by g0 and g3.
        assertEquals(listOf(1L, 1L), listOf(keys(MESH_CRYPTO_KEY_TYPE.NET), keys(MESH_CRYPTO_KEY_TYPE.APP)))
        assertEquals(1, home.createSubnet("2").netKey.keyIndex)
        home.createSubnet("3")
        // Subnets 0, 2 and 3 make three net keys, where the configured limit stops further
        // subnets.
        assertFalse(home.canCreateSubnet())
        assertThrows(SubnetCreationException::class.java) { home.createSubnet("4") }
        // another network takes the stack's key tables over, and gives them back
        val other = mesh.createNetwork("Other")
        mesh.initializeNetwork(other, 0, 0)
        // The new network has no subnets or groups yet, so its keys leave both tables empty.
        assertEquals(listOf(0L, 0L), listOf(keys(MESH_CRYPTO_KEY_TYPE.NET), keys(MESH_CRYPTO_KEY_TYPE.APP)))
        mesh.initializeNetwork(home, 0, 0)
        // Re-initialising home restores its three net keys and its single application key.
        assertEquals(listOf(3L, 1L), listOf(keys(MESH_CRYPTO_KEY_TYPE.NET), keys(MESH_CRYPTO_KEY_TYPE.APP)))
        mesh.removeNetwork(other)
        assertThrows(NetworkInitializeException::class.java) { mesh.initializeNetwork(other, 0, 0) }
    }

    /** Everything the model holds, as text, with each link followed from both ends. */
    private fun describe(mesh: BluetoothMesh): String = mesh.networks.joinToString { network ->
        "${network.uuid} ${network.name} " + network.subnets.joinToString { subnet ->
            "${subnet.name} ${subnet.isPrimary} ${subnet.netKey.keyIndex}:${getHexValueNoSpace(subnet.netKey.key)} " +
                subnet.groups.joinToString { "${it.name} ${it.address} ${it.appKey.keyIndex}:${getHexValueNoSpace(it.appKey.key)} ${it.nodes.size}" } +
                subnet.nodes.sortedBy { it.primaryElementAddress }.joinToString { node ->
                    "${getHexValueNoSpace(node.uuid)} ${node.name} ${getHexValueNoSpace(node.deviceKey)} " +
                        "${node.deviceCompositionData?.supportsProxy()} ${node.nodeSettings.isConfigComplete} " +
                        "${node.subnets.map { it.name }} ${node.groups.map { it.address }} " + node.elements.joinToString { element ->
                        "${element.index}@${element.address} " + element.vendorModels.joinToString { model ->
                            "${model.vendorCompanyIdentifier}/${model.vendorAssignedModelIdentifier} ${model.boundGroups.map { it.address }} " +
                                "${model.modelSettings.publish.address.value} ${model.modelSettings.subscriptions.map { it.value }}"
                        }
                    }
                }
        }
    } + " iv ${IvIndexControl().value} seq ${mesh.sequenceNumber}"

    @Test
    fun theModelIsSavedAndLoadedWithItsLinksAndTheStackGetsItsKeysBack() {
        val mesh = start()
        JsonImporter(Gson().fromJson(BleMeshPluginTest.OFFICE, JsonMesh::class.java)).import()
        // Address 5 and IV index 7 are set here and checked again after the reload.
        mesh.initializeNetwork(mesh.networks.first(), 5, 7)
        // the app initialises its network at each start with 0s: address and IV index stay
        mesh.initializeNetwork(mesh.networks.first(), 0, 0)
        // The dump includes this sequence number, so the reload must bring back 99.
        mesh.sequenceNumber = 99
        val before = describe(mesh)

        // A second start loads what the first one saved, and the dump must match field for field.
        val loaded = start()
        assertEquals(before, describe(loaded))
        // OFFICE has two net keys and two application keys, and the reload puts both pairs back in
        // the stack.
        assertEquals(listOf(2L, 2L), listOf(keys(MESH_CRYPTO_KEY_TYPE.NET), keys(MESH_CRYPTO_KEY_TYPE.APP)))
        assertEquals(listOf(5, 7), listOf(loaded.mesh.stack.mesh_stack_element_addr(0), IvIndexControl().value))
        val node = loaded.networks.first().subnets.first().nodes.first()
        // Each group the node lists must also list the node and sit in its own subnet's groups, so
        // the link holds from both ends after loading.
        assertTrue(node.groups.all { it.subnet.groups.contains(it) && it.nodes.contains(node) })
        val model = node.elements.first().vendorModels.first()
        // The model's element leads back to the very same node object, not to an equal one.
        assertSame(node, model.meshElement.node)
        assertTrue(model.boundGroups.all { it.subnet.groups.contains(it) && it.vendorModels.contains(model) })
    }
}
