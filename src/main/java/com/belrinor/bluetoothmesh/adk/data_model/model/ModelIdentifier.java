/*
 * SIG models the SDK identifies by name: generic level and generic property servers and clients.
 */
package com.belrinor.bluetoothmesh.adk.data_model.model;

public enum ModelIdentifier {
    GenericLevelServer,
    GenericLevelClient,
    GenericAdminPropertyServer,
    GenericManufacturerPropertyServer,
    GenericUserPropertyServer,
    GenericClientPropertyServer,
    GenericPropertyClient
}
