/*
 * Stand-in for the scripting bridge's RpcReceiverManager (outside code that no registry serves):
 * a type only, as the app holds it.
 */
package com.googlecode.android_scripting.jsonrpc;

public class RpcReceiverManager {
}
