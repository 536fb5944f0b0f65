/*
 * Exception with a fixed message saying Android Gradle Plugin 7 or newer is required.
 */
package com.sydalio.gradle

class IncompatibleAGPException : Exception("The Sydalio plugin only support Android Gradle Plugin version 7+")
