package com.sydalio.gradle

/**
 * Lets a method visitor ask its class visitor for a proxy method in the class being visited.
 */
abstract class ClassAndMethodVisitorConnector(val className: String) {
    /**
     * The method visitor then calls the returned proxy in place of the original call.
     */
    abstract fun addProxyMethod(owner: String, type: ProxyMethodType): ProxyMethod
}
