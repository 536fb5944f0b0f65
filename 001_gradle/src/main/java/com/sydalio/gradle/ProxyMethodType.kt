/*
 * Enumerates the three kinds a ProxyMethod can take.
 */
package com.sydalio.gradle

enum class ProxyMethodType {
    SET_TEXT,
    SET_TEXT_BUFFER,
    SET_HINT
}
