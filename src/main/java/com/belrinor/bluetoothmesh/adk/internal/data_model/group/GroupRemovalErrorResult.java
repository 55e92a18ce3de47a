package com.belrinor.bluetoothmesh.adk.internal.data_model.group;

/**
 * What went wrong while a group with nodes was removed.
 */
public class GroupRemovalErrorResult {
}
