/*
 * Pairs a proxy method name with its owning class and its kind.
 */
package com.sydalio.gradle

data class ProxyMethod(
    val proxyMethodName: String,
    val customClassOwner: String,
    val type: ProxyMethodType
)
