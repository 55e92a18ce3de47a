/*
 * Turns a set of networks into a JSON array with one object per network. export walks each
 * network's subnets for network keys and each subnet's groups for application keys, and key
 * formats every key as an index plus upper-case hex. Gson then serializes the nested lists and
 * insertion-ordered maps exactly as they were built.
 */
package com.belrinor.bluetoothmesh.adk.export_data;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.network.Network;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The keys of networks as JSON: per network its uuid, network keys and application keys, each
 * with its index and the key in hex.
 */
public class ExportKeys {
    private final Set<Network> networks;

    public ExportKeys(Set<Network> networks) {
        this.networks = networks;
    }

    public String export() throws ExportKeysException {
        // A null or empty set throws instead of producing an empty array.
        if (networks == null || networks.isEmpty()) {
            throw new ExportKeysException("No network to export");
        }
        List<Map<String, Object>> exported = new ArrayList<>();
        for (Network network : networks) {
            List<Map<String, Object>> netKeys = new ArrayList<>();
            // Indexed by app key index so that a key shared by several groups appears once. A put
            // on an existing index keeps its first position but replaces the entry, so boundNetKey
            // comes from the last subnet seen holding that key.
            Map<Integer, Map<String, Object>> appKeys = new LinkedHashMap<>();
            for (Subnet subnet : network.getSubnets()) {
                netKeys.add(key(subnet.getNetKey().getKeyIndex(), subnet.getNetKey().getKey()));
                for (Group group : subnet.getGroups()) {
                    Map<String, Object> appKey = key(group.getAppKey().getKeyIndex(), group.getAppKey().getKey());
                    appKey.put("boundNetKey", subnet.getNetKey().getKeyIndex());
                    appKeys.put(group.getAppKey().getKeyIndex(), appKey);
                }
            }
            Map<String, Object> keys = new LinkedHashMap<>();
            keys.put("meshUUID", network.getUuid().toString());
            keys.put("netKeys", netKeys);
            keys.put("appKeys", new ArrayList<>(appKeys.values()));
            exported.add(keys);
        }
        return new Gson().toJson(exported);
    }

    private static Map<String, Object> key(int index, byte[] key) {
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            // For a Byte, %02X prints the unsigned value: -1 gives FF and 10 gives 0A.
            hex.append(String.format("%02X", b));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("index", index);
        map.put("key", hex.toString());
        return map;
    }
}
